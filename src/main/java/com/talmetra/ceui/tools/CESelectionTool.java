/*
 * Turns clicks in a 3D view into model selections and supplies the toolbar rows that configure
 * selecting. A click casts a pick ray through the scene's object set and the context's overlay
 * objects, narrows the hits to one intersection, and writes it as the new model selection under
 * the current selection mode; a double click also hands the terrain hit point to the dispatcher's
 * double-click action. The option rows and the remembered selection mode are static, so every
 * selection tool instance and the mode command handler share them. activate calls the subclass's
 * setupUi and deactivate calls resetUi, which detaches and disposes the tied UI node.
 */
package com.talmetra.ceui.tools;

import com.esri.prt.clients.ce.ImmutableShapeTree;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectSet;
import com.talmetra.cemodel.CEObjectSets;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.CESelectionSet;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.ceui.CEObjectSetDialog;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.selection.NewSelectionSetCommand;
import com.talmetra.ceui.commands.selection.ObjectSetContribution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.collections.SortedFloatMultiMap;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIntersectionFilter;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.corebounce.lib3d2.IC3DOnscreenProvider;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.lib3d2.buffers.IC3DIndexProvider;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.corebounce.lib3d2.ui.tools.SelectionTool;
import org.corebounce.lib3d2.ui3d.UI3DRoot;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public abstract class CESelectionTool extends SelectionTool
{
	/**
	 * Option row identifiers: the highlight toggle id is passed as the third row constructor
	 * argument, while the sets and modes ids are passed as the second.
	 */
	public static final String	SELECTION_HIGHLIGHT_TOGGLE_TOOL_OPTION_ID	= "selectionHighlightToggle";
	public static final String	SELECTION_SETS_TOOL_OPTION_ID				= "selectionSets";
	public static final String	SELECTION_MODES_TOOL_OPTION_ID				= "selectionModes";

	/**
	 * Refreshed by refreshCommand so that every menu or toolbar element bound to this command
	 * re-runs updateElement and updates its check mark and tooltip.
	 */
	private static final String	SEL_MODE_COMMAND_ID							= "com.talmetra.ceui.commands.setSelectionToolModeCommand";

	private static final String	SELECTION_SUB_TOOLBAR_ID					= "toolbar:com.talmetra.ceui.tools.tooloptionsSubToolbar";

	/**
	 * Non-null only while the ui node is attached, and detachUi uses this as its attached flag.
	 */
	protected UI3DRoot			uiRoot;
	/**
	 * Must be assigned before attachUi is called, because attachUi dereferences it; resetUi
	 * disposes it and sets it back to null.
	 */
	protected C3DContextTied	ui;

	/**
	 * Set to 0 on the first click of a sequence and incremented on each following click, so the
	 * second click of a double click sees 1.
	 */
	protected int				clickCount									= 0;
	/**
	 * Read here only by shouldIgnoreSelection.
	 */
	protected boolean			hasBeenDragged								= false;

	/**
	 * The rows are created once when the class is initialised and are shared by every tool
	 * instance; the selection-sets and hide-highlight rows register model listeners in their
	 * constructors and remain registered from then on.
	 */
	private static SelectionSubToolbarRow	selectionSubtoolbar			= new SelectionSubToolbarRow();
	private static HideSelectionRow			hideSelectionRow			= new HideSelectionRow();
	private static SelectionSetRow			selectionSetsRow			= new SelectionSetRow();
	private static SelectionModeRow			selectionModeRow			= new SelectionModeRow();

	/**
	 * Written only by SetSelectionToolModeCommand.setSelectionMode, and read by getSelectionMode
	 * as the fallback when the dispatcher reports REPLACE.
	 */
	private static ITarget.SelectionMode	selectionMode				= ITarget.SelectionMode.REPLACE;

	protected void updateClickCount()
	{
		if (td.getOptions().isFirstClick())
			clickCount = 0;
		else
			clickCount++;
	}

	/**
	 * Returns true only for a first click (clickCount 0) that was not dragged; a drag or any later
	 * click counts as a real selection.
	 */
	protected boolean shouldIgnoreSelection()
	{
		if (clickCount == 0 && hasBeenDragged != true)
			return true;

		return false;
	}

	protected void attachUi()
	{
		// Detaching first means that calling this twice does not add the same node to a viewport
		// twice.
		detachUi();

		uiRoot = td.getUIRoot();

		// disable the ui node while adding it to the ui root so the ui node is
		// not rendered (and initiated) if we attach another viewport.
		ui.enableRendering(false);
		uiRoot.addViewportNode(ui);

		// The context is tied after the node is added; C3DContextTied.render draws only when the
		// context it is given is this one.
		ui.setContext(c3dctx);
	}

	protected void detachUi()
	{
		// Does nothing when nothing is attached, so resetUi can call this unconditionally.
		if (uiRoot == null)
			return;

		// attach/detach context strictly coupled
		ui.setContext(null);
		uiRoot.removeViewportNode(ui);

		// keep rendering disabled until a new UI is attached
		ui.enableRendering(false);

		uiRoot = null;
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		// Runs after the superclass deactivation, so the tool is already inactive when its node is
		// detached and disposed.
		resetUi();
	}

	@Override
	public void activate()
	{
		super.activate();

		// The subclass builds its UI only after the superclass has activated, so the dispatcher
		// and context are available when setupUi runs.
		setupUi();
	}

	protected abstract void setupUi();

	/**
	 * Safe to call when no UI exists; otherwise it detaches, disposes the node and its children,
	 * and clears the field, so setupUi must create a new node before attachUi can be used again.
	 */
	protected void resetUi()
	{
		if (ui == null)
			return;

		detachUi();

		ui.disposeThisAndAllChildren();
		ui = null;
	}

	@Override
	public List<IToolOptionRow> getToolOptions()
	{
		// The list is new on each call, but the rows are the shared static instances, so state
		// such as the hide toggle is common to all selection tools.
		List<IToolOptionRow> options = new ArrayList<>();
		options.add(selectionSubtoolbar);
		options.add(getSeparatorToolOption());
		options.add(selectionModeRow);
		options.add(hideSelectionRow);
		options.add(selectionSetsRow);
		return options;
	}

	private static void refreshCommand()
	{
		// Skips the refresh when no command service is available; with a null filter,
		// refreshElements updates every element of the mode command.
		ICommandService cmdService = WorkbenchUtilities.getService(null, ICommandService.class);
		if (cmdService != null)
		{
			cmdService.refreshElements(SEL_MODE_COMMAND_ID, null);
		}
	}

	/**
	 * Example: if the options report REPLACE and the user-set tool is a selection tool, a
	 * dispatcher mode other than REPLACE is returned unchanged; if the dispatcher also reports
	 * REPLACE, the static selectionMode chosen on the mode toolbar is returned. In every other
	 * case the superclass decides.
	 */
	@Override
	public ITarget.SelectionMode getSelectionMode()
	{
		// If the dispatcher reports REPLACE while a selection tool is the user
		// set tool, reflect the mode that the selection tool switches to.
		if (td.getOptions().getSelectionMode() == ITarget.SelectionMode.REPLACE)
		{
			final var userSetTool = td.getUserSetTool();
			if (userSetTool instanceof CESelectionTool)
			{
				// return the sel tool's last selMode
				final ITarget.SelectionMode selMode = td.getSelectionMode();

				return selMode != ITarget.SelectionMode.REPLACE ? selMode : selectionMode;
			}
		}

		return super.getSelectionMode();
	}

	@Override
	public void attachToolDispatcher(ITargetToolDispatcher td)
	{
		super.attachToolDispatcher(td);

		// Refreshing here makes the mode toolbar's check marks match the mode reported through the
		// newly attached dispatcher.
		refreshCommand();
	}

	@Override
	protected void performClickAction(UIRectangle rect)
	{
		// The pick point is the rectangle's centre, position plus half the size; for example, a
		// rectangle at (10, 20) with size (4, 6) gives (12, 23).
		final UIVector pos = rect.getPos().add(rect.getSize().mul(0.5f));

		final float[][] frustumMatrix = c3dctx.getPickFrustum(rect);
		final float[] mat = c3dctx.getPickMatrix(rect);
		final IntersectionInfo selInfo = clickSelection(c3dctx, getATD(), pos, IC3DIntersectableObject.IntersectionModeRay.OBJECT, frustumMatrix, mat);

		// A single click always updates the selection; during a double click the selection is
		// updated only on the click where clickCount is 1.
		if (!td.getOptions().isDoubleClick() || clickCount == 1)
		{
			if (selInfo.object != null)
			{
				getATD().setModelSelection(Collections.singleton(selInfo.object), getSelectionMode());
			}
			else
			{
				// A miss passes an empty set instead of skipping the call, so clicking on empty
				// space still applies the selection mode to nothing.
				getATD().setModelSelection(Collections.emptySet(), getSelectionMode());
			}
		}
		if (td.getOptions().isDoubleClick())
		{
			// get pos on terrain
			c3dctx.calculateTerrainIntersection(pos, false, false, selInfo);
			td.runDoubleClickAction(selInfo.pos, selInfo.object);
		}
	}

	/**
	 * Never returns null: when nothing is hit, it returns an empty IntersectionInfo. The objects
	 * already selected, together with the parents of selected components, are passed as objects
	 * that may be picked even when occluded, so a click can reach them behind other geometry.
	 */
	protected IntersectionInfo clickSelection(C3DContext ctx, AdvancedToolDispatcher<?> td, UIVector pos, IC3DIntersectableObject.IntersectionModeRay iModeRay,
		float[][] frustumMatrix, float[] mat)
	{
		final ISelection selection = td.getSelectionProvider().getSelection();

		final Set<Object> orthogonalPickableObjs = SelectionUtilities.elements(selection);

		// If components are selected, also add their parents in the pickable set for this selection-operation.
		addParentsOfSelectedComponents(orthogonalPickableObjs);

		Vector3Df rayPos = new Vector3Df();
		Vector3Df rayDir = new Vector3Df();
		ctx.getViewRay(pos, rayPos, rayDir);

		// The cast requires the dispatcher's model to implement IC3DObjectSetProvider; any other
		// model type throws ClassCastException here.
		final var c3dobjSet = ((IC3DObjectSetProvider) td.getModel()).getC3DObjectSet();

		final SortedFloatMultiMap<IntersectionInfo> iMap = c3dobjSet.getRayIntersectionMap(
			ctx, frustumMatrix, mat, // model view 3D
			iModeRay, rayPos, rayDir, // rendered meshes
			new IC3DIntersectionFilter.DefaultIntersectionFilter(ctx.getVisibleObjects()), // object
																	// filter
			true, // perform early termination
			orthogonalPickableObjs // objects that can be selected if they are
									// occluded when computing the intersection
		);

		// now do ctx.get.*IntersectionMap() to include overlay and onscreen
		// objects and select intersection if required ...
		ctx.getRayIntersectionMap(frustumMatrix, mat, iModeRay, rayPos, rayDir, null, iMap);

		// if parent object is present in current selection, return it
		// instead
		// of returning the selectable component Object
		final IntersectionInfo iInfo = selectIntersection(getParentObjectsInMultiselections(td, iMap, orthogonalPickableObjs));
		// A hit without a normal gets the Y axis, so callers can read normal without a null check.
		if (iInfo != null && iInfo.normal == null)
			iInfo.normal = new Vector3Df(Vector3Df.Y);

		return iInfo != null ? iInfo : new IntersectionInfo();
	}

	/**
	 * Parents are collected in a separate set and added afterwards, because adding to the set
	 * while iterating it would break the iteration.
	 */
	private static void addParentsOfSelectedComponents(Set<Object> orthogonalPickableObjs)
	{
		final Set<Object> filteredOrthogonalPickableObjs = new HashSet<>();
		for (Object object : orthogonalPickableObjs)
		{
			if (object instanceof IC3DComponentObject)
			{
				final IC3DComponentObject componentObj = (IC3DComponentObject) object;
				filteredOrthogonalPickableObjs.add(componentObj.getSuperObject());
			}
		}

		orthogonalPickableObjs.addAll(filteredOrthogonalPickableObjs);
	}

	/**
	 * Applies only in REPLACE mode with a multi-object selection. Each component hit whose
	 * component is not itself pickable is replaced by its super object, keeping the same key,
	 * distance, position and normal. Example: with two objects selected, a click on an unselected
	 * face component of one of them yields that object, so the whole object is picked rather than
	 * the face.
	 */
	private SortedFloatMultiMap<IntersectionInfo> getParentObjectsInMultiselections(
		AdvancedToolDispatcher<?> td, final SortedFloatMultiMap<IntersectionInfo> iMap,
		Set<Object> orthogonalPickableObjs)
	{
		if (getSelectionMode() != ITarget.SelectionMode.REPLACE)
			return iMap;

		if (SelectionUtilities.isMultiselection(td.getSelectionProvider().getSelection()))
		{
			// If the selection contains multiple objects, replace component objects
			// that are not pickable themselves by their parent objects
			final SortedFloatMultiMap<IntersectionInfo> newIMap = new SortedFloatMultiMap<>();
			iMap.entrySet().stream().forEach(entry -> {

				if (entry.value.object instanceof IC3DComponentObject)
				{
					if (!orthogonalPickableObjs.contains(entry.value.object))
					{
						final IntersectionInfo newIntersectionInfo = new IntersectionInfo(
							((IC3DComponentObject) entry.value.object).getSuperObject(), entry.value.distance,
							entry.value.pos, entry.value.normal);

						newIMap.put(entry.key, newIntersectionInfo);
						return;
					}
				}
				newIMap.put(entry.key, entry.value);
			});
			return newIMap;
		}
		return iMap;
	}

	/**
	 * Scans every entry from the first key at or above 0, in the order the map returns them. An
	 * indexed object wins if its index is lower than any index seen so far. A component object
	 * replaces whatever was chosen, but a later indexed object can still take over if its index is
	 * below the lowest seen. A plain object is taken only while nothing has been chosen. Example:
	 * plain A, then index 5, then index 3 gives A, then 5, then 3.
	 */
	private static IntersectionInfo selectIntersection(SortedFloatMultiMap<IntersectionInfo> iMap)
	{
		IntersectionInfo selectedIntersection = null;
		int selectedIndex = Integer.MAX_VALUE;
		for (IntersectionInfo actIntersection : iMap.getAll(iMap.getEqualOrNextKey(0), IntersectionInfo.class))
		{
			final IC3DIntersectableObject object = actIntersection.object;
			if (object instanceof IC3DIndexProvider)
			{
				IC3DIndexProvider indexedObj = (IC3DIndexProvider) object;
				final int actIndex = indexedObj.getIndex();
				if (actIndex < selectedIndex)
				{
					selectedIntersection = actIntersection;
					selectedIndex = actIndex;
				}
			}
			else if (object instanceof IC3DComponentObject)
			{
				selectedIntersection = actIntersection;
			}
			else if (selectedIntersection == null)
			{
				// if no index is present select first intersection
				selectedIntersection = actIntersection;
			}
		}
		return selectedIntersection;
	}

	private static class SelectionSubToolbarRow extends ToolOptionRow
	{
		@Override
		public IToolOptionRow.Type getType()
		{
			return IToolOptionRow.Type.TOOLBAR;
		}

		@Override
		public String getToolbarId()
		{
			return SELECTION_SUB_TOOLBAR_ID;
		}
	}

	/**
	 * Combo listing the active model's selection sets plus an edit entry; it follows the active
	 * model and asks the dispatcher to rebuild the options whenever the selection or the sets
	 * change.
	 */
	private static class SelectionSetRow extends ToolOptionRow
			implements ISelectionChangedListener, ICEActiveCEModelChangeListener, CEObjectSets.ICEObjectSetsChangedListener
	{
		private final String				CHOOSE_				= I18N.CHOOSE_.value();
		private final String				SAVE_SELECTION		= I18N.SAVE_SELECTION.value();
		private final String				EDIT_SELECTION_SETS	= I18N.EDIT_SELECTION_SETS.value();

		/**
		 * Tracks the active model and is null while no model is open; every lookup in this row
		 * goes through it.
		 */
		CEModel cemodel;

		/**
		 * The save action builds a new selection set from the current selection of the tracked
		 * model.
		 */
		private final SelectionListener	saveSelectionSetListener	= new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				NewSelectionSetCommand.execute(cemodel);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		};

		public SelectionSetRow()
		{
			super(I18N.SELECTION_SETS.value(), SELECTION_SETS_TOOL_OPTION_ID, null);

			CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
			// Passing null as the old model makes the constructor run the same registration as a
			// model switch, without trying to remove listeners that were never added.
			activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
		}

		@Override
		public IToolOptionRow.Type getType()
		{
			return IToolOptionRow.Type.COMBO;
		}

		/**
		 * Asks for the options to be refreshed only when the user-set tool is a selection tool,
		 * because only then is this row visible.
		 */
		private void reset()
		{
			final ToolDispatcher td = ToolDispatcher.getToolDispatcher();
			if (td != null)
			{
				final var userSetTool = td.getUserSetTool();
				if (userSetTool instanceof CESelectionTool)
					td.fireToolOptionsChanged(userSetTool);
			}
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			reset();
		}

		@Override
		public void activeModelChanged(CEModel oldModel, CEModel newModel)
		{
			// The field is updated before the listeners are moved, so callbacks arriving from the
			// new model already see it.
			cemodel = newModel;

			if (oldModel != null)
			{
				oldModel.getSelectionProvider().removeSelectionChangedListener(this);

				final CEObjectSets objSets = oldModel.getSelectionSets();
				if (objSets != null)
					objSets.removeObjectSetsChangedListener(this);
			}
			if (newModel != null)
			{
				newModel.getSelectionProvider().addSelectionChangedListener(this);

				final CEObjectSets objSets = newModel.getSelectionSets();
				// Precondition: a new model always has selection sets; only the old model is
				// null-checked.
				assert objSets != null;
				objSets.addObjectSetsChangedListener(this);
			}
		}

		/**
		 * Example: with sets named A and B, the values are A, B, the separator and the edit entry;
		 * with no sets there is no separator, and with no model the list is empty.
		 */
		@Override
		public Collection<Object> getValues()
		{
			final List<Object> values = new ArrayList<>();
			if (cemodel != null)
			{
				final CEObjectSets objSets = cemodel.getSelectionSets();

				for (String name : objSets.getNames())
					values.add(name);
				if (objSets.size() > 0)
					values.add(CBCombo.SEPARATOR);
				values.add(EDIT_SELECTION_SETS);
			}
			return values;
		}

		/**
		 * Returns the name of the first CESelectionSet whose objects equal the current selection,
		 * or null if none matches, in which case the default "choose" text applies.
		 */
		@Override
		public Object getValue()
		{
			if (cemodel != null)
			{
				final Set<?> objSelection = cemodel.getSelectionProvider().getSelectedObjectsSet();

				for (CEObjectSet objSet : cemodel.getSelectionSets().getObjectSets())
				{
					if (!(objSet instanceof CESelectionSet))
						continue;

					if (((CESelectionSet) objSet).equalsObjects(objSelection))
						return objSet.getName();
				}
			}
			return null;
		}

		@Override
		protected void setValueImpl(Object value)
		{
			if (value != null)
				setStringValueImpl(value.toString());
		}

		@Override
		protected void setStringValueImpl(String value)
		{
			execute(value);
		}

		/**
		 * The edit entry opens the set dialog; any other value is looked up as a set name. Unknown
		 * names, such as the default text, return before reset and change nothing. Both branches
		 * require cemodel to be non-null.
		 */
		private void execute(String value)
		{
			if (EDIT_SELECTION_SETS.equals(value))
			{
				final CEObjectSetDialog dialog = new CEObjectSetDialog(WorkbenchUtilities.getActiveShell(true), cemodel.getSelectionSets());
				dialog.open();
			}
			else
			{
				final CEObjectSet selectionSet = cemodel.getSelectionSets().getObjectSet(value);
				if (selectionSet == null)
					return;

				ObjectSetContribution.applySelectionSet(cemodel, selectionSet);
			}
			reset();
		}

		@Override
		public void objectSetsChanged(CEModel cemodel)
		{
			reset();
		}

		@Override
		public Object getExtraAction()
		{
			return saveSelectionSetListener;
		}

		@Override
		public String getExtraActionComment()
		{
			return SAVE_SELECTION;
		}

		/**
		 * Saving is offered only when a model exists, its selection is not empty and that
		 * selection does not already match a saved set, so an identical set cannot be saved twice
		 * from here.
		 */
		@Override
		public boolean isExtraActionEnabled()
		{
			if (cemodel == null || cemodel.getSelectionProvider().getSelection().isEmpty())
				return false;

			if (getValue() != null)
				return false;

			return true;
		}

		@Override
		public Object getDefaultValue()
		{
			return CHOOSE_;
		}
	}



	/**
	 * Toolbar of selection modes; a value set on this row must be a SelectionMode and is passed on
	 * to the command's static setter.
	 */
	private static class SelectionModeRow extends ToolOptionRow
	{
		private static final String TOOL_SEL_MODE_SUB_TOOLBAR_ID = "toolbar:com.talmetra.ceui.tools.selectionMode";

		public SelectionModeRow()
		{
			super(I18N.SELECTION_MODE.value(), SELECTION_MODES_TOOL_OPTION_ID, null);
		}

		@Override
		public IToolOptionRow.Type getType()
		{
			return IToolOptionRow.Type.TOOLBAR;
		}

		@Override
		public String getToolbarId()
		{
			return TOOL_SEL_MODE_SUB_TOOLBAR_ID;
		}

		@Override
		protected void setValueImpl(Object value)
		{
			assert value instanceof ITarget.SelectionMode;
			SetSelectionToolModeCommand.setSelectionMode((ITarget.SelectionMode) value);
		}
	}

	/**
	 * Toggle that hides the selection highlight in every 3D view. While the highlight is hidden,
	 * any real change of the selection or of the selected local-edit leaves switches the toggle
	 * back off.
	 */
	private static class HideSelectionRow extends ToolOptionRow implements ISelectionChangedListener, CESelectionProvider.ILocalEditsChangedListener, ICEActiveCEModelChangeListener
	{
		private boolean hideSelection = false;
		/**
		 * Updated on every selection event, even while the highlight is shown, so that the first
		 * comparison after hiding uses the latest selection.
		 */
		private ISelection oldSelection;

		public HideSelectionRow()
		{
			super(org.corebounce.lib3d2.I18N.DISABLE_HIGHLIGHT.value(), null, SELECTION_HIGHLIGHT_TOGGLE_TOOL_OPTION_ID);

			CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
			activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
		}

		@Override
		public IToolOptionRow.Type getType()
		{
			return IToolOptionRow.Type.TOGGLE;
		}

		@Override
		public boolean getToggleValue()
		{
			return hideSelection;
		}

		@Override
		protected void setToggleValueImpl(boolean value)
		{
			hideSelection = value;

			updateViews();
		}

		/**
		 * Each view that provides an onscreen gets its highlight visibility set to the inverse of
		 * the toggle, unless that visibility is locked, and is asked to redraw.
		 */
		protected void updateViews() {
			//in case highlighting should be enabled again make sure that they update their info for selection immediately
			IViewPart[] views = WorkbenchUtilities.getViews(IViewPart.class, false);
			for (IViewPart view : views) {
				if (view instanceof IC3DOnscreenProvider) {
					final C3DOnscreen onscreen = ((IC3DOnscreenProvider) view).getOnscreen();
					onscreen.getC3DContext().setSelectionVisibilityIfNotLocked(!hideSelection);
					onscreen.requestRedraw();
				}
			}
		}

		/**
		 * Turns the toggle off, which shows the highlight again through updateViews, and then
		 * refreshes the options so the toolbar button shows it as unchecked.
		 */
		private void reset()
		{
			setToggleValueImpl(false);

			final ToolDispatcher td = ToolDispatcher.getToolDispatcher();
			if (td != null)
			{
				final var userSetTool = td.getUserSetTool();
				if (userSetTool instanceof CESelectionTool)
					td.fireToolOptionsChanged(userSetTool);
			}
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			final ISelection newSelection = event.getSelection();
			// The selection events reset the toggle only while the highlight is hidden and only
			// when the new selection differs from the previous one.
			if (hideSelection)
				if (!equals(newSelection, oldSelection))
					reset();

			oldSelection = newSelection;
		}

		/**
		 * Two LeadStructuredSelections are equal when they have the same size, an equal lead
		 * element and equal elements at every position; any other pair of selections falls back to
		 * ISelection.equals.
		 */
		private boolean equals(ISelection newSelection, ISelection oldSelection)
		{
			if(oldSelection instanceof LeadStructuredSelection && newSelection instanceof LeadStructuredSelection)
			{
				final LeadStructuredSelection oldSelectedItems = (LeadStructuredSelection)newSelection;
				final LeadStructuredSelection newSelectedItems = (LeadStructuredSelection)oldSelection;

				if(oldSelectedItems.size() != newSelectedItems.size())
					return false;

				if(!equals(oldSelectedItems.getLeadElement(), newSelectedItems.getLeadElement()))
					return false;

				final Object[] oldSelectedItemsArray = oldSelectedItems.toArray();
				final Object[] newSelectedItemsArray = newSelectedItems.toArray();

				for(int i=0 ; i<oldSelectedItemsArray.length; i++)
				{
					if(!equals(oldSelectedItemsArray[i], newSelectedItemsArray[i]))
							return false;
				}

				return true;
			}

			return newSelection.equals(oldSelection);
		}

		/**
		 * Uses Objects.equals first; two shape tree nodes then also count as equal if their trees
		 * share the identical derivation context and compareTo returns 0. Nodes from different
		 * contexts are never equal.
		 */
		private boolean equals(Object o1, Object o2)
		{
			if(Objects.equals(o1, o2))
				return true;
			// shape tree nodes of the same derivation context are equal if they compare equal
			if(o1 instanceof ImmutableShapeTree.ImmutableShapeTreeNode && o2 instanceof ImmutableShapeTree.ImmutableShapeTreeNode)
			{
				final ImmutableShapeTree.ImmutableShapeTreeNode n1 = (ImmutableShapeTree.ImmutableShapeTreeNode)o1;
				final ImmutableShapeTree.ImmutableShapeTreeNode n2 = (ImmutableShapeTree.ImmutableShapeTreeNode)o2;

				if(n1.getShapeTree().getDerivationContext() != n2.getShapeTree().getDerivationContext())
					return false;
				return n1.compareTo(n2) == 0;
			}
			return false;
		}

		@Override
		public void localEditsChanged(ILocalEdits oldEdits, ILocalEdits newEdits)
		{
			if (hideSelection)
			{
				// A null edit set counts as having no selected leaves, so going from null to an
				// edit set with no selected leaves is not a change.
				Collection<?> oldLeafes = (oldEdits != null) ? oldEdits.getSelectedLeafes() : Collections.emptySet();
				Collection<?> newLeafes = (newEdits != null) ? newEdits.getSelectedLeafes() : Collections.emptySet();
				if (!oldLeafes.equals(newLeafes))
						reset();
			}
		}

		/**
		 * Moves both the selection listener and the local-edits listener from the old model to the
		 * new one; a null model on either side is skipped.
		 */
		@Override
		public void activeModelChanged(CEModel oldCEModel, CEModel newCEModel)
		{
			if (oldCEModel != null)
			{
				oldCEModel.getSelectionProvider().removeSelectionChangedListener(this);
				oldCEModel.getSelectionProvider().removeLocalEditsChangedListener(this);
			}
			if (newCEModel != null)
			{
				newCEModel.getSelectionProvider().addSelectionChangedListener(this);
				newCEModel.getSelectionProvider().addLocalEditsChangedListener(this);
			}
		}
	}

	/**
	 * Command handler for the mode toolbar: execute parses the command parameter as a
	 * SelectionMode name and hands it to the mode row, while updateElement checks the toolbar item
	 * that matches the current mode.
	 */
	public final static class SetSelectionToolModeCommand extends AbstractHandler implements IElementUpdater
	{
		public static final String ID_PARAM = "com.talmetra.ceui.commands.setSelectionToolModeParameter";
		

		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException
		{
			String mode = event.getParameter(ID_PARAM);
			// Enum.valueOf throws IllegalArgumentException when the parameter is not a
			// SelectionMode name, and NullPointerException when the parameter is missing.
			selectionModeRow.setValue(ITarget.SelectionMode.valueOf(mode));
			return null;
		}

		/**
		 * Stores the shared mode, asks the dispatcher to refresh the current tool's options, and
		 * refreshes the command so that every mode button updates its check mark.
		 */
		public static void setSelectionMode(ITarget.SelectionMode mode)
		{
			selectionMode = mode;

			ToolDispatcher td = ToolDispatcher.getToolDispatcher();
			if (td != null)
				td.fireToolOptionsChanged(td.getUserSetTool());

			refreshCommand();
		}

		@Override
		public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters)
		{
			final ToolDispatcher td = ToolDispatcher.getToolDispatcher();

			final String mode = (String)parameters.get(ID_PARAM);

			// An item is checked only when its parameter equals the name of the selection tool's
			// current mode; without a dispatcher, every item is unchecked.
			if (td != null && mode != null && mode.equals(td.getSelectionTool().getSelectionMode().toString()))
				element.setChecked(true);
			else
				element.setChecked(false);

			final String tooltip = I18N.valueOf(mode).value();
			// The shortcut is appended in parentheses only if one exists; for example, a shortcut
			// X gives the tooltip "name (X)", and no shortcut leaves just the name.
			StringBuilder keyStroke = new StringBuilder(ShortcutUtilities.getSelectionModeShortcut(ITarget.SelectionMode.valueOf(mode)));
			if (keyStroke.length() > 0)
			{
				keyStroke.insert(0, " (");
				keyStroke.append(")");
			}

			element.setTooltip(tooltip + keyStroke.toString());
		}
	}

	/**
	 * Viewport node that draws its children only in the single context set through setContext;
	 * while that context is null, it skips every non-null context.
	 */
	protected static final class C3DContextTied extends C3DINode
	{
		private C3DContext activeCtx;

		public C3DContextTied(String name)
		{
			super(name);
		}

		public void setContext(C3DContext ctx)
		{
			activeCtx = ctx;
		}

		@Override
		protected void render(GL4 gl, C3DContext ctx, MatricesStack matrixStack, IRenderer.IImmutableState rs)
		{
			// only render in the context this node is tied to
			if (activeCtx != ctx)
				return;

			super.render(gl, ctx, matrixStack, rs);
		}
	}
}
