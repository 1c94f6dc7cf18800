/*
 * Keeps a 3D scene in step with a CEModel by batching model change notifications and applying them
 * in one pass. The constructor registers the scene with the model's change core and origin, and
 * dispose unregisters it. addChange only records work: layer managers to refresh, buffer objects
 * to update, objects added or deleted, viewshed objects whose bounds change, and flags for a full
 * refresh or redraw. commitChanges then refreshes layer managers and moves buffer objects between
 * static and dynamic buffers. It rebuilds or updates each buffer type and updates bounding boxes
 * and visibility on attached render hosts. Finally it clears all pending state and redraws.
 */
package com.talmetra.ceui;

import com.esri.prt.clients.ce.NativeRender;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICEBufferObjectLayer;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.cemodel.ICEViewshed;
import com.talmetra.ceui.commands.EditModelAlphaCommand;
import com.talmetra.cga.CEStaticModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ICEAnalysisLayer;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.adapters.IForceRedrawContainer;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.lib3d2.units.C3DGizmoContentUnit;
import org.corebounce.lib3d2.units.C3DRenderCore;

public class CEScene extends C3DScene implements IChangeUnit<CEModel>, IC3DRelocatable {
	private final CEModel model;
	/**
	 * Count of attribute layers currently added, kept by addChange and read by hasTerrain.
	 */
	private int numAttributeLayers = 0;
	/**
	 * Layer manager per layer, keyed by identity; filled on ADDED and emptied on PRE_DELETE.
	 */
	private Map<CELayer, ICEModelUI.IScene3DLayerManager> sceneManagers = new IdentityHashMap<>();
	/**
	 * Managers to refresh at the next commitChanges, which then clears this set.
	 */
	private Collection<ICEModelUI.IScene3DLayerManager> refreshScenes = new IdentityHashSet<>();
	private boolean refreshAllBuffers;
	private boolean forceRedraw;
	/**
	 * Buffer objects changed since the last commit; they are grouped by buffer type when
	 * committing.
	 */
	private Set<IC3DBufferObject> refreshBufferObjects = new IdentityHashSet<>();
	/**
	 * Buffer objects added or deleted since the last commit; each forces a full rebuild of its
	 * buffer type.
	 */
	private Set<IC3DBufferObject> addedOrDeletedBufferObjects = new IdentityHashSet<>();
	/**
	 * Viewshed objects whose bounding boxes must be updated at the next commit.
	 */
	private Set<IC3DIntersectableObject> refreshIntersectableObjects = new IdentityHashSet<>();

	public CEScene(CEModel model, C3DContext.Flag... flags) {
		super(model, flags);
		this.model = model;
		// Registering as relocatable makes origin shifts call relocate, and the change core then
		// reports every kind of change to addChange; dispose undoes both.
		this.model.getOrigin().addRelocatable(this);
		this.model.getChangeCore().insert(this, ChangeCore.ANY_CHANGE);
	}

	@Override
	public void dispose() {
		super.dispose();
		model.getOrigin().removeRelocatable(this);
		model.getChangeCore().remove(this);
	}

	@Override
	public void attach(IC3DRenderHost renderHost) {
		super.attach(renderHost);
		// Adds every visible object of the model to the new host's context; detach removes the
		// same collection.
		renderHost.getC3DContext().addObjects(getModelObjects(model));
	}

	@Override
	public void detach(IC3DRenderHost renderHost) {
		super.detach(renderHost);
		renderHost.getC3DContext().removeObjects(getModelObjects(model));
	}

	/**
	 * Collects the visible 3D objects of all layers into one identity set, so an object returned
	 * by several layers appears once.
	 */
	public static Collection<IC3DObject> getModelObjects(CEModel model) {
		IdentityHashSet<IC3DObject> result = new IdentityHashSet<IC3DObject>();

		for (CELayer layer : model.getLayers()) {
			layer.getScene3DObjects(CELayer.ALL_VISIBLE, result);
		}

		return result;
	}

