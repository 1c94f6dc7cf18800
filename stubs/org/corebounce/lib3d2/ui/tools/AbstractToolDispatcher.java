// Stand-in for the host's 3D tool framework (the dispatcher that hands a viewport's pointer events to its tools),
// written from the plug-in's calls. Tools are kept with priorities: moves and presses go to the tools from the highest
// priority down until one takes them; the tool that took a press gets its drags and its release.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.snapper.RotateSnapper;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.ui3d.UI3DRoot;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.IToolsTestOptionRecorder;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Cursor;

public abstract class AbstractToolDispatcher<T> implements ITargetToolDispatcher, ISelectionChangedListener, IOperationHistoryListener {
	/** The size of the rectangle picked around a click, and its half. */
	public static final UIVector PICKING_RECT_SIZE = new UIVector(10, 10);
	public static final UIVector PICKING_RECT_SIZE2 = new UIVector(5, 5);

	/** Priority of the tool the user sets; persistent tools come below it. */
	public static final int USER_TOOL_PRIORITY = 10;
	public static final int PERSISTENT_TOOL_PRIORITY = 0;

	public static final class ToolEntry {
		private final ITool tool;
		private final int priority;

		ToolEntry(ITool tool, int priority) {
			this.tool = tool;
			this.priority = priority;
		}

		public ITool getTool() { return tool; }
		public int getPriority() { return priority; }
	}

	/** The active tools, highest priority first. */
	protected final List<ToolEntry> currentTools = new ArrayList<>();
	/** The tools attached to this dispatcher, in use or not (e.g. a tool's own sub-tool); they follow the viewport. */
	final java.util.Set<AbstractTool<?>> attachedTools = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	protected ITool userSetTool;
	protected boolean shieldUpdates;

	private final T model;
	private final List<IToolDispatcherListener> listeners = new CopyOnWriteArrayList<>();
	private ISelectionProvider selectionProvider;
	private C3DContext c3dContext;
	private UI3DRoot uiRoot;
	private ITarget.IToolOptions options = new ITarget.ToolOptions();
	private ITool grabbingTool;
	private ToolCursor toolCursor = ToolCursor.DEFAULT;
	private boolean snapCursor;
	private IToolsTestOptionRecorder testRecorder;
	private SelectionTool lastSelectionTool;
	private boolean settingTool;

	protected AbstractToolDispatcher(T model) {
		this.model = model;
		selectionProvider = initSelectionProviderAndListeners(model);
		if (selectionProvider != null) selectionProvider.addSelectionChangedListener(this);
		OperationHistoryFactory.getOperationHistory().addOperationHistoryListener(this);
	}

	/** Registers the dispatcher's listeners with the model; answers the selection provider. */
	protected ISelectionProvider initSelectionProviderAndListeners(T model) {
		return null;
	}

	public T getModel() {
		return model;
	}

	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	/** Makes root the 3D user interface (handles, gizmos) of the tools, shown in scene. */
	protected void initRenderUnit(Object scene, UI3DRoot root) {
		uiRoot = root;
	}

	/** What the scene shows of the tools' user interface. */
	public Object getRenderUnit() {
		return uiRoot == null ? null : uiRoot.getRenderNode();
	}

	public UI3DRoot getUIRoot() {
		return uiRoot;
	}

	public C3DContext getC3DContext() {
		return c3dContext;
	}

	/** The viewport the events come from. */
	public void setC3DContext(C3DContext context) {
		c3dContext = context;
		for (AbstractTool<?> t : new ArrayList<>(attachedTools))
			t.setContext(context);
	}

	public ITarget.IToolOptions getOptions() {
		return options;
	}

	public Snapper getSnapper() {
		return null;
	}

	public RotateSnapper getRotateSnapper() {
		return null;
	}

	public Optional<IToolsTestOptionRecorder> getToolsTestRecorder() {
		return Optional.ofNullable(testRecorder);
	}

	public void setToolsTestRecorder(IToolsTestOptionRecorder recorder) {
		testRecorder = recorder;
	}

	// ---- events

