/*
 * Builds and maintains the inspector panel for the CGA settings of the selected objects: a header
 * with rule file and start rule fields that carry error decorations, and a collapsible shelf of
 * attribute sections built from the primary object's attribute lists. Changes to the input, local
 * edits, the assigned rule file and derivation notifications all end in objectsChanged, which
 * rebuilds the sections only when their set differs, refreshes them, and then initializes or
 * restores which shelf items are open. Derivation callbacks go through the refresher so that the
 * work runs on the SWT thread. createPartControl registers every listener and
 * disposeInspectorAdapter removes the same listeners, so the two must stay paired.
 */
package com.talmetra.ceui.inspectors;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Style;
import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.ICGAListener;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.AssignRuleFileCommand;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAAttributeList;
import com.talmetra.cga.CGAOperations;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.Derivable;
import com.talmetra.cga.ICERuleFileChangedListener;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CGAGlobalBuildState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IPathResolver;
import org.corebounce.caf.ISelectionHandler;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.rcp.Log;
import org.corebounce.ui.CBSlider;
import org.corebounce.ui.SWTAsyncExecOnce;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.pshelf.PShelf;
import org.corebounce.ui.pshelf.PShelfItem;
import org.corebounce.ui.pshelf.PShelfState;
import org.corebounce.util.IRegionXFile;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * Inspector for objects that provide attribute sources; it listens to its own input, to the
 * assigned rule file, to CGA derivation events and to local edit changes.
 */