	@Override
	public C3DRenderCore createUnits() {
		super.createUnits();
		NativeRender renderer = new NativeRender(this);
		// The renderer starts with the edit model alpha read from preferences.
		renderer.setRendererEditModelAlpha(EditModelAlphaCommand.getEditModelAlphaFromPrefs());
		insert(renderer);
		insert(new C3DGizmoContentUnit(this));
		return this;
	}

	@Override
	public final boolean addChange(ChangeCore.Change change, CEModel root, Object currentNode,
			Collection<?> staticChildElements) {
		// At the root the children are layers: an ADDED layer gets a new manager from the layer
		// itself, while other changes look up the existing one.
		if (currentNode == root) {
			for (Object childObj : staticChildElements) {
				ICEModelUI.IScene3DLayerManager layerManager = (change == ChangeCore.Change.ADDED) ? ((CELayer) childObj)
						.createScene3DLayerManager(this) : sceneManagers.get(childObj);
				if (layerManager != null) {
					switch (change) {
					case ADDED:
						sceneManagers.put((CELayer) childObj, layerManager);
						refreshScenes.add(layerManager);
						if (childObj instanceof CEAttributeLayer) {
							numAttributeLayers++;
						}
						break;
					case PRE_DELETE:
						sceneManagers.remove(childObj);
						refreshScenes.remove(layerManager);
						// The manager is disposed against this scene only while the scene itself
						// is not disposed.
						if (!isDisposed()) {
							layerManager.dispose(this);
						}
						if (childObj instanceof CEAttributeLayer) {
							numAttributeLayers--;
						}
						break;
					default:
						// Any other change to a layer just queues its manager for refresh.
						refreshScenes.add(layerManager);
						break;
					}
				}
				// A buffer object layer being added, removed or changed invalidates every buffer,
				// so a full refresh is requested.
				if (childObj instanceof ICEBufferObjectLayer) {
					refreshAllBuffers = true;
				}
				if (childObj instanceof IForceRedrawContainer && change == ChangeCore.Change.PROPERTY_CHANGED) {
					forceRedraw = true;
				}
			}
			return true;
		} else if (currentNode instanceof CELayer) {
			ICEModelUI.IScene3DLayerManager layerManager = sceneManagers.get(currentNode);
			if (layerManager != null) {
				refreshScenes.add(layerManager);
			}
			if (currentNode instanceof IForceRedrawContainer) {
				forceRedraw = true;
			}
			// Inside an analysis layer, only viewshed children that are also intersectable are
			// queued, for a bounding box update.
			if (currentNode instanceof ICEAnalysisLayer) {
				for (Object childObj : staticChildElements) {
					if (childObj instanceof ICEViewshed) {
						if (childObj instanceof IC3DIntersectableObject) {
							refreshIntersectableObjects.add((IC3DIntersectableObject) childObj);
						}
					}
				}
			}
			if (currentNode instanceof ICEBufferObjectLayer) {
				for (Object childObj : staticChildElements) {
					// Static models are skipped. Objects implementing IAdditionalUpdateObjects add
					// their own related objects to the sets instead of themselves. Additions and
					// deletions are also recorded so the commit rebuilds the whole buffer type
					// rather than updating in place.
					if (childObj instanceof IC3DBufferObject && !(childObj instanceof CEStaticModel)) {
						if (childObj instanceof IC3DBufferObject.IAdditionalUpdateObjects) {
							((IC3DBufferObject.IAdditionalUpdateObjects) childObj).addUpdateObjects(change,
									refreshBufferObjects);
							if (change == ChangeCore.Change.ADDED || change == ChangeCore.Change.PRE_DELETE)
								((IC3DBufferObject.IAdditionalUpdateObjects) childObj).addUpdateObjects(change,
										addedOrDeletedBufferObjects);

						} else {
							refreshBufferObjects.add((IC3DBufferObject) childObj);
							if (change == ChangeCore.Change.ADDED || change == ChangeCore.Change.PRE_DELETE)
								addedOrDeletedBufferObjects.add((IC3DBufferObject) childObj);
						}
					}
				}
				return true;
			} else {
				return true;
			}
		} else if (currentNode instanceof IForceRedrawContainer) {
			forceRedraw = true;
			return true;
		}
		// Changes on any other kind of node are not handled here and return false.
		return false;
	}

