// Stand-in for the host renderer's render core, written from the plug-in's calls: the units it renders
// (scene graph, native renderer, gizmos, tool feedback) and the render hosts showing it.
package org.corebounce.lib3d2.units;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.threads.Exec;

public class C3DRenderCore {
	private final List<Object> units = new CopyOnWriteArrayList<>();
	private final List<IC3DRenderHost> hosts = new CopyOnWriteArrayList<>();
	private final C3DContext.Flag[] flags;
	private boolean disposed;

	public C3DRenderCore(C3DContext.Flag... flags) {
		this.flags = flags == null ? new C3DContext.Flag[0] : flags.clone();
	}

	public C3DContext.Flag[] getFlags() {
		return flags.clone();
	}

	public void insert(Object unit) {
		if (unit != null && !units.contains(unit))
			units.add(unit);
	}

	public void remove(Object unit) {
		units.remove(unit);
	}

	public List<Object> getUnits() {
		return Collections.unmodifiableList(units);
	}

	/** The first unit of the given type, or null. */
	public <T> T getRenderContentUnit(Class<T> type) {
		for (Object unit : units)
			if (type.isInstance(unit))
				return type.cast(unit);
		return null;
	}

	public void attach(IC3DRenderHost renderHost) {
		if (!hosts.contains(renderHost))
			hosts.add(renderHost);
	}

	public void detach(IC3DRenderHost renderHost) {
		hosts.remove(renderHost);
	}

	public List<IC3DRenderHost> getAttachedRenderHosts() {
		return new ArrayList<>(hosts);
	}

	public void redrawViews() {
		for (IC3DRenderHost host : hosts)
			host.doRedraw(Exec.ASYNC);
	}

	public void dispose() {
		for (IC3DRenderHost host : getAttachedRenderHosts())
			if (host.getC3DContext() != null && host.getC3DContext().getRenderCore() == this)
				host.getC3DContext().setRenderCore(null);
		hosts.clear();
		units.clear();
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}
}