public class CGAAttributeInspector extends MultiEditInspector<IAttributeSourceProvider> implements IMultiObjectListener<IAttributeSourceProvider>,
		ICERuleFileChangedListener, ICGAListener, CESelectionProvider.ILocalEditsChangedListener
{
	/**
	 * Shared logger; the rule file link handler uses it to report any failure while opening a rule
	 * file as a warning.
	 */
	static final Log log = Activator.getDefault().log;

	/**
	 * These names serve as the AdaptableField names and also as the keys passed to getFieldInfo
	 * and compared in configure, so all of those uses must stay in step.
	 */
	private static final String F_RULE_FILE = "Rule File";
	private static final String F_START_RULE = "Start Rule";

	/**
	 * Adaptable object behind the two header fields, created once in createInputFields.
	 */
	private CGAAttributes cgaAttributes;
	private PShelf pshelf;
	/**
	 * Visible section names from the last rebuild, joined together; updateSections compares
	 * against it to choose between restoring and initializing the shelf state.
	 */
	private String pShelfStateId = "";
	private CEModel model;

	/**
	 * Flattened sections currently shown; objectsChanged treats index 0 as the top section and
	 * refreshes its visibility. updateSections replaces the whole list when the sections change.
	 */
	List<CGAImportFile> attributeSections = new ArrayList<CGAImportFile>();
	/**
	 * Attribute names read by the last derivation of the primary object, or null when that object
	 * is not derivable or has no derivation context.
	 */
	private Set<String> usedAttributes;


	/**
	 * Cached result of allDerivablesAreTransient; the rule file check reads it to decide between
	 * the no-shape error and the normal checks.
	 */
	private boolean allDerivablesAreTransient;

	/**
	 * Rule file on which this inspector last registered itself as a change listener;
	 * updateSections and disposal unregister from it.
	 */
	private CERuleFile withListener;

	/**
	 * Runs a full objectsChanged on the SWT thread when derivation callbacks call asyncExec.
	 * createPartControl adds the inspector and the model as its guards.
	 */
	SWTAsyncExecOnce refresher = new SWTAsyncExecOnce()
	{
		@Override
		public void runOnSWTThread()
		{
			objectsChanged(getInput());
			
			//Check if a widget has focus, and is in a PShelf item
			Control focusControl = Display.getCurrent().getFocusControl();
			// A rebuild can shift the layout, so a focused combo inside the shelf is scrolled back
			// into view.
			if (focusControl != null)
			{
				//Look for the real control if this is a CBSlider
				if ((Object) focusControl instanceof CBSlider)
					focusControl = (Control) ((CBSlider) (Object) focusControl).getTarget();
				
				if (focusControl instanceof Combo)
				{
					if (SWTUtilities.isChildOf(focusControl, pshelf))
					{
						SWTUtilities.automaticVerticalScrollToControl(focusControl);
					}
				}
			}	
		}
	};


	/* (non-Javadoc)
	 * @see org.corebounce.inspectors.MultiEditInspector#createPartControl(org.corebounce.inspectors.Inspector, org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Inspector inspector, Composite parent)
	{
		createAddonMenu(parent, "toolbar:com.talmetra.ceui.inspector.cga.menu");

		createContent(parent);
		Composite content = getContent().get();
		// The content composite is assumed to use a GridLayout; only its bottom margin is changed
		// here.
		GridLayout layout = (GridLayout) content.getLayout();
		layout.marginBottom = 10;
		// Fields and the shelf are created before any listener is registered, so callbacks never
		// find pshelf unset.
		createInputFields(content);

		getInput().addMultiObjectListener(this);
		getModel().getSelectionProvider().addLocalEditsChangedListener(this);
		CGAListenerRegistry.addCGAListener(this);

		refresher.addGuard(inspector);
		refresher.addGuard(getModel());
	}

	/* (non-Javadoc)
	 * @see org.corebounce.inspectors.MultiEditInspector#createInputFields(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createInputFields(Composite parent)
	{
		// Seeds the cached transient flag before the first updateAll, so the first validation sees
		// the current selection; the changed result is not needed here.
		transientDerivableSetChanged();
		cgaAttributes = new CGAAttributes();
		// The header object is passed twice, as the adaptable source and as the control callback
		// whose configure receives each text field and attaches a decoration to it.
		ObjectAdapterFactory.createInputFields(parent, cgaAttributes, cgaAttributes, false, false);

		pshelf = new PShelf(parent, 18, getId());
		GridData gridData = fillBoth();
		gridData.verticalIndent = 5;
		pshelf.setLayoutData(gridData);

		pshelf.getRenderer().setForeground(ColorRegistry.getText3Color());
		pshelf.getRenderer().setSelectedForeground(ColorRegistry.getText3Color());

		// Each shelf item stores its CGAImportFile as data; expanding the item tells that section
		// it was opened.
		pshelf.addExpandListener(new ExpandAdapter()
		{
			public void itemExpanded(ExpandEvent event)
			{
				PShelfItem item = (PShelfItem) (Object) event.item;
				CGAImportFile cga = (CGAImportFile) item.getData();
				cga.itemOpened();
			}
		});
	}

	/**
	 * Returns false as soon as one non-transient Derivable is found, and true only if at least one
	 * Derivable exists and all of them are transient; other objects are ignored. Examples:
	 * [transient, non-derivable] gives true, [] gives false, [transient, persistent] gives false.
	 */
	private boolean allDerivablesAreTransient()
	{
		int transientCount = 0;
		for (Object object : getInput().getObjects(null))
		{
			if (object instanceof Derivable)
			{
				if (((Derivable)object).isTransient())
					transientCount++;
				else
					return false;
			}
		}

		return transientCount > 0;
	}

	/**
	 * Stores the new flag and reports whether it flipped; updateSections uses the result to force
	 * a rebuild.
	 */
	private boolean transientDerivableSetChanged()
	{
		boolean allDerivablesAreTransient = allDerivablesAreTransient();
		if (allDerivablesAreTransient != this.allDerivablesAreTransient)
		{
			this.allDerivablesAreTransient = allDerivablesAreTransient;
			return true;
		}
		return false;
	}

	@Override
	public void disposeInspectorAdapter()
	{
		// Removes each listener that createPartControl registered, then the rule file listener,
		// then disposes the sections before the superclass cleanup.
		CGAListenerRegistry.removeCGAListener(this);
		getModel().getSelectionProvider().removeLocalEditsChangedListener(this);
		getInput().removeMultiObjectListener(this);

		if (pshelf != null)
		{
			pshelf.dispose();
		}
		if (withListener != null)
		{
			withListener.removeChangeListener(this);
		}

		for (CGAImportFile file : this.attributeSections)
		{
			file.dispose();
		}
		this.attributeSections.clear();

		super.disposeInspectorAdapter();
	}

	/**
	 * Joins only visible section names with no separator; for example, visible sections "Main" and
	 * "Roof" give "MainRoof", while a hidden third section adds nothing.
	 */
	private String getPShelfStateId(List<CGAImportFile> attributeSectionsList)
	{
		StringBuilder stateId = new StringBuilder();
		for (CGAImportFile file : attributeSectionsList)
		{
			if (file.isVisible())
			{
				stateId.append(file.getName());
			}
		}

		return stateId.toString();
	}

	/**
	 * NONE keeps the current open items, INITIALZE applies stored or default open items for a new
	 * section set, and RESTORE reapplies the saved shelf state.
	 */
	private enum PShelfStateOperation
	{
		NONE, INITIALZE, RESTORE;
	}

	/**
	 * Rebuilds the import tree on every call, but replaces the shelf items only when the flattened
	 * section list differs or the transient flag flipped. Layout stays deferred until the finally
	 * block, which runs even if the rebuild throws.
	 */
	private PShelfStateOperation updateSections()
	{
		try
		{
			PShelfStateOperation operation = PShelfStateOperation.NONE;
			pshelf.setLayoutDeferred(true);
			// The flag must be updated before updateAll, because the rule file and start rule
			// check reads it.
			boolean transientChanged = transientDerivableSetChanged();
			if (cgaAttributes != null)
			{
				cgaAttributes.updateAll();
			}

			CGAImportFile importFile = buildImportTree();
			List<CGAImportFile> attributeSections = importFile.getAll();

			// The transient flag is re-evaluated before the fields are verified, so the stored
			// flag is current regardless of whether the section lists compare equal.
			if (!attributeSections.equals(this.attributeSections) || transientChanged)
			{
				//If we have shown these sections before, restore the state
				String stateId = getPShelfStateId(attributeSections);
				// The same visible names as the previous rebuild mean that earlier shelf state can
				// be restored; any other set is initialized.
				if (stateId.equals(pShelfStateId))
					operation = PShelfStateOperation.RESTORE;
				else
					operation = PShelfStateOperation.INITIALZE;

				// Unregisters from the old rule file before the sections are replaced;
				// objectsChanged registers again for the current primary object.
				if (this.withListener != null)
					withListener.removeChangeListener(this);

				pshelf.removeAllItems();
				this.attributeSections = attributeSections;
				pShelfStateId = stateId;
			}
			return operation;
		}
		finally
		{
			pshelf.setLayoutDeferred(false);
		}
	}

	/* (non-Javadoc)
	 * @see org.corebounce.inspectors.IMultiObjectListener#objectsChanged(org.corebounce.inspectors.InspectorInput)
	 */
	public void objectsChanged(InspectorInput<IAttributeSourceProvider> inspectorInput)
	{
		// The refresher may run after the widgets are gone, so a disposed shelf ends the update.
		if (pshelf.isDisposed())
			return;

		try
		{
			// Redraw is off during the rebuild and is turned back on in finally.
			pshelf.setRedraw(false);
			PShelfStateOperation psso = PShelfStateOperation.NONE;
			boolean interactiveUpdate = getModel().getUI().isInteractiveUpdateInProgress();
			// While an interactive update is in progress, the sections are not rebuilt unless none
			// exist yet, and each section refresh below receives false.
			if (!interactiveUpdate || attributeSections.isEmpty())
			{
				psso = updateSections();
			}
			// Updated before the sections are refreshed, so getUsedAttributes returns the current
			// primary object's read set during that pass.
			refreshUsedAttributes();
			attributeSections.get(0).refreshVisibility(); //top (attributes)
			Object object = inspectorInput.getObject();
			if (object instanceof IDerivable)
			{
				IDerivable derivable = (IDerivable) object;
				if (derivable == object)
				{
					// Listens to the primary object's rule file so that edits to it call changed,
					// which reruns this method and clears the layer caches.
					withListener = CERuleFile.getRuleFile(derivable);
					if (withListener != null)
						withListener.addChangeListener(this);
				}
			}
			for (CGAImportFile attr : this.attributeSections)
			{
				attr.refresh(!interactiveUpdate);
			}

			// The open state is applied only after every section has refreshed.
			switch (psso)
			{
			case INITIALZE:
				initPShelfState();
				break;
			case RESTORE:
				PShelfState.restore(pshelf, null);
				break;
			default:
				break;
			}
		}
		finally
		{
			pshelf.setRedraw(true);
		}
	}

	/**
	 * With no stored state for the current id, opens each section whose attribute list info is not
	 * an ImportedRuleFile and leaves sections without a list closed; for example, [main rule,
	 * imported X] opens only index 0. The result is then stored under the id.
	 */
	private void initPShelfState()
	{
		BitSet bitSet = new BitSet();
		PShelfState pShelfState = PShelfState.getPShelfState(pShelfStateId);
		if (pShelfState == null)
		{
			for (int i = 0; i < attributeSections.size(); i++)
			{
				CGAImportFile cgaImportFile = attributeSections.get(i);
				CGAAttributeList attributeList = cgaImportFile.getAttributeList();
				if (attributeList != null)
				{
					Object attributeListInfo = attributeList.getInfo();
					boolean open = (attributeListInfo instanceof ImportedRuleFile) == false;
					if (open)
						bitSet.set(i);
				}
			}
		}
		else
		{
			bitSet.or(pShelfState.getBitSet());
		}

		pshelf.setOpenIndices(bitSet);
		PShelfState.setPShelfState(pshelf, pShelfStateId);
		PShelfState.storeCurrentSelectionState(pshelf);
	}

	/**
	 * Unlike getDerivables, keeps only the input objects that are IDerivable; Arrays.copyOf turns
	 * the Object array into an IDerivable array of the same length.
	 */
	IDerivable[] getSelectedDerivables()
	{
		List<IDerivable> derivables = new ArrayList<IDerivable>();
		for (Object object : getInput().getObjects(null))
		{
			if (object instanceof IDerivable)
			{
				derivables.add((IDerivable) object);
			}
		}

		Object[] objects = derivables.toArray();
		return Arrays.copyOf(objects, objects.length, IDerivable[].class);
	}

	/* (non-Javadoc)
	 * @see com.talmetra.cga.ICERuleFileChangedListener#changed(com.talmetra.cga.CERuleFile)
	 */
	@Override
	public void changed(CERuleFile file)
	{
		// Only the rule file registered in withListener is expected here.
		assert file == withListener;
		objectsChanged(getInput());
		// Layer caches are cleared after the panel refresh because the rule file content changed.
		getModel().clearLayerCaches();
	}

	/**
	 * Supplies the header fields: getters show the value shared by all selected objects or "?"
	 * when they differ, setters commit operations, and updateAll attaches the validation
	 * decorations.
	 */
	class CGAAttributes extends AdaptableHelper implements IPathResolver, IControlCallback
	{
		private ControlDecoration startRuleDecoration;
		private ControlDecoration ruleFileDecoration;
		private boolean initialized = false;

		/**
		 * Copies every input object, not only IDerivable ones, into an IDerivable array of the
		 * same length.
		 */
		IDerivable[] getDerivables()
		{
			IAttributeSourceProvider[] objects = getInput().getObjects(null);
			IDerivable[] derivables = new IDerivable[objects.length];
			System.arraycopy(objects, 0, derivables, 0, derivables.length);
			return derivables;
		}

		@AdaptableField(name = F_RULE_FILE, prefix = "a0", flags = Flags.Flag.WS_FILE, link = RuleFileLinkHandler.class, button=RuleFileSelectHandler.class)
		public String getRuleBase()
		{
			// An empty input shows an empty field.
			if (getInput().isEmpty())
				return null;

			//Find common rule file, try to show mixed if found
			String ruleFile = ((IDerivable) getInput().getObject()).getRuleBase();
			for (IAttributeSourceProvider object : getInput().getObjects(null))
			{
				if (!ruleFile.equals(((IDerivable) object).getRuleBase()))
				{
					return "?";
				}
			}
			return ruleFile;
		}

		@AdaptableField(name = F_RULE_FILE)
		public void setRuleBase(String ruleBase)
		{
			// Commits one rule file assignment for all input objects, with a null start rule.
			CGAOperations.assignRuleFile(OperationManager.OP.COMMIT, getModel(), new CGAOperations.AssignRuleFileState(getModel(), getDerivables(), ruleBase, null));
		}

		@AdaptableField(name = F_START_RULE, link = StartRuleLinkHandler.class, button=StartRuleSelectHandler.class, prefix="a2")
		public String getStartRule()
		{
			if (getInput().isEmpty())
				return null;

			//Find common start rule, try to show mixed if found
			String startRule = ((IDerivable) getInput().getObject()).getStartRule();
			for (IAttributeSourceProvider object : getInput().getObjects(null))
			{
				if (!startRule.equals(((IDerivable) object).getStartRule()))
				{
					return "?";
				}
			}
			return startRule;
		}

		@AdaptableField(name = F_START_RULE)
		public void setStartRule(String startRule)
		{
			// Uses getSelectedDerivables and a null rule base, so only the start rule of derivable
			// objects is assigned.
			CGAOperations.assignStartRule(OperationManager.OP.COMMIT, getModel(), new CGAOperations.AssignRuleFileState(getModel(), getSelectedDerivables(), null, startRule));
		}

		/**
		 * All three path methods defer to the primary object when it is an IPathResolver;
		 * otherwise they fall back to null, the workspace root and the empty string.
		 */
		public IFile resolve(String pathOrUrl)
		{
			if (getInput().getObject() instanceof IPathResolver)
				return (IFile) ((IPathResolver) getInput().getObject()).resolve(pathOrUrl);
			return null;
		}

		public IContainer defaultContainer()
		{
			if (getInput().getObject() instanceof IPathResolver)
				return ((IPathResolver) getInput().getObject()).defaultContainer();
			return WorkspaceResources.getWorkspaceRoot();
		}

		public String toString(IResource resource)
		{
			if (getInput().getObject() instanceof IPathResolver)
				return ((IPathResolver) getInput().getObject()).toString(resource);
			return "";
		}

		public Shell getShell()
		{
			return getContent().get().getShell();
		}

		public CEModel getModel()
		{
			return CGAAttributeInspector.this.getModel();
		}

		@Override
		public void updateAll()
		{
			super.updateAll();

			// Runs after the superclass update so that it reads the freshly set field values.
			verifyRuleFileAndStartRule();

			// Run once: both text controls are indented by the error icon width so that the
			// left-aligned decoration has room. Both decorations must already be configured at
			// this point.
			if (!initialized)
			{
				Image errorImage = getErrorImage();
				int imageWidth = errorImage.getBounds().width;
				GridData data = (GridData) ruleFileDecoration.getControl().getLayoutData();
				data.horizontalIndent = imageWidth;
				data = (GridData) startRuleDecoration.getControl().getLayoutData();
				data.horizontalIndent = imageWidth;
				initialized = true;
			}
		}

		private void verifyRuleFileAndStartRule()
		{
			String ruleFile = getRuleBase();

			// When every derivable is transient, there is no shape to derive, so only the start
			// rule carries an error.
			if (allDerivablesAreTransient)
			{
				hideErrorDecoration(ruleFileDecoration);
				showErrorDecoration(startRuleDecoration, I18N.NO_SHAPE.value());
				return;
			}

			// An empty, blank or mixed rule file skips validation and clears both decorations.
			if (ruleFile != null && ruleFile != "?" && ruleFile.trim().length() != 0)
			{
				// Each failure shows its own message and stops the checks; the start rule is
				// checked only when the file resolves, is a rule file and has info.
				IFile ruleFileFile = CERuleFile.resolveRuleFile(ruleFile);
				if (ruleFileFile == null)
				{
					showRuleFileError(I18N.RULE_FILE_NOT_FOUND.value());
					return;
				}

				XFile xFile = XFile.get(ruleFileFile);
				if (!RuleFile.isRuleFile(xFile))
				{
					showRuleFileError(I18N.NOT_A_VALID_RULE_FILE.value());
					return;
				}

				CERuleFile ceRuleFile = CERuleFile.get(xFile);
				AbstractRuleFileInfo info = ceRuleFile == null ? null : ceRuleFile.getInfo();
				if (info == null)
				{
					showRuleFileError(I18N.RULE_FILE_CONTAINS_ERRORS.value());
				}
				else
				{
					hideErrorDecoration(ruleFileDecoration);
					verifyStartRule(ceRuleFile);
				}
			}
			else
			{
				hideErrorDecoration(ruleFileDecoration);
				hideErrorDecoration(startRuleDecoration);
			}
		}

		/**
		 * Splits an optional style prefix at STYLE_SEP and an optional import name at the last
		 * dot; for example, "imp.sub.Lot" looks up rule "Lot" in import "imp.sub", while a name
		 * with no dot uses the rule file's own info.
		 */
		private void verifyStartRule(CERuleFile ceRuleFile)
		{
			String startRule = getStartRule();
			if (startRule != null && startRule != "?" && startRule.trim().length() != 0)
			{
				String style = null;
				int i = startRule.indexOf(CGACommon.STYLE_SEP);
				if (i >= 0)
				{
					style = startRule.substring(0, i);
					startRule = startRule.substring(i + 1);
				}
				AbstractRuleFileInfo info;
				i = startRule.lastIndexOf('.');
				if (i < 0)
				{
					info = ceRuleFile.getInfo();
				}
				else
				{
					String imp = startRule.substring(0, i);
					startRule = startRule.substring(i + 1);
					info = ceRuleFile.getImport(imp);
				}

				if (info == null)
				{
					showErrorDecoration(startRuleDecoration, I18N.IMPORTED_RULE_FILE_DOES_NOT_EXIST.value());
					return;
				}

				// Collects every style in which the rule name is defined.
				Set<String> styles = new HashSet<String>();
				for (AbstractRuleFileInfo.CGAEntry entry : info.getRules())
				{
					if (entry.getName().equals(startRule))
						styles.add(entry.getStyle());
				}

				// For each object, walks from the explicit or base style up through the parent
				// styles; one object with no matching style is enough for the error. Example:
				// "Lot" defined only in Default, with an object style Night whose parent is
				// Default, passes.
				for (IAttributeSourceProvider d : getInput().getObjects(null))
				{
					String baseStyle = style != null ? style : CGAUtilities.getBaseStyle((IDerivable) d);
					boolean found = false;
					while (baseStyle != null)
					{
						if (styles.contains(baseStyle))
						{
							found = true;
							break;
						}
						baseStyle = info.getParentStyle(baseStyle);
					}

					if (!found)
					{
						showErrorDecoration(startRuleDecoration, I18N.START_RULE_DOES_NOT_EXIST.value());
						return;
					}
				}
				hideErrorDecoration(startRuleDecoration);
			}
			else
			{
				hideErrorDecoration(startRuleDecoration);
			}
		}

		/**
		 * A broken rule file makes the start rule impossible to check, so that decoration is
		 * hidden.
		 */
		private void showRuleFileError(String description)
		{
			showErrorDecoration(ruleFileDecoration, description);
			hideErrorDecoration(startRuleDecoration);
		}

		private void showErrorDecoration(ControlDecoration decoration, String description)
		{
			decoration.setDescriptionText(description);
			decoration.setImage(getErrorImage());
			decoration.show();
		}

		private Image getErrorImage()
		{
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		}

		private void hideErrorDecoration(ControlDecoration decoration)
		{
			decoration.hide();
		}

		/**
		 * Called per text field; any field other than the rule file receives the start rule
		 * decoration.
		 */
		public void configure(IAdaptableObject fieldObject, String fieldId, Text control)
		{
			ControlDecoration dec = new ControlDecoration(control, SWT.LEFT, getContent().get());

			if (F_RULE_FILE.equals(fieldId))
				this.ruleFileDecoration = dec;
			else
				this.startRuleDecoration = dec;
		}
	}

	/**
	 * Opens the rule file assignment command for every input object.
	 */
	public static class RuleFileSelectHandler implements ISelectionHandler
	{
		public void handleSelection(Control control, IAdaptableObject object, String name)
		{
			if (object instanceof CGAAttributes)
			{
				CGAAttributes attr = (CGAAttributes)object;
				AssignRuleFileCommand.execute(attr.getModel(), attr.getDerivables());
			}
		}

		@Override
		public String toString()
		{
			return "Assign...";
		}
	}

	/**
	 * Opens a StartRuleChooser for every input object.
	 */
	public static class StartRuleSelectHandler implements ISelectionHandler
	{
		public void handleSelection(Control control, IAdaptableObject object, String name)
		{
			if (object instanceof CGAAttributes)
			{
				CGAAttributes attr = (CGAAttributes)object;
				StartRuleChooser o = new StartRuleChooser(attr.getShell(), attr.getDerivables());
				o.open();
			}
		}

		@Override
		public String toString()
		{
			return "Select...";
		}
	}

	/**
	 * For an RPK package, shows the resolved file in the navigator view; for other files, opens it
	 * in an editor and calls editorOpened. Any throwable is logged as a warning.
	 */
	public static class RuleFileLinkHandler implements ISelectionHandler
	{
		/* (non-Javadoc)
		 * @see org.corebounce.caf.ISelectionHandler#handleSelection(org.eclipse.swt.widgets.Control, org.corebounce.caf.IAdaptableObject, java.lang.String)
		 */
		public void handleSelection(Control control, IAdaptableObject object, String label)
		{
			try
			{
				IWorkbenchPage page = WorkbenchUtilities.getActivePage();
				if (page == null)
					return;

				String path = (String)object.getFieldInfo(F_RULE_FILE).get();
				CERuleFile ceRuleFile = CERuleFile.get(CEProjectFolders.resolveFile(CEFolder.RULES, CEModelEditor.getCurrentCEEditor(), path, true));
				if (ceRuleFile == null)
					return;

				if (ceRuleFile.isRPKFile())
				{
					IShowInTarget target = (IShowInTarget)page.showView("com.talmetra.ceui.navigator");
					target.show(new ShowInContext(ceRuleFile.getIFile(), null));
				}
				else
				{
					IEditorPart editorPart = EditorUtilities.openEditor(page, ceRuleFile.getIFile(), true);
					editorOpened(editorPart, ceRuleFile, object);
				}
			}
			catch (Throwable e)
			{
				log.warning(e);
			}
		}

		/**
		 * No-op hook that subclasses use to act on the opened editor.
		 */
		protected void editorOpened(IEditorPart editor, CERuleFile ruleFile, IAdaptableObject object)
		{

		}
	}

	/**
	 * After the editor opens for a CGA file, selects the definition of the start rule value in
	 * each style that defines it; when several styles match, the last selection stays.
	 */
	public static class StartRuleLinkHandler extends RuleFileLinkHandler
	{
		/* (non-Javadoc)
		 * @see com.talmetra.ceui.inspectors.CGAAttributeInspector.RuleFileLinkHandler#editorOpened(org.eclipse.ui.IEditorPart, com.talmetra.cga.CERuleFile, org.corebounce.caf.IAdaptableObject)
		 */
		protected void editorOpened(IEditorPart editor, CERuleFile ruleFile, IAdaptableObject object)
		{
			if (!ruleFile.isCGAFile())
				return;

			String startRule = (String)object.getFieldInfo(F_START_RULE).get();

			CGAGlobalBuildState global = CGAGlobalBuildState.getDefault();
			for (Style style : global.getCGAEnvironment(ruleFile.getCGAFile()).getStyles())
			{
				Definition def = style.getDefinition(startRule, 0);
				if (def != null)
				{
					IRegionXFile region = def.getFullRegion();
					((AbstractTextEditor) editor).selectAndReveal(region.getStart(), region.getLength());
				}
			}
		}
	}

	/**
	 * Only the primary object's attribute lists are used; the identity set adds a list returned
	 * under several indices only once, with the label of its first index.
	 */
	public CGAImportFile buildImportTree()
	{
		Set<ListAdapter> visited = new IdentityHashSet<ListAdapter>();
		CGAImportFile importFile = new CGAImportFile(getModel(), getInput(), pshelf, this);
		IAttributeSourceProvider sourceProvider = getInput().getObject();
		for (int i= 0; i< sourceProvider.getNumAttributeLists(); i++)
		{
			ListAdapter cgaAttributes = sourceProvider.getAttributeListForInspector(i);
			if (visited.add(cgaAttributes))
			{
				CGAImportFile.createImportFile(importFile, cgaAttributes, sourceProvider.getAttributeListLabel(i));
			}
		}
		return importFile;
	}

	/* (non-Javadoc)
	 * @see com.talmetra.cemodel.CESelectionProvider.ILocalEditsChangedListener#localEditsChanged(org.corebounce.lib3d2.ui.ILocalEdits, org.corebounce.lib3d2.ui.ILocalEdits)
	 */
	@Override
	public void localEditsChanged(ILocalEdits newEdits, ILocalEdits oldEdits)
	{
		// Local edits refresh the panel at once, not through the refresher.
		objectsChanged(getInput());
	}

	/* (non-Javadoc)
	 * @see org.corebounce.inspectors.IMultiObjectListener#objectsAdded(org.corebounce.inspectors.InspectorInput, java.util.Collection)
	 */
	public void objectsAdded(InspectorInput<IAttributeSourceProvider> inspectorInput, Collection<? extends IAttributeSourceProvider> addedObjects)
	{
		objectsChanged(inspectorInput);
	}

	/* (non-Javadoc)
	 * @see org.corebounce.inspectors.IMultiObjectListener#objectsRemoved(org.corebounce.inspectors.InspectorInput, java.util.Collection)
	 */
	public void objectsRemoved(InspectorInput<IAttributeSourceProvider> inspectorInput, Collection<? extends IAttributeSourceProvider> removedObjects)
	{
		objectsChanged(inspectorInput);
	}

	/* (non-Javadoc)
	 * @see com.esri.prt.clients.ce.ICGAListener#disposed(java.util.Collection)
	 */
	@Override
	public void disposed(Collection<DerivationContext> disposed)
	{
		// Derivation callbacks only queue the refresher; objectsChanged then runs later on the SWT
		// thread.
		refresher.asyncExec();
	}

	/* (non-Javadoc)
	 * @see com.esri.prt.clients.ce.ICGAListener#setReports(java.util.Set)
	 */
	@Override
	public void setReports(Set<DerivationContext> reports)
	{
	}

	/* (non-Javadoc)
	 * @see com.esri.prt.clients.ce.ICGAListener#derivedOnSWTThread(java.util.Set)
	 */
	@Override
	public void derivedOnSWTThread(Set<DerivationContext> derived)
	{
		refresher.asyncExec();
	}

	void refreshUsedAttributes()
	{
		//TODO: Better detection of used attributes
		IAttributeSourceProvider input = getInput().getObject();
		// The read set comes from the primary object's derivation context, so it is null until
		// that object has been derived.
		if ((input instanceof IDerivable) && ((IDerivable) input).getDerivationContext() != null)
			usedAttributes = ((IDerivable) input).getDerivationContext().getReadAttributes();
		else
			usedAttributes = null;
	}

	public Set<String> getUsedAttributes()
	{
		return usedAttributes;
	}

	protected CEModel getModel()
	{
		// Resolved from the primary object on the first call and cached for the life of the
		// inspector.
		if (model == null)
		{
			model = CEModelUtilities.getCEModelFor(getInput().getObject());
		}
		return model;
	}
}