	@Override
	public void dispatch(ToolAction toolAction, UIVector v, ITarget.IToolOptions options) {
		if (options != null) this.options = options;
		List<ITool> tools = new ArrayList<>();
		for (ToolEntry e : currentTools) tools.add(e.getTool());
		switch (toolAction) {
		case Enter:
			for (ITool t : tools) t.enter(v);
			break;
		case Exit:
			for (ITool t : tools) t.exit();
			break;
		case Move:
			for (ITool t : tools) if (t.move(v)) break;
			break;
		case Begin:
			grabbingTool = null;
			for (ITool t : tools)
				if (t.begin(v)) {
					grabbingTool = t;
					break;
				}
			break;
		case Drag:
			if (grabbingTool != null) grabbingTool.drag(v);
			break;
		case End:
			if (grabbingTool != null) grabbingTool.end(v);
			if (this.options.isFinished()) grabbingTool = null;
			break;
		case Cancel:
			for (ITool t : tools) t.cancel();
			grabbingTool = null;
			break;
		case Accept:
			for (ITool t : tools) t.accept();
			grabbingTool = null;
			break;
		}
	}

	// ---- tools

	/** Makes tool the user's tool: the other tools are deactivated and removed; listeners hear of it once the tool is in. */
	public void setTool(ITool tool) {
		settingTool = true;
		try {
			for (ToolEntry e : new ArrayList<>(currentTools)) removeTool(e.getTool());
		} finally {
			settingTool = false;
		}
		userSetTool = tool;
		if (tool != null) addTool(tool, USER_TOOL_PRIORITY);
		else fireToolsChanged();
	}

	public ITool getUserSetTool() {
		return userSetTool;
	}

	/** Attaches and activates tool with priority (nothing when already in use). */
	public void addTool(ITool tool, int priority) {
		if (tool == null || isToolInUse(tool)) return;
		int i = 0;
		while (i < currentTools.size() && currentTools.get(i).getPriority() >= priority) i++;
		currentTools.add(i, new ToolEntry(tool, priority));
		if (tool instanceof SelectionTool) lastSelectionTool = (SelectionTool) tool;
		tool.attachToolDispatcher(this);
		tool.activate();
		fireToolsChanged();
	}

	public void removeTool(ITool tool) {
		for (ToolEntry e : new ArrayList<>(currentTools))
			if (e.getTool() == tool) {
				currentTools.remove(e);
				if (grabbingTool == tool) grabbingTool = null;
				tool.deactivate();
				fireToolsChanged();
			}
	}

	/** Adds (as a persistent tool) or removes the registered tool with the id. */
	public void addOrRemoveToolById(String id, boolean add) {
		ITool tool = ToolRegistry.getDefault().getTool(id);
		if (tool == null) return;
		if (add) addTool(tool, PERSISTENT_TOOL_PRIORITY);
		else removeTool(tool);
	}

	/** Asks for a tool the device suggests (e.g. navigation); the stand-in has none beyond the subclass's. */
	protected void addSuggestedTool(ITarget.SuggestedTool suggestedTool) {}

	public boolean isToolInUse(ITool tool) {
		for (ToolEntry e : currentTools) if (e.getTool() == tool) return true;
		return false;
	}

	/** The active tool with the id, or null. */
	public ITool getToolById(String id) {
		for (ToolEntry e : currentTools) if (e.getTool().getId().equals(id)) return e.getTool();
		return null;
	}

	public ITool getHighestPriorityTool() {
		return currentTools.isEmpty() ? null : currentTools.get(0).getTool();
	}

	public ITool[] getPrioritizedTools() {
		ITool[] tools = new ITool[currentTools.size()];
		for (int i = 0; i < tools.length; i++) tools[i] = currentTools.get(i).getTool();
		return tools;
	}

	/** The active selection tool, else the one active last, else the dispatcher's plain one. */
	public SelectionTool getSelectionTool() {
		for (ToolEntry e : currentTools) if (e.getTool() instanceof SelectionTool) return (SelectionTool) e.getTool();
		if (lastSelectionTool == null) {
			lastSelectionTool = new SelectionTool() {};
			lastSelectionTool.attachToolDispatcher(this);
		}
		return lastSelectionTool;
	}