	/**
	 * Graph nodes, graph edges and street blocks count as street objects.
	 */
	private boolean isStreetObject(IC3DBufferObject bufferObject) {
		if (bufferObject instanceof CEGraphNode || bufferObject instanceof CEGraphEdge
				|| bufferObject instanceof ICEStreetBlock) {
			return true;
		}
		return false;
	}

	@Override
	public final void commitChanges() {
		BufferUpdateType updateType = null;
		// Returns at once when no scene refresh, full refresh, changed buffer object, redraw or
		// pending move is recorded.
		if (refreshScenes.isEmpty() && !refreshAllBuffers && refreshBufferObjects.isEmpty() && !forceRedraw
				&& bufferObjToMove.size() == 0) {
			return;
		}
		for (ICEModelUI.IScene3DLayerManager layerManager : refreshScenes) {
			layerManager.refresh(this);
		}
		refreshScenes.clear();

		// refreshTypes marks buffer types to rebuild fully, and typeBuffers gathers objects to
		// update per type; both are indexed by ordinal. With refreshAllBuffers set, every type
		// starts marked.
		int bufferUpdateTypesSize = BufferUpdateType.values().length;
		boolean[] refreshTypes = new boolean[bufferUpdateTypesSize];
		List<Set<IC3DBufferObject>> typeBuffers = new ArrayList<Set<IC3DBufferObject>>(bufferUpdateTypesSize);

		for (int i = 0; i < bufferUpdateTypesSize; i++) {
			refreshTypes[i] = refreshAllBuffers;
			typeBuffers.add(new HashSet<IC3DBufferObject>());
		}

		for (Map.Entry<IC3DBufferObject, BufferUpdateType> bufferObject : bufferObjToMove.entrySet()) {
			IC3DBufferObject obj = bufferObject.getKey();
			// An object missing from bufferObjToType is taken as STATIC.
			updateType = bufferObjToType.getOrDefault(obj, BufferUpdateType.STATIC);
			BufferUpdateType newType = bufferObject.getValue();

			// Only real transitions act; a move to the type already held does nothing.
			if (updateType == BufferUpdateType.STATIC && newType == BufferUpdateType.DYNAMIC) {
				moveFromStaticToDynamic(obj, refreshTypes);

				if (!hasDynamicStreets && isStreetObject(obj)) {
					hasDynamicStreets = true;
				}

				// A component moves its container along, so the whole geometry leaves the static
				// buffer.
				if (obj instanceof C3DBufferGeometry.Component) {
					moveFromStaticToDynamic((IC3DBufferObject) ((C3DBufferGeometry.Component) obj).getContainer(),
							refreshTypes);
				}
			} else if (updateType == BufferUpdateType.DYNAMIC && newType == BufferUpdateType.STATIC) {
				// Removing the entry makes the object default to STATIC again; it is shown in the
				// static buffer and both buffer types are rebuilt.
				bufferObjToType.remove(obj);
				buffers[newType.ordinal()].showObject(obj);
				refreshTypes[newType.ordinal()] = true;
				refreshTypes[updateType.ordinal()] = true;
			}
		}
		bufferObjToMove.clear();

		// Once any street object is dynamic, changed street objects still in the static buffer
		// follow it, so streets share one buffer type.
		if (hasDynamicStreets) {
			for (IC3DBufferObject bufferObject : refreshBufferObjects) {
				if (isStreetObject(bufferObject)) {
					if (bufferObjToType.getOrDefault(bufferObject,
							BufferUpdateType.STATIC) == BufferUpdateType.STATIC) {
						moveFromStaticToDynamic(bufferObject, refreshTypes);
					}
				}
			}
		}

		// Objects that no longer belong to any layer were deleted before the commit and are
		// dropped.
		removeDeletedObjects(refreshBufferObjects);
		removeDeletedObjects(refreshIntersectableObjects);

		// Each changed object is filed under its type after the moves above, so a moved object is
		// updated in its new buffer.
		for (IC3DBufferObject bufferObject : refreshBufferObjects) {
			typeBuffers.get(bufferObjToType.getOrDefault(bufferObject, BufferUpdateType.STATIC).ordinal())
					.add(bufferObject);
		}

		for (IC3DBufferObject bufferObject : addedOrDeletedBufferObjects) {
			updateType = bufferObjToType.getOrDefault(bufferObject, BufferUpdateType.STATIC);
			refreshTypes[updateType.ordinal()] = true;
		}

		// Per type, a marked buffer is rebuilt with its objects, and otherwise only the changed
		// objects are updated. For example, a STATIC object deleted since the last commit marks
		// STATIC, so the static buffer is rebuilt.
		for (BufferUpdateType type : BufferUpdateType.values()) {
			boolean isStatic = type == BufferUpdateType.STATIC;
			boolean refresh = refreshTypes[type.ordinal()];
			Set<IC3DBufferObject> updateObjects = typeBuffers.get(type.ordinal());
			if (refresh) {
				refreshBuffers(type, updateObjects);
			} else {
				if (!updateObjects.isEmpty()) {
					updateBuffers(type, updateObjects);
				}
			}
			// Bounding box candidates are the queued intersectables of this type, plus updated
			// objects whose layer is displayed or that are not layer objects.
			Set<Object> objectsToUpdateBB = new HashSet<Object>();
			for (IC3DIntersectableObject object : refreshIntersectableObjects) {
				if (object instanceof IC3DBufferObject) {
					if (getBufferUpdateType((IC3DBufferObject) object) == type) {
						objectsToUpdateBB.add(object);
					}
				}
			}
			for (IC3DBufferObject object : updateObjects) {
				if (object instanceof ICELayerObject) {
					if (((ICELayerObject) object).getLayer().hasToBeDisplayed()) {
						objectsToUpdateBB.add(object);
					}
				} else {
					objectsToUpdateBB.add(object);
				}
			}
			if (!objectsToUpdateBB.isEmpty()) {
				// Static objects also get their entries in the model object set and their bounding
				// boxes on each host updated; for dynamic objects only the visibility buffers are
				// updated.
				if (isStatic) {
					model.getC3DObjectSet().updateAll(objectsToUpdateBB);
					for (IC3DRenderHost renderHost : getAttachedRenderHosts()) {
						renderHost.getC3DContext().updateObjectsOnlyBB(objectsToUpdateBB);
						renderHost.getC3DContext().updateVisibilityBuffers(type);
					}
				} else {
					for (IC3DRenderHost renderHost : getAttachedRenderHosts()) {
						renderHost.getC3DContext().updateVisibilityBuffers(type);
					}
				}
			}
		}
		// All pending state is reset before redrawing so the next batch starts empty.
		refreshAllBuffers = false;
		refreshBufferObjects.clear();
		addedOrDeletedBufferObjects.clear();
		refreshIntersectableObjects.clear();
		forceRedraw = false;
		redrawViews();
	}

	/**
	 * Marks the object DYNAMIC and hides it in the static buffer; it is not shown in the dynamic
	 * buffer here, and the dynamic type is marked for a full rebuild instead.
	 */
	private void moveFromStaticToDynamic(IC3DBufferObject bufferObject, boolean[] refreshTypes) {
		bufferObjToType.put(bufferObject, BufferUpdateType.DYNAMIC);
		refreshTypes[BufferUpdateType.DYNAMIC.ordinal()] = true;
		buffers[BufferUpdateType.STATIC.ordinal()].hideObject(bufferObject);
	}

	private void removeDeletedObjects(Set<?> objects2Refresh) {
		for (Iterator<?> it = objects2Refresh.iterator(); it.hasNext();) {
			Object object = it.next();
			if (CEModelUtilities.getCELayerFor(object) == null) {
				it.remove();
			}
		}
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
		refreshAllBuffers();
	}

	/**
	 * True while at least one attribute layer is added to the model.
	 */
	public final boolean hasTerrain() {
		if (numAttributeLayers > 0) {
			return true;
		}
		return false;
	}

}
