/*
 * Provides a search box that, when Enter is pressed, walks every registered viewer's content. It
 * keeps the elements that pass the viewer's own filters and match the typed expression, then
 * selects or checks them in that viewer. Matching goes through the attributes adapter: unqualified
 * terms are tried against its default attributes and counted by kind of attribute. These counts
 * feed the status-line summary and decide whether the 3D views are framed on the model selection.
 * Counters and the summary are shared fields reset for each viewer, so after a search they
 * describe the last registered viewer.
 */
package com.talmetra.ceui.editors;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.views.CE3DView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.caf.AbstractMatcher;
import org.corebounce.caf.IAttributesAdapter;
import org.corebounce.caf.MatchExpression;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SearchResult;
import org.corebounce.ui.SearchTextField;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.Version;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ModelSearchField extends Composite implements SelectionListener
{
	/**
	 * Supplies every attribute lookup used for matching; frame() and the locked/visible pruning in
	 * getAllChildren only work when it is a ModelTreeAttributesAdapter.
	 */
	IAttributesAdapter	adapter;

	final Managed<SearchTextField> inputUI	= new Managed<>();
	/**
	 * Viewers searched on each Enter, in registration order; registerViewer keeps duplicates out.
	 */
	private List<ContentViewer>					viewers	= new ArrayList<>();

	/**
	 * Status-line summary rebuilt by getFilteredChildren; it is the empty string when no name, ID
	 * or attribute matched.
	 */
	private String																stringResult						= null;
	/**
	 * Per-search counts, zeroed at the start of each getFilteredChildren call; the six matching
	 * counters rise only for unqualified terms on attribute objects, while layersCount and
	 * groupsCount count layers and groups among the kept elements.
	 */
	private int																		matchingNamesCount							= 0;
	private int																		matchingAttributeNameCount							= 0;
	private int																		matchingAttributeValueCount							= 0;
	private int																		matchingOIDCount					= 0;
	private int																		matchingUUIDCount					= 0;
	private int																		matchingSubObjectIDCount							= 0;
	private int																		layersCount							= 0;
	private int																		groupsCount							= 0;

	
	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public ModelSearchField(Composite parent, int style, IAttributesAdapter adapter)
	{
		super(parent, style);
		this.adapter = adapter;
		setLayout(new GridLayout());
		final GridData lgd = new GridData(GridData.FILL_HORIZONTAL);
		if (Version.getOS() == Version.OS.MACOSX)
		    lgd.heightHint = 24;
		inputUI.set(new SearchTextField(this, lgd));
		inputUI.get().setMessage(I18N.SEARCH_FOR_LAYERS_OBJECTS_OR_ATTRIBUTES.value());
		// Pressing Enter in the field arrives as widgetDefaultSelected, which starts the search.
		inputUI.get().addSelectionListener(this);
	}

	public MatchExpression getMatchExpression()
	{
		// Empty input gives an expression over the empty string, without tokenising.
		if(inputUI.get().getText().isEmpty())
			return new MatchExpression(adapter, inputUI.get().getText());
		
		final String searchText = inputUI.get().getText().trim();
		final StringBuilder sb = new StringBuilder("");
		// A token is either a run of non-blank characters not starting with a quote, or a quoted
		// phrase taken lazily up to the next quote; trailing blanks are consumed with it.
		final Pattern regex = Pattern.compile("([^\"]\\S*|\".+?\")\\s*");
		final Matcher regexMatcher = regex.matcher(searchText);
		while (regexMatcher.find())
		{
			final String k = regexMatcher.group(1);
			// Quoted tokens pass through unchanged and all others get a wildcard on each side, so
			// the input roof "flat top" becomes ' *roof* "flat top"', matching any value
			// containing roof or the exact phrase.
			if(k.startsWith("\"") || k.endsWith("\""))
				sb.append(" "+k);
			else
				sb.append(" *"+k+"*");
		}
		return new MatchExpression(adapter, sb.toString());
	}
	
	public void registerViewer(ContentViewer viewer)
	{
		// Registering the same viewer twice leaves one entry; the refresh shows its current
		// content before any search.
		CollectionUtilities.addIfUnique(viewers, viewer);
		
		viewer.refresh();
	}
	
	public void unregisterViewer(ContentViewer viewer)
	{
		viewers.remove(viewer);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		final Text textField = (Text)e.widget;
		execSearchAndRefresh(textField);
	}
	
	private void execSearchAndRefresh(final Text textField)
	{
		// The text is captured before the search so the queued step can put the same string back
		// into the field.
		final String searchExpression = textField.getText();
		execSearch(textField);
		// Summed from the counters left by the last viewer searched; layers and groups are
		// included, so a search that keeps only a layer still triggers framing.
		final int selectedCount = matchingNamesCount + matchingOIDCount + matchingUUIDCount + matchingSubObjectIDCount + matchingAttributeNameCount + matchingAttributeValueCount + layersCount + groupsCount;
		ExecDomain.SWT.schedule(new GuardedRunnable()
		{
			@Override
			public void runGuarded()
			{
				// Restores the text, the focus and the caret at the end of the text once the
				// viewers have been updated.
				textField.setText(searchExpression);
				textField.setFocus();
				textField.setSelection(textField.getText().length());
				textField.redraw();
				// frame() reads the model's current selection, so it only runs when the search
				// kept something.
				if(selectedCount > 0)
					frame();
			}
		}, Exec.ASYNC);
	}

	private void execSearch(final Text textField)
	{
		// Must run before updateToolBar, because selectMatches rebuilds stringResult.
		selectMatches();	
		textField.redraw();
		updateToolBar(stringResult);
	}

	/**
	 * Queued on the SWT thread; a SearchResult item in first position is removed first, the
	 * message is set only when the status line has at least one item, and the line is refreshed
	 * either way.
	 */
	private static void updateToolBar(final String text)
	{
		ExecDomain.SWT.schedule(new GuardedRunnable()
		{
			@Override
			public void runGuarded()
			{
				final IStatusLineManager statusLineManager = WorkbenchUtilities.getStatusLineManager();
				if(statusLineManager != null) 
				{
					final IContributionItem[] items = statusLineManager.getItems();
					if(items != null && items.length > 0)
					{
						if(items[0] instanceof SearchResult)
							statusLineManager.remove(items[0]);
						statusLineManager.setMessage(text);
					}
					statusLineManager.update(true);
				}				
			}
		}, Exec.ASYNC);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
	}	
	
	private void selectMatches()
	{
		// Each viewer is searched from its own input; redraw is off during the update and turned
		// back on in finally even when the update throws.
		for (ContentViewer viewer : viewers)
		{
			try
			{
				viewer.getControl().setRedraw(false);
				// Checkbox trees get their matches checked; all other viewers get them selected
				// and revealed.
				if (viewer instanceof CheckboxTreeViewer)
					setCheckedElements((CheckboxTreeViewer)viewer, getFilteredChildren(viewer, viewer.getInput(), true));
				else
					setSelection(viewer, newSelection(getFilteredChildren(viewer, viewer.getInput(), true)), true);
			}
			finally
			{
				viewer.getControl().setRedraw(true);
			}
		}
	}

	/**
	 * Hook for subclasses to change how matches are applied; by default it hands the selection
	 * straight to the viewer.
	 */
	protected void setSelection(ContentViewer viewer, StructuredSelection structuredSelection, boolean reveal)
	{
		viewer.setSelection(structuredSelection, reveal);
	}

	protected void setCheckedElements(CheckboxTreeViewer viewer, Object[] selection)
	{
		viewer.setCheckedElements(selection);
	}
	
	protected boolean reveal(Object element)
	{
		return true;
	}

	protected StructuredSelection newSelection(Object[] selection)
	{
		return new StructuredSelection(selection);
	}

	/**
	 * @param viewer
	 *            the tree/table viewer.
	 * @param parent
	 *            the parent object to filter.
	 * @param applyExpression
	 *            if <code>true</code> only the elements matching the search expression are kept.
	 * @return the filtered elements that are children (or <code>parent</code> itself).
	 */
	@SuppressWarnings("deprecation")
	protected Object[] getFilteredChildren(ContentViewer viewer, Object parent, boolean applyExpression)
	{
		// All counters restart here, so each viewer's pass counts only its own matches.
		matchingNamesCount = 0;
		matchingAttributeNameCount = 0;
		matchingAttributeValueCount = 0;		
		matchingOIDCount = 0;
		matchingUUIDCount = 0;
		matchingSubObjectIDCount = 0;
		layersCount = 0;
		groupsCount = 0;
		
		// The identity set makes each reachable element appear at most once.
		Object[] result = getAllChildren(viewer, parent, new IdentityHashSet<Object>()).toArray();
		
		// Apply ViewerFilters
		if (viewer instanceof StructuredViewer)
		{
			// The viewer's own filters run before matching, so elements they drop can never be
			// selected.
			for (ViewerFilter f : ((StructuredViewer)viewer).getFilters())
				result = f.filter(viewer, parent, result);
		}
		
		if(applyExpression)
		{			
			MatchExpression matchExpression = getMatchExpression();
			// Apply the search expression
			final List<Object> selectedObjects = new ArrayList<>();
			 
			// An expression whose text is "()" leaves the result empty, so nothing is selected.
			if(!matchExpression.toString().equals("()"))
			{
				for(Object r : result)
					if(matchOrOperator(matchExpression, r))
						selectedObjects.add(r);
			}
			result = selectedObjects.toArray();
		}
		// Example: 2 name matches and 1 OID match give the found message for 3 objects, then " (",
		// 2 with the matching-names text, ", ", 1 with the matching-OID text and ")"; a comma goes
		// in front of a part only when an earlier part was written.
		if (matchingNamesCount + matchingOIDCount + matchingUUIDCount + matchingSubObjectIDCount + matchingAttributeNameCount + matchingAttributeValueCount > 0)
		{
			stringResult = (I18N.FOUND_matchingNamesCount_matchingOIDCount_matchingUUIDCount_matchingSubObjectIDCount_matchingAttributeNameCount_matchingAttributeValueCount_OBJECT.value(matchingNamesCount
					+ matchingOIDCount + matchingUUIDCount + matchingSubObjectIDCount + matchingAttributeNameCount + matchingAttributeValueCount));

			stringResult = stringResult + " (";
			if (matchingNamesCount > 0)
			{
				stringResult = stringResult + matchingNamesCount;
				stringResult += matchingNamesCount > 1 ? I18N._WITH_MATCHING_NAMES.value() : I18N._WITH_MATCHING_NAME.value();
			}

			
			if (matchingOIDCount > 0)
			{
				if (matchingNamesCount > 0)
					stringResult += ", ";
				stringResult = stringResult + matchingOIDCount;
				stringResult += matchingOIDCount > 1 ? I18N._WITH_MATCHING_OIDS.value() : I18N._WITH_MATCHING_OID.value();
			}

			if (matchingUUIDCount > 0)
			{
				if (matchingNamesCount + matchingOIDCount > 0)
					stringResult += ", ";
				stringResult = stringResult + matchingUUIDCount;
				stringResult += matchingUUIDCount > 1 ? I18N._WITH_MATCHING_UUIDS.value() : I18N._WITH_MATCHING_UUID.value();
			}

			if (matchingSubObjectIDCount > 0)
			{
				if (matchingNamesCount + matchingOIDCount + matchingUUIDCount > 0)
					stringResult += ", ";
				stringResult = stringResult + matchingSubObjectIDCount;
				stringResult += matchingSubObjectIDCount > 1 ? I18N._WITH_MATCHING_SUBUUIDS.value() : I18N._WITH_MATCHING_SUBUUID.value();
			}

			if (matchingAttributeNameCount > 0)
			{
				if (matchingNamesCount + matchingOIDCount + matchingUUIDCount + matchingSubObjectIDCount > 0)
					stringResult += ", ";
				stringResult = stringResult + matchingAttributeNameCount;
				stringResult += matchingAttributeNameCount > 1 ? I18N._WITH_MATCHING_ATTRIBUTES.value() : I18N._WITH_MATCHING_ATTRIBUTE.value();
			}
			if (matchingAttributeValueCount > 0)
			{
				if (matchingNamesCount + matchingOIDCount + matchingUUIDCount + matchingSubObjectIDCount + matchingAttributeNameCount > 0)
					stringResult += ", ";
				stringResult = stringResult + matchingAttributeValueCount;
				stringResult += matchingAttributeValueCount > 1 ? I18N._WITH_MATCHING_VALUES.value() : I18N._WITH_MATCHING_VALUE.value();
			}
			stringResult = stringResult + ")";

		}
		else
			stringResult = "";

		// Layers and groups are counted among the final kept elements after the summary is built,
		// so they never appear in it.
		for(Object r : result)
		{
			if(r instanceof CELayer)
				layersCount++;
			else if(r instanceof CELayerGroup)
				groupsCount++;
		}
		return result;
	}

	private boolean matchOrOperator(MatchExpression matchExpression, Object o)
	{
		// Matchers are combined by OR: the first one that matches any value accepts the object,
		// and an expression with no matchers accepts every object.
		AbstractMatcher[] matchers = matchExpression.getMatchers();
		if (matchers.length == 0)
			return true;
		// Objects the adapter reports as having no attributes never match.
		if (adapter.hasAttributes(o))
			for (AbstractMatcher matcher : matchers)
			{
				
				// An unqualified term tries each default attribute in order; the first attribute
				// that matches ends the search and is the only one counted, so one object adds at
				// most one to the counters.
				if (matcher.getAttribute() == null)
				{
					boolean matchedAttr = false;
					for (String attribute : adapter.getDefaultAttributes())
					{
						Object attributeValue = adapter.getAttributeValue(o, attribute);
						// An array value matches when any element matches; elements are checked
						// from the last to the first.
						if (attributeValue != null && attributeValue.getClass().isArray())
						{
							int c = Array.getLength(attributeValue);
							while (--c >= 0)
								if (matcher.match(ArrayUtilities.get(attributeValue, c)))
								{
									matchedAttr = true;
									if (o instanceof IAttributeObject)
									{
										updateCounters(attribute);
									}
									break;
								}
						}
						else
						{
							if (matcher.match(attributeValue))
							{
								matchedAttr = true;
								if (o instanceof IAttributeObject)
								{
									updateCounters(attribute);
								}
								break;
							}
						}

					}
					if (matchedAttr)
					{
						return true;
					}
				}
				else
				{
					// A term bound to an attribute checks only that attribute and updates no
					// counter.
					Object attributeValue = adapter.getAttributeValue(o, matcher.getAttribute());
					if (attributeValue != null && attributeValue.getClass().isArray())
					{
						boolean matchedAttr = false;
						int c = Array.getLength(attributeValue);

						while (--c >= 0)
							if (matcher.match(ArrayUtilities.get(attributeValue, c)))
							{
								matchedAttr = true;
								break;
							}
						if (matchedAttr)
							return true;
					}
					else
					{
						if (matcher.match(attributeValue))
							return true;
					}
				}
			}
		return false;
	}

	private void updateCounters(String attribute)
	{
		// Names are compared ignoring case; attributes other than these six add nothing.
		if (attribute.equalsIgnoreCase("name"))
			matchingNamesCount++;
		else if (attribute.equalsIgnoreCase("AttributeStoreNames"))
			matchingAttributeNameCount++;					
		else if (attribute.equalsIgnoreCase("AttributeStoreValues"))
			matchingAttributeValueCount++;					
		else if (attribute.equalsIgnoreCase("OID"))
			matchingOIDCount++;
		else if (attribute.equalsIgnoreCase("UUID"))
			matchingUUIDCount++;
		else if (attribute.equalsIgnoreCase("SubObjectID"))
			matchingSubObjectIDCount++;
	}

	/**
	 * Depth-first walk from parent; an element already in the set is not walked again.
	 */
	private Set<Object> getAllChildren(ContentViewer viewer, Object parent, Set<Object> result)
	{
		if(result.contains(parent))
			return result;

		// With the model tree adapter, a locked element ends the walk for its whole subtree, and
		// so does a hidden or locked one unless it is the model itself.
		if(adapter instanceof ModelTreeAttributesAdapter)
		{
			CEModelTreeAdapter	treeAdapter = CEModel.getCEModelTreeAdapter(((ModelTreeAttributesAdapter)adapter).getModel());
			if (treeAdapter.isLockedObject(parent))
				return result;
			
			if(!(parent instanceof CEModel) && !treeAdapter.isVisibleAndUnlocked(parent))
				return result;
		}
			
		if (viewer.getContentProvider() instanceof ITreeContentProvider)
		{
			ITreeContentProvider tp = (ITreeContentProvider)viewer.getContentProvider();
			// In trees only elements with attributes are kept, but the children of the others are
			// still walked.
			if(adapter.hasAttributes(parent))
				result.add(parent);
			for (Object child : tp.getChildren(parent))
				getAllChildren(viewer, child, result);
		}
		else if (viewer.getContentProvider() instanceof IStructuredContentProvider)
		{
			IStructuredContentProvider sp = (IStructuredContentProvider)viewer.getContentProvider();
			// Flat content keeps every element, including the input itself.
			result.add(parent);
			for (Object child : sp.getElements(parent))
				getAllChildren(viewer, child, result);
		}
		return result;
	}

	public void setText(String text)
	{
		inputUI.get().setText(text);
	}
	

	public String getText()
	{
		return inputUI.get().getText();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void frame()
	{
		// The cast requires the adapter to be a ModelTreeAttributesAdapter.
		ModelTreeAttributesAdapter		mtadapter = (ModelTreeAttributesAdapter) adapter;
		// Works from the model's current selection, not directly from the elements the search
		// kept.
		Object[] objs = mtadapter.getModel().getSelectionProvider().getSelectedObjects();
		CELayer.DefaultScene3DObjectFilter o3DFilter = new CELayer.DefaultScene3DObjectFilter(true, false);
		List boxes = new ArrayList<>();
		List<IC3DObject> sceneObjects = new ArrayList<>();

		for(Object obj : objs)
		{
			if(obj instanceof CELayer)
			{
				CELayer layer = (CELayer) obj;
				// Scene objects the filter lets through are appended to sceneObjects, and the box
				// of each entry in that list is collected.
				layer.getScene3DObjects(o3DFilter, sceneObjects);

				for (IC3DObject sceneObject : sceneObjects)
					boxes.add(sceneObject.getBoundingBox());
			}
			else if(obj instanceof IC3DObject)
				boxes.add(((IC3DObject) obj).getBoundingBox());
		}
		// When at least one box was collected, every open 3D view that offers a C3DContext is
		// framed on the same boxes.
		if(!boxes.isEmpty())
		{
			for(CE3DView view : (CE3DView[]) WorkbenchUtilities.getViews(CE3DView.class, false))
			{
				C3DContext context3D = (C3DContext)view.getAdapter(C3DContext.class);
				if(context3D != null)
					context3D.frame(boxes);
			}
		}
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
	}
}
