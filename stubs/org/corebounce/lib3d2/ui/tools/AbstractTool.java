// Stand-in for the host's 3D tool framework (base of a tool), written from the plug-in's calls. Id and name come from
// the tool's extension element; a tool is attached to the dispatcher that activates it.
package org.corebounce.lib3d2.ui.tools;

import java.util.Collections;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

public abstract class AbstractTool<T> implements ITool, IExecutableExtension {
	/** Draws the laser (alignment) lines of a viewport. */
	public interface LaserLineUnit {
		void setLaserLine1(C3DContext context, Vector3Df axis, float value);
	}

	private static final IToolOptionRow SEPARATOR = new ToolOptionRow() {
		@Override
		public Type getType() {
			return Type.SEPARATOR;
		}
	};

	protected AbstractToolDispatcher<T> td;
	protected C3DContext c3dctx;

	private String id = getClass().getName();
	private String name = getClass().getSimpleName();
	private boolean persistentByDefault;
	private PersistenceState persistence = PersistenceState.UNKNOWN;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		if (config.getAttribute("id") != null) id = config.getAttribute("id");
		if (config.getAttribute("name") != null) name = config.getAttribute("name");
		persistentByDefault = Boolean.parseBoolean(config.getAttribute("persistent"));
	}

	@Override public String getId() { return id; }
	@Override public String getName() { return name; }

	@Override
	public boolean isPersistent() {
		if (persistence == PersistenceState.UNKNOWN) return isPersistentByDefault();
		return persistence == PersistenceState.PERSISTENT;
	}

	/** Whether the tool stays active beside others unless set otherwise (the extension's "persistent"). */
	protected boolean isPersistentByDefault() {
		return persistentByDefault;
	}

	@Override
	public void setPersistence(PersistenceState state) {
		persistence = state;
	}

	@Override public boolean allowPersistent(ITool tool) { return true; }

	@Override
	public boolean hasToolOptions() {
		List<IToolOptionRow> options = getToolOptions();
		return options != null && !options.isEmpty();
	}

	@Override
	public List<IToolOptionRow> getToolOptions() {
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attachToolDispatcher(ITargetToolDispatcher d) {
		if (td != null) td.attachedTools.remove(this);
		td = (AbstractToolDispatcher<T>) d;
		if (td != null) td.attachedTools.add(this);
		c3dctx = td == null ? null : td.getC3DContext();
	}

	/** Called by the dispatcher when events come from another viewport. */
	void setContext(C3DContext context) {
		c3dctx = context;
	}

	@Override public void activate() {}
	@Override public void deactivate() {}
	@Override public void refresh() {}

	/** Refreshes; notify: the selection or reference system may have changed. */
	public void refresh(boolean notify) {
		refresh();
	}
	@Override public boolean hasReferenceSystem() { return false; }
	@Override public void enter(UIVector v) {}
	@Override public void exit() {}
	@Override public boolean move(UIVector v) { return false; }
	@Override public boolean begin(UIVector v) { return false; }
	@Override public void drag(UIVector v) {}
	@Override public void end(UIVector v) {}
	@Override public void cancel() {}
	@Override public void accept() {}

	public void fireToolOptionsChanged() {
		if (td != null) td.fireToolOptionsChanged(this);
	}

	/** Whether the tool works in a viewport (a dispatcher with a 3D context). */
	protected boolean attachedToValidView() {
		return td != null && c3dctx != null;
	}

	/** The laser-line unit of the viewport; none in the stand-in renderer. */
	protected LaserLineUnit getLaserLineUnit() {
		return null;
	}

	protected void redrawScene(AbstractToolDispatcher<?> dispatcher) {
		if (dispatcher != null && dispatcher.getC3DContext() != null) dispatcher.getC3DContext().legacyRedrawCall();
	}

	protected static IToolOptionRow getSeparatorToolOption() {
		return SEPARATOR;
	}

	@Override
	public String toString() {
		return getId();
	}
}