	public boolean hasToolWithReferenceSystem() {
		for (ToolEntry e : currentTools) if (e.getTool().hasReferenceSystem()) return true;
		return false;
	}

	public void refreshAll() {
		refreshAll(true);
	}

	/** Refreshes every tool; notify tells transform tools that the selection or reference may have changed. */
	public void refreshAll(boolean notify) {
		for (ToolEntry e : new ArrayList<>(currentTools)) {
			if (e.getTool() instanceof AbstractTool) ((AbstractTool<?>) e.getTool()).refresh(notify);
			else e.getTool().refresh();
		}
	}

	// ---- listeners

	public void addListener(IToolDispatcherListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(IToolDispatcherListener listener) {
		listeners.remove(listener);
	}

	protected void fireToolsChanged() {
		if (settingTool) return;
		ITool[] tools = getPrioritizedTools();
		for (IToolDispatcherListener l : listeners) l.toolsChanged(tools);
	}

	public void fireToolOptionsChanged(ITool tool) {
		for (IToolDispatcherListener l : listeners) l.toolOptionsChanged(tool);
	}

	public void fireToolOptionChanged(ITool tool, IToolOptionRow row) {
		for (IToolDispatcherListener l : listeners) l.toolOptionChanged(tool, row);
	}

	// ---- selection

	public ITarget.SelectionMode getSelectionMode() {
		return options.getSelectionMode();
	}

	public ITarget.SpecialSelectionMode getSpecialSelectionMode() {
		return ITarget.SpecialSelectionMode.NONE;
	}

	public ToolCursor getSelectionCursor(ITarget.SelectionMode mode) {
		return ToolCursor.forSelectionMode(mode);
	}

	/** Rectangles dragged to the right pick what lies inside, dragged to the left what they touch. */
	public IC3DIntersectableObject.IntersectionMode getIntersectionMode(UIVector current, UIVector start) {
		return current.x() >= start.x() ? IC3DIntersectableObject.IntersectionMode.CONTAINS_OBJECT
				: IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT;
	}

	public void setModelSelection(Collection<?> objects, ITarget.SelectionMode mode) {
		new Selector(selectionProvider).setModelSelection(objects, mode);
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		if (!shieldUpdates) refreshAll(true);
	}

	public boolean showHoverSelection() {
		return true;
	}

	public void setHoverSelection(Object object) {
		if (c3dContext != null) c3dContext.setHoverObject(object);
	}

	/** A double click on the view (hit point and object); nothing by default. */
	public void runDoubleClickAction(Vector3Df projOnPlane, IC3DObject object) {}

	// ---- cursor

	public void setToolCursor(ToolCursor cursor) {
		toolCursor = cursor;
		setViewCursor(cursor.getCursor(snapCursor));
	}

	public ToolCursor getToolCursor() {
		return toolCursor;
	}

	public void setSnapCursor(boolean snapping) {
		snapCursor = snapping;
	}

	/** Shows cursor in the views of the dispatcher. */
	protected void setViewCursor(Cursor cursor) {}

	// ---- history

	@Override
	public void historyNotification(OperationHistoryEvent event) {
		OperationManager.OP op = event.getEventType() == OperationHistoryEvent.UNDONE ? OperationManager.OP.UNDO
				: event.getEventType() == OperationHistoryEvent.REDONE ? OperationManager.OP.REDO : null;
		if (op == null) return;
		for (ToolEntry e : new ArrayList<>(currentTools))
			if (e.getTool() instanceof AbstractTransformTool) ((AbstractTransformTool<?>) e.getTool()).notifyHistory(op, event.getOperation());
		refreshAll(false);
	}

	public void dispose() {
		for (ToolEntry e : new ArrayList<>(currentTools)) removeTool(e.getTool());
		if (selectionProvider != null) selectionProvider.removeSelectionChangedListener(this);
		OperationHistoryFactory.getOperationHistory().removeOperationHistoryListener(this);
		listeners.clear();
	}
}
