// Stand-in for the host renderer's scene, written from the plug-in's calls: a render core whose units are
// created by createUnits (first the scene-graph unit), owned by something that gives it its origin.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.buffers.IC3DBufferObjectProvider;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.lib3d2.units.C3DRenderCore;

public class C3DScene extends C3DRenderCore {
	/** The unit holding the scene's own scene-graph nodes. */
	public static class SceneGraphUnit {
		private final List<Object> nodes = new CopyOnWriteArrayList<>();

		public void add(Object node) { if (!nodes.contains(node)) nodes.add(node); }
		public void remove(Object node) { nodes.remove(node); }
		public List<Object> getNodes() { return Collections.unmodifiableList(nodes); }
	}

	/** Static objects share rarely rebuilt buffers; dynamic ones (being edited) are rebuilt often. */
	public enum BufferUpdateType {
		STATIC, DYNAMIC
	}

	/** The buffer of one update type: the objects it was last built from and those it hides. */
	public static class Buffer {
		private final Set<IC3DBufferObject> objects = new LinkedHashSet<>();
		private final Set<IC3DBufferObject> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
		private int rebuilds;
		private int updates;

		public void showObject(IC3DBufferObject object) { hidden.remove(object); }
		public void hideObject(IC3DBufferObject object) { hidden.add(object); }
	}

	protected final Buffer[] buffers = { new Buffer(), new Buffer() };
	/** Objects asked to move to another buffer type, applied by the next commit. */
	protected final Map<IC3DBufferObject, BufferUpdateType> bufferObjToMove = new IdentityHashMap<>();
	/** The objects not in the static buffer, with their type. */
	protected final Map<IC3DBufferObject, BufferUpdateType> bufferObjToType = new IdentityHashMap<>();
	protected boolean hasDynamicStreets;
	private IC3DBufferObjectProvider bufferObjectProvider;

	private final Object owner;
	private SceneGraphUnit sceneGraphUnit;

	public C3DScene(Object owner, C3DContext.Flag... flags) {
		super(flags);
		this.owner = owner;
	}

	public C3DRenderCore createUnits() {
		sceneGraphUnit = new SceneGraphUnit();
		insert(sceneGraphUnit);
		return this;
	}

	public void setBufferObjectProvider(IC3DBufferObjectProvider provider) {
		this.bufferObjectProvider = provider;
	}

	public BufferUpdateType getBufferUpdateType(IC3DBufferObject object) {
		return bufferObjToType.getOrDefault(object, BufferUpdateType.STATIC);
	}

	public boolean hasDynamicBufferObjects() {
		return !bufferObjToType.isEmpty();
	}

	/** Asks to draw the object from the dynamic buffer (while it is edited) from the next commit on. */
	public void moveBufferObjectToDynamic(IC3DBufferObject object) {
		bufferObjToMove.put(object, BufferUpdateType.DYNAMIC);
	}

	/** Asks to draw every dynamic object from the static buffer again. */
	public void moveAllDynamicBufferObjectsToStatic() {
		for (IC3DBufferObject object : bufferObjToType.keySet())
			bufferObjToMove.put(object, BufferUpdateType.STATIC);
	}

	/** Rebuilds the buffer of the type from the provider's objects of that type. */
	public void refreshBuffers(BufferUpdateType type, Set<IC3DBufferObject> changed) {
		Buffer buffer = buffers[type.ordinal()];
		buffer.objects.clear();
		if (bufferObjectProvider != null) {
			List<IC3DBufferObject> all = new ArrayList<>();
			bufferObjectProvider.getBufferObjects(all);
			for (IC3DBufferObject o : all)
				if (type == BufferUpdateType.STATIC || getBufferUpdateType(o) == type)
					buffer.objects.add(o);
		}
		buffer.rebuilds++;
	}

	/** Updates the changed objects in the buffer of the type. */
	public void updateBuffers(BufferUpdateType type, Set<IC3DBufferObject> changed) {
		Buffer buffer = buffers[type.ordinal()];
		buffer.objects.addAll(changed);
		buffer.updates++;
	}

	public void refreshAllBuffers() {
		for (BufferUpdateType type : BufferUpdateType.values())
			refreshBuffers(type, Collections.emptySet());
		redrawViews();
	}

	public SceneGraphUnit getSceneGraphUnit() {
		return sceneGraphUnit;
	}

	public Object getOwner() {
		return owner;
	}

	/** The origin of the owner's render coordinates, or null when the owner has none. */
	public C3DOrigin getOrigin() {
		return owner instanceof IC3DOriginProvider ? ((IC3DOriginProvider) owner).getOrigin() : null;
	}
}
