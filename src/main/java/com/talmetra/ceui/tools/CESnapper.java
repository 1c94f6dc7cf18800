/*
 * Computes and displays snapping for 3D editing tools: a pick ray from IntersectionData is
 * intersected with the scene, with the registered snap features (axis, extension, parallel,
 * ninety-degree and guide lines) and with terrain, and the hits are filtered, sorted and turned
 * into SnapResults. computeSnaps drives that pipeline, then adds derived results (projections onto
 * lines, perpendiculars from a start line, street features, edge centres), pulls secondary hits
 * onto the view ray of the primary one and merges results whose lines cross at one point.
 * highlightSnaps and updateUI turn the combined results into gizmos, guide highlights, the snap
 * cursor and hover objects through one SnapperUI. The static add* helpers fill the inherited
 * snapFeatures list, while dynamicSnapFeatures holds guide-crossing vertices made during a single
 * computeSnaps call.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.Derivable;
import com.talmetra.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.media.opengl.GL4;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.lib3d2.AdHocGuide;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionModeRay;
import org.corebounce.lib3d2.IC3DIntersectableObject.RayIntersectionResult;
import org.corebounce.lib3d2.IC3DIntersectionFilter;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.corebounce.lib3d2.IntersectionData;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.snapper.ISnapConstraint;
import org.corebounce.lib3d2.snapper.SnapFeature;
import org.corebounce.lib3d2.snapper.SnapFeature.SnapFeatureType;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResult.SnapType;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.SnapTargets.SnapTarget;
import org.corebounce.lib3d2.snapper.SnapTargets.SnappingType;
import org.corebounce.lib3d2.snapper.Snapper;
import org.corebounce.lib3d2.snapper.SnapperUI;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.RayPlane3DResult;
import org.corebounce.math.IntersectionUtilities.SegmentPlane3DResult;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * Snapper bound to one guide layer, whose guides supply ad-hoc guide features and are reset and
 * redrawn on every highlight pass.
 */
public final class CESnapper extends Snapper {
	/**
	 * Gizmo renderer shared by all highlight methods; resetUI clears it and dispose releases it
	 * before the superclass.
	 */
	private final SnapperUI ui = new SnapperUI();
	
	/**
	 * Source of the guides read by the createFeaturesOf* methods and of the AdHocGuide objects
	 * whose snap state resetUI resets and initFeatureGizmos sets.
	 */
	private final CEGuideLayer guideLayer;
	/**
	 * Vertex features for guide/face and guide/terrain crossings found in the current computeSnaps
	 * call; cleared at its start and in unsnap, and merged with snapFeatures so
	 * findSnappingFeature can link those hits to a feature.
	 */
	private List<SnapFeature> dynamicSnapFeatures = new ArrayList<>();
	
	
	//------------------
	//----- PUBLIC -----
	//------------------
	
	public CESnapper(CEGuideLayer guideLayer) {
		this.guideLayer = guideLayer;
	}
	
	@Override
	public void unsnap(AbstractToolDispatcher<?> dispatcher) {
		// Drops both feature lists, then reset clears gizmos, guide highlights, the snap cursor
		// and the hover object.
		clearSnapFeatures();
		dynamicSnapFeatures.clear();
		reset(dispatcher);
	}
	
	/**
	 * Computes the snaps and shows them at once; the returned SnapResults has combinedSnapResults
	 * filled whenever it is not empty.
	 */
	protected SnapResults snap(C3DContext context, AbstractToolDispatcher<?> dispatcher, IntersectionData isectData, List<ISnapConstraint> additionalConstraints, SnapTargets targets) {
		SnapResults results = computeSnaps(context, dispatcher, isectData, additionalConstraints, targets);
		
		this.highlightSnaps(results, dispatcher);
		
		return results;
	}
	
	/**
	 * Runs the whole pipeline for one pick ray. Raw hits collect in one RayIntersectionResult
	 * whose entries each sub-step adds, replaces or removes; constraints then filter them, sorting
	 * and chooseSnapResults turn them into SnapResults, and the later steps append derived
	 * results, refine positions and fill combinedSnapResults. Returns an empty SnapResults when
	 * snapping is disabled or nothing qualifies.
	 */
	protected SnapResults computeSnaps(C3DContext context, AbstractToolDispatcher<?> dispatcher, IntersectionData isectData, List<ISnapConstraint> additionalConstraints, SnapTargets targets) {
		SnapResults results = new SnapResults();
		// Crossings of the previous call are dropped first, since snapToGuideIntersections
		// recreates them from the new ray.
		dynamicSnapFeatures.clear();
		
		// The enable option is only consulted when the targets allow disabling; otherwise snapping
		// runs whatever the options say.
		if (targets.isDisableAllowed()) {
			if (!this.isEnabled(dispatcher.getOptions())) {
				return results;
			}
		}
		
		// The model must expose a C3DObjectSet; with assertions off, the cast below throws
		// ClassCastException instead.
		assert dispatcher.getModel() instanceof IC3DObjectSetProvider;
				
		// Shape snapping needs both the target and the SHAPES snapping type, while graph and model
		// snapping need only their target.
		final boolean snapToShapes = targets.isSnappingTo(SnapTarget.SHAPE) && targets.isSnappingTypeEnabled(SnappingType.SHAPES);
		final boolean snapToDynamicShapes = targets.isSnappingTo(SnapTarget.DYNAMIC_SHAPE) && targets.isSnappingTypeEnabled(SnappingType.SHAPES);
		final boolean snapToGraph = targets.isSnappingTo(SnapTarget.GRAPH);
		final boolean snapToModels = targets.isSnappingTo(SnapTarget.MODELS);
		// Kept as 1 or 0 and tested against 1 before snapToTerrain.
		final int snapToTerrain = (targets.isSnappingTo(SnapTarget.TERRAIN) && targets.isSnappingTypeEnabled(SnappingType.TERRAIN)) ? 1 : 0;
		// Objects on locked layers are hit only when the targets allow it and LOCKED_OBJECTS is
		// enabled.
		final boolean snapToLocked = targets.isSnapToLockedAllowed() && targets.isSnappingTypeEnabled(SnappingType.LOCKED_OBJECTS);
		
		// Filter over the visible objects that drops object kinds whose snapping is off before the
		// scene is intersected, so they never enter the hit list.
		IC3DIntersectionFilter.DefaultIntersectionFilter filter = new IC3DIntersectionFilter.DefaultIntersectionFilter(context.getVisibleObjects()) {
			@Override
			public boolean include(IC3DIntersectableObject obj) {
				final CELayer layer = CESnapper.getLayer(obj);
				// Objects without a layer always pass; with a layer, a locked group hierarchy
				// rejects the object unless snapToLocked is set. E.g. locked layer and
				// snapToLocked false gives false, an unlocked layer gives true.
				final boolean layerAllowed = (layer != null) ? (!snapToLocked && layer.getGroupHierarchyLockState()) ? false : true : true;
				// Model contexts, derivables, CEGeometry shapes and graph elements are each
				// excluded when their flag is off; everything else is left to the default filter.
				if ((!snapToModels && obj instanceof UIDerivationContext) || (!snapToDynamicShapes && obj instanceof Derivable) || (!snapToShapes && obj instanceof CEGeometry) || (!snapToGraph && obj instanceof IC3DGraphElement) || !layerAllowed) {
					return false;
				}
				return super.include(obj);
			}
		};
		
		// COMPONENTS mode is used for the scene query, whereas feature lines and single faces are
		// intersected in OBJECT mode further down.
		IntersectionModeRay intersectionMode = IntersectionModeRay.COMPONENTS;
		
		// The single scene query along the pick ray; every later step works on this result's data
		// list.
		IC3DIntersectableObject.RayIntersectionResult isectResult = ((IC3DObjectSetProvider)dispatcher.getModel()).getC3DObjectSet().getRayIntersection(context, isectData.frustum, isectData.frustumMat, intersectionMode, isectData.rayOrig, isectData.rayDir, filter, false, null);
		
		//-----------------------------------------
		
		if (targets.isSnappingTo(SnapTarget.FEATURES)) {
			snapToFeatures(isectResult, context, isectData, targets);
		}
		
		// Replaces each model-context hit by the hits of that context's own snap.
		if (snapToModels) {
			snapToModels(isectResult, isectData);			
		}
				
		// Replaces each derivable hit by its component hits.
		if (snapToDynamicShapes) {
			snapToDynamicShapes(isectResult, context, isectData);			
		}
				
		// Adds the terrain hit, which must exist before snapToGuideIntersections pairs guide lines
		// with terrain entries.
		if (snapToTerrain == 1) {
			snapToTerrain(isectResult, context, isectData);
		}
		
		// Intersections of guides with faces and terrain
		if (targets.isSnappingTo(SnapTarget.FEATURES)) {
			// Runs after features, models, dynamic shapes and terrain so that the faces, terrains
			// and guide lines it pairs are all present in the data.
			snapToGuideIntersections(isectResult, context, isectData);
		}
		
		// A constraint rejects an entry when filterPoint returns true for its hit point; each
		// constraint is applied to what the previous ones left.
		if (additionalConstraints != null) {
			for (ISnapConstraint constraint : additionalConstraints) {
				isectResult.data.removeIf(entry -> constraint.filterPoint(entry.isect));
			}
		}
		
		// Static and dynamic features are merged so lookups by line identity also find the
		// guide-crossing vertices created during this call.
		List<SnapFeature> allFeatures = new ArrayList<>();
		allFeatures.addAll(snapFeatures);
		allFeatures.addAll(dynamicSnapFeatures);
		
		// Ordering must come first, because getHighestPrioritySnapObject starts from the first
		// remaining entry.
		sortSnapResults(isectResult, targets.isSnappingTo(SnapTarget.FEATURES), allFeatures);
		
		chooseSnapResults(isectResult, context, dispatcher, isectData, targets, results, allFeatures);
		
		// These three only read the results chosen above and append to them, so they run after
		// chooseSnapResults; on terrain, street features may also reorder the list.
		if (targets.isSnappingTo(SnapTarget.FEATURES)) {
			snapToLineProjections(targets, context, additionalConstraints, results);
			
			snapToStartLinePerpendiculars(targets, context, additionalConstraints, results);
			
			snapToStreetFeatures(targets, context, additionalConstraints, results, isectData);
		}
		
		// Without any result no centre snapping or combining happens and combinedSnapResults is
		// left untouched.
		if (results.isEmpty()) {
			return results;
		}
		
		// Centre snapping runs before adjustSecondarySnapResults so the positions moved onto
		// centres take part in refinement and combining.
		SnapResult centerSnap = null;
		if (targets.isSnappingTo(SnapTarget.CENTER)) {
			centerSnap = snapToCenters(targets, context, additionalConstraints, results);
		}
		
		// Secondary results are moved onto the view ray through the primary position, and distant
		// ones dropped, before combining.
		adjustSecondarySnapResults(results, context, isectData);
		
		results.combinedSnapResults = combineSnapResults(context, results, isectData);
		
		// The centre result's feature data is the list of edges snapped at their centres; it is
		// shown only when some combined result snaps to one of those edges, e.g. a combination
		// that contains edge E keeps the centre of E.
		if (centerSnap!=null) {
			assert centerSnap.getSnapFeature().data instanceof ArrayList;
			ArrayList<IC3DComponentObject> tmpList = (ArrayList<IC3DComponentObject>)centerSnap.getSnapFeature().data;
			if (results.combinedSnapResults.stream().anyMatch(r -> tmpList.contains(r.getSnapEdge()))) {
				results.combinedSnapResults.add(centerSnap);
			}
		}
				
		return results;
	}
		
	/**
	 * Clears the previous highlighting, then draws the combined results; null or empty results
	 * leave only the cleared state.
	 */
	public void highlightSnaps(SnapResults results, AbstractToolDispatcher<?> dispatcher) {
		this.resetUI(dispatcher);
		
		if (results==null || results.isEmpty()) {
			return;
		}
		
		ui.initialize(dispatcher);
		
		SnapResult firstResult = results.getFirstSnapResult();
		// The snap cursor is shown for vertex, edge and line snaps and hidden when the first
		// result lies on a face or on terrain.
		dispatcher.setSnapCursor(firstResult.getSnapFace()==null && !(firstResult.getSnapObject() instanceof IC3DTerrain));
		
		updateUI(dispatcher, results.combinedSnapResults);
	}
	
	/**
	 * For every guide, clears its drawn projection and adds its extension features and a parallel
	 * through hitPos; the guide layer is refreshed once after the loop.
	 */
	public void createFeaturesOfAdHocGuides(Collection<SnapFeature> snapFeatures, Vector3Df hitPos, C3DContext context) {
		for (CEGuide g : guideLayer.getGuides()) {
			Vector3Df p0 = g.getLine().getV0().vec();
			Vector3Df p1 = g.getLine().getV1().vec();
			AdHocGuide adhocGuide = g.getUI();
			adhocGuide.resetProjection();
			addGuideExtensionLine(snapFeatures, p0, p1, context, adhocGuide);
			// addParallel adds nothing for a null hitPos, leaving only the extension lines.
			addParallel(snapFeatures, hitPos, p0, p1, context, SnappingType.GUIDES, adhocGuide);
		}
		guideLayer.updateUI();
	}
	
	/**
	 * Like createFeaturesOfAdHocGuides, but uses each guide's endpoints projected onto the plane
	 * given by planeNormal and planeD, and stores that projection on the guide for drawing.
	 */
	public void createFeaturesOfProjectedAdHocGuides(Collection<SnapFeature> snapFeatures, Vector3Df hitPos, C3DContext context, Vector3Df planeNormal, float planeD) {
		Vector3Df p0;
		Vector3Df p1;
		AdHocGuide adhocGuide;
		
		for (CEGuide g : guideLayer.getGuides()) {
			Vector3Df g0 = g.getLine().getV0().vec();
			Vector3Df g1 = g.getLine().getV1().vec();
			p0 = GeometryUtilities.closestPointOnPlane(planeNormal, planeD, g0);
			p1 = GeometryUtilities.closestPointOnPlane(planeNormal, planeD, g1);
			
			adhocGuide = g.getUI();
			// A guide almost perpendicular to the plane projects to nearly one point; closer than
			// 0.001 it becomes a vertex feature with a one-point projection instead of lines, as
			// for a vertical guide on a horizontal plane.
			if (p0.distance(p1) < 0.001f) {
				addVertex(snapFeatures, p0, context, SnappingType.GUIDES);
				adhocGuide.setProjection(p0, p0);
			} else {
				addGuideExtensionLine(snapFeatures, p0, p1, context, adhocGuide);
				addParallel(snapFeatures, hitPos, p0, p1, context, SnappingType.GUIDES, adhocGuide);
				adhocGuide.setProjection(p0, p1);
			}
		}
		guideLayer.updateUI();
	}
	
	//------------------
	//----- UI ---------
	//------------------
	
	private void resetUI(AbstractToolDispatcher<?> dispatcher) {
		// Restores the unsnapped look: no gizmos, guides without snap state, no snap cursor and no
		// hover object.
		ui.removeAllGizmos();
		
		for (CEGuide g : guideLayer.getGuides()) {
			g.getUI().resetSnap();
		}
		guideLayer.updateUI();
		
		dispatcher.setSnapCursor(false);
		C3DContext context = dispatcher.getC3DContext();
		// With no context, only the hover reset is skipped.
		if (context!=null) {
			context.setHoverObject(null);
		}
	}
	
	private void reset(AbstractToolDispatcher<?> dispatcher) {
		resetUI(dispatcher);
	}
	
	/**
	 * Draws the combined results: feature and street gizmos first, which return the directions of
	 * the highlighted lines, then per-result highlights of vertices, graph nodes, edges and faces,
	 * followed by the crossing marker, the cursor and the hover objects.
	 */
	private void updateUI(AbstractToolDispatcher<?> dispatcher, ArrayList<SnapResult> combinedSnapResults) {
		if (combinedSnapResults.isEmpty()) {
			return;
		}
		
		// The first combined result is the primary snap; gizmos are drawn at its position, where
		// combining has moved the others.
		SnapResult firstResult = combinedSnapResults.get(0);
		C3DColor highlightColor = dispatcher.getC3DContext().highlightColor;
		
		// Results with a non-street feature go to initFeatureGizmos; the list it returns collects
		// line directions for the crossing test below.
		List<Vector3Df> orthogonalVecs = this.initFeatureGizmos(dispatcher, combinedSnapResults.stream().filter(res -> res.getSnapFeature()!=null && res.getSnapFeature().snappingType != SnapTargets.SnappingType.STREET_FEATURES).toArray(SnapResult[]::new), firstResult.getSnapPosition(), highlightColor);
		List<IC3DObject> snappedObjs = new ArrayList<>();
		// Street-feature results get their own gizmos and may add street edges to snappedObjs.
		this.updateStreetFeatureUI(dispatcher.getC3DContext(), combinedSnapResults.stream().filter(res -> res.getSnapFeature()!=null && res.getSnapFeature().snappingType == SnapTargets.SnappingType.STREET_FEATURES).toArray(SnapResult[]::new), orthogonalVecs, snappedObjs, firstResult.getSnapPosition(), highlightColor);
		
		// Add Snapped Vertices
		for (SnapResult result_i : combinedSnapResults) {
			IC3DIntersectableObject snapObj = result_i.getSnapObject();
			if (snapObj instanceof C3DBufferGeometry.Vertex) {
				this.highlightVertex(result_i.getSnapPosition(), dispatcher);
			} else if (snapObj instanceof CEGraphNode) {
				ui.addGizmoVertex(result_i.getSnapPosition(), highlightColor);
				List<?> edges = ((CEGraphNode)snapObj).getConnectedEdges();
				for (int e=0; e<edges.size(); ++e) {
					snappedObjs.add((IC3DObject)edges.get(e));
				}
			} else if (snapObj instanceof C3DBufferGeometry.Edge) {
				C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge)snapObj;
				this.highlightEdge(edge.getVertex(0).getPosition(null), edge.getVertex(1).getPosition(null), dispatcher);
				Vector3Df edgeDir = edge.getDirection(null);
				orthogonalVecs.add(edgeDir);
			}
			
			C3DBufferGeometry.Face f = isFace(snapObj);
			
			// Highlight triangle faces on geometry
			if (f != null) {
				
				// Face outlines are drawn only for plain C3DGeometry containers, not for the dummy
				// geometry of derivation contexts.
				if (f.getContainer() instanceof C3DGeometry && !(f.getContainer() instanceof UIDerivationContext.C3DDummyGeometry)) {
					int numEdges = f.getEdgeCount();
					for (int i=0; i<numEdges; ++i) {
						C3DBufferGeometry.Edge edge = f.getEdge(i); 
						ui.addGizmoEdge(edge.getVertex(0).getPosition(null), edge.getVertex(1).getPosition(null), highlightColor);
					}
				}
				
			}
			
			// One hover object per result, preferring its face, then its edge, then its vertex.
			if (result_i.getSnapFace() instanceof C3DBufferGeometry.Face) {
				snappedObjs.add(result_i.getSnapFace());
			} else if (result_i.getSnapEdge() instanceof C3DBufferGeometry.Edge || result_i.getSnapEdge() instanceof CEGraphEdge) {
				snappedObjs.add(result_i.getSnapEdge());
			} else if (result_i.getSnapVertex() instanceof C3DBufferGeometry.Vertex) {
				snappedObjs.add(result_i.getSnapVertex());
			}
		}
		
		// Add orthogonal vertices
		if (orthogonalVecs.size() > 1) {
			Vector3Df firstVec = orthogonalVecs.get(0);
			if (orthogonalVecs.stream().skip(1).anyMatch(vec -> Math.abs(vec.dot(firstVec)) < 0.999f)) {
				ui.addGizmoVertex(firstResult.getSnapPosition(), highlightColor);	
			}
		}
		
		// Update Cursor
		if (!(firstResult.getSnapObject() instanceof C3DBufferGeometry.Face || firstResult.getSnapObject() instanceof IC3DTerrain)) {
			ui.setGizmoCursor(firstResult.getSnapPosition());
		} 
		
		// Update Hover Object(s)
		dispatcher.getC3DContext().setHoverObjects(snappedObjs);
	}

	/**
	 * Switches the guide to its snap colour and redraws the guide layer.
	 */
	public void highlightGuide(AdHocGuide g) {
		g.setUseSnapColor();
		guideLayer.updateUI();
	}
	
	/**
	 * Initialises the UI for the dispatcher before adding the vertex gizmo in the highlight
	 * colour.
	 */
	public void highlightVertex(Vector3Df pos, AbstractToolDispatcher<?> dispatcher) {
		ui.initialize(dispatcher);
		
		ui.addGizmoVertex(pos, dispatcher.getC3DContext().highlightColor);
	}
	
	/**
	 * Initialises the UI, then draws the edge as an extended gizmo line.
	 */
	public void highlightEdge(Vector3Df p0, Vector3Df p1, AbstractToolDispatcher<?> dispatcher) {
		ui.initialize(dispatcher);
		
		ui.addGizmoEdgeExtended(p0, p1, dispatcher.getC3DContext().highlightColor);
	}
	
	/**
	 * Outlines a closed polygon: the modulo joins the last point to the first, so 3 points give
	 * edges 0-1, 1-2 and 2-0.
	 */
	public void highlightFace(ArrayList<Vector3Df> triPositions, AbstractToolDispatcher<?> dispatcher) {
		ui.initialize(dispatcher);
		
		final int size = triPositions.size();
		for (int i=0; i<size; ++i) {
			Vector3Df p0 = triPositions.get(i);
			Vector3Df p1 = triPositions.get((i+1)%size);
			ui.addGizmoEdge(p0, p1, dispatcher.getC3DContext().highlightColor);
		}
	}
	
	//------------------
	//----- MISC -------
	//------------------
		
	private static ArrayList<SnapResult> combineSnapResults(C3DContext context, SnapResults results, IntersectionData isectData) {
		// Callers guarantee at least one result.
		assert results.isEmpty()==false;
		
		SnapResult firstResult = results.getFirstSnapResult();
		
		ArrayList<SnapResult> combinedResults = new ArrayList<>(1); 
		combinedResults.add(firstResult);
		
		// With a single result there is nothing to combine.
		if (results.size() < 2) {
			return combinedResults;
		}
		
		IC3DIntersectableObject firstSnapObj = firstResult.getSnapEdge();
		IC3DVertexProvider vr0;
		// The primary must snap to an edge-like object with exactly two vertices, read through
		// IC3DVertexProvider.
		if (!(firstSnapObj instanceof IC3DVertexProvider && (vr0=(IC3DVertexProvider)firstSnapObj).getVertexCount()==2)) {
			return combinedResults;
		}
		
		// Vertices are copied as flat xyz floats, so p00 is elements 0-2 and p01 elements 3-5.
		float[] vertices = new float[vr0.getVertexCount()*3];
		vr0.copyVertices(vertices, 0);
		Vector3Df p00 = new Vector3Df(vertices[0], vertices[1], vertices[2]);
		Vector3Df p01 = new Vector3Df(vertices[3], vertices[4], vertices[5]);
		
		// 10 viewport units converted to render units at the primary position; used to reject
		// crossings near the ends of a secondary segment.
		float smallTrashHold = context.mapViewportToRenderScale(firstResult.getSnapPosition(), 10.0f);
		
		IntersectionUtilities.SegmentSegment3DResult segmentIntersection = new IntersectionUtilities.SegmentSegment3DResult();
		
		// Candidate crossing: the secondary result, its line, the crossing point and the results
		// whose lines pass through that point. Ordering puts more close snaps first, then the
		// smaller summed distance.
		class SecondarySnap implements Comparable<SecondarySnap> {
			public final SnapResult snapResult;
			public final Line3Df snapLine;
			public final Vector3Df combinedSnapPos;
			public float totalDistance = 0.0f;
			public List<SnapResult> closeSnaps = new ArrayList<>();
			
			public SecondarySnap(SnapResult snapResult, Line3Df snapLine, Vector3Df combinedPos) {
				this.snapResult = snapResult;
				this.snapLine = snapLine;
				this.combinedSnapPos = combinedPos;
				closeSnaps.add(snapResult);
			}
			
			@Override
			public int compareTo(SecondarySnap other) {
				// The reversed size difference sorts descending: a candidate with 3 close snaps
				// comes before one with 2.
				int sizeDiff = other.closeSnaps.size() - closeSnaps.size();
				if (sizeDiff != 0) {
					return sizeDiff;
				}
				return Float.compare(totalDistance, other.totalDistance);
			}
		}
		
		List<SecondarySnap> secondarySnaps = new ArrayList<>();
		
		// Index 0 is the primary, so secondaries start at 1.
		for (int i=1; i<results.size(); ++i) {
			SnapResult lastResult = results.getSnapResult(i);
			
			IC3DIntersectableObject secondSnapObj = lastResult.getSnapEdge();
			IC3DVertexProvider vr1;
			if (!(secondSnapObj instanceof IC3DVertexProvider && (vr1=(IC3DVertexProvider)secondSnapObj).getVertexCount()==2)) {
				continue;
			}
			
			float[] vertices2 = new float[vr1.getVertexCount()*3];
			vr1.copyVertices(vertices2, 0);
			Vector3Df p10 = new Vector3Df(vertices2[0], vertices2[1], vertices2[2]);
			Vector3Df p11 = new Vector3Df(vertices2[3], vertices2[4], vertices2[5]);
			
			// A street-feature result built from the primary's own edge is taken as it is: its
			// line runs from the feature source to its snap position, the crossing already
			// computed on that edge.
			if (lastResult.getSnapFeature()!=null && lastResult.getSnapFeature().snappingType == SnappingType.STREET_FEATURES && secondSnapObj instanceof StreetFeatureSnapObject && ((StreetFeatureSnapObject)secondSnapObj).sourceObject == firstSnapObj) {
				// Special case to ensure we land on intersection between 2 edges etc.
				secondarySnaps.add(new SecondarySnap(lastResult, new Line3Df(lastResult.getSnapFeature().sourceObjPos1, lastResult.getSnapPosition()), lastResult.getSnapPosition()));
			} else {
			
				// Other results are intersected segment against segment; pairs not below the
				// library's threshold are skipped.
				IntersectionUtilities.segmentSegment3D(p00, p01, p10, p11, segmentIntersection);
				
				if (segmentIntersection.isBelowTreshhold()==false) {
					continue;
				}
								
				Vector3Df p = segmentIntersection.p0.vec();
				
				boolean valid = true;
				// Picks the combined point by crossing type: common or parallel lines keep the
				// primary point, plain crossings must lie in the frustum, and T-junctions outside
				// the frustum as well as shared vertices survive only when both snaps already
				// coincide within squared distance 0.00001.
				switch (segmentIntersection.type) {
					case COLINEAR:
					case EQUAL:
					case PARALLEL:
						// Use primary intersection point for results on a common line or a parallel one
						p = firstResult.getSnapPosition();
						break;
					case T_JUNCTION:
						// We want to be able to snap to T-junction here; outside the frustum it is handled like a shared vertex
						if (!OverlapUtilities.pointFrustum3D(isectData.frustumMat, p)) {
							if (lastResult.getSnapPosition().distanceSquared(firstResult.getSnapPosition()) > 0.00001f) {
								valid = false;
							}
							p = firstResult.getSnapPosition();
						}
						break;
					case NOT_PARALLEL:
						// Only when the intersection lies within the frustum
						if (!OverlapUtilities.pointFrustum3D(isectData.frustumMat, p)) {
							valid = false;
						}
						break;
					case SHARED_VERTEX:
						if (lastResult.getSnapPosition().distanceSquared(firstResult.getSnapPosition()) > 0.00001f) {
							valid = false;
						}
						p = firstResult.getSnapPosition();
						break;
					default:
						break;
				}
				if (valid) {
					
					// For imprecise results a crossing within smallTrashHold of either end of the
					// secondary segment is skipped; precise line features keep it.
					if (isPreciseLineFeature(lastResult.getSnapFeature())==false) {
						if (p.distance(p10)<smallTrashHold || p.distance(p11)<smallTrashHold) {
							continue;
						}
					}
					secondarySnaps.add(new SecondarySnap(lastResult, new Line3Df(p10, p11), p));
				}
			}
		}
		
		if (secondarySnaps.isEmpty()) {
			return combinedResults;
		}
		
		// Counts, for each candidate i, the other candidates j whose segment passes within 0.001
		// of i's point; three lines through one point give each candidate two extra close snaps.
		for (int i=0; i<secondarySnaps.size(); ++i) {
			SecondarySnap secSnap_i = secondarySnaps.get(i);
			Vector3Df p = secSnap_i.combinedSnapPos;
			for (int j=0; j<secondarySnaps.size(); ++j) {
				if (i==j) {
					continue;
				}
				SecondarySnap secSnap_j = secondarySnaps.get(j);
				
				float d = GeometryUtilities.closestPointOnSegment(secSnap_j.snapLine.getV0(), secSnap_j.snapLine.getV1(), p, null).distance(p);
				
				if (d < 0.001f) {
					secSnap_i.totalDistance += d;
					secSnap_i.closeSnaps.add(secondarySnaps.get(j).snapResult);
				}
			}
		}
		
		// After sorting, the candidate with the most lines through its point, then the smallest
		// total distance, wins; its close snaps, itself first, join the primary.
		Collections.sort(secondarySnaps);
		
		combinedResults.addAll(secondarySnaps.get(0).closeSnaps);
		
		// Every combined result, the primary included, is moved to the winning point.
		Vector3Df finalSnapPos = secondarySnaps.get(0).combinedSnapPos;
		for (SnapResult sres_i : combinedResults) {
			sres_i.setSnapPosition(finalSnapPos);
		}
		
		return combinedResults;
	}
	
	/**
	 * Finds a hit's CELayer directly, through its super object, through the super object of a
	 * C3DGeometry super object, or through a derivable's CELayer container; null when none
	 * applies.
	 */
	private static CELayer getLayer(IC3DIntersectableObject obj) {
		if (obj instanceof ICELayerObject) {
			return ((ICELayerObject)obj).getLayer();
		} else if (obj instanceof IC3DComponentObject) {
			IC3DMutableObject superObject = ((IC3DComponentObject)obj).getSuperObject();
			if (superObject instanceof ICELayerObject) {
				return ((ICELayerObject)superObject).getLayer();
			} else if (superObject instanceof C3DGeometry) {
				IC3DObject superSuperObject = ((C3DGeometry)superObject).getSuperObject();
				if (superSuperObject instanceof ICELayerObject) {
					return ((ICELayerObject)superSuperObject).getLayer();
				}
			}
		} else if (obj instanceof Derivable) {
			Object container = ((Derivable)obj).getContainer();
			if (container instanceof CELayer) {
				return ((CELayer)container);
			}
		}
		return null;
	}

	/**
	 * Null for a null result or for a container that is not a CEGeometry.
	 */
	public static CEGeometry getSnappedGeometry(SnapResult result) {
		if (result==null) {
			return null;
		}
		IC3DGeometryContainer container = result.getSnappedContainer();
		if (container instanceof CEGeometry) {
			return (CEGeometry)container;
		}
		return null;
	}
	
	/**
	 * First CEGeometry in result order, or null.
	 */
	public static CEGeometry getSnappedGeometryAllSnaps(SnapResults results) {
		final int size = results.size();
		CEGeometry geom;
		for (int i=0; i<size; ++i) {
			if ((geom = getSnappedGeometry(results.getSnapResult(i))) != null) {
				return geom;
			}
		}
		return null;
	}
	
	/**
	 * Each model-context hit is replaced by the entries its own snap finds; removals are gathered
	 * in a set and applied after the loop, so the list is not changed while being iterated.
	 */
	private static void snapToModels(RayIntersectionResult snapResult, IntersectionData isectData) {
		RayIntersectionResult subResult = new RayIntersectionResult();
				
		Set<RayIntersectionResult.Entry> entriesToRemove = new HashSet<>();
		for (RayIntersectionResult.Entry resultEntry : snapResult.data) {
			
			if (resultEntry.object instanceof UIDerivationContext) {
				entriesToRemove.add(resultEntry);
				
				UIDerivationContext derivationContext = (UIDerivationContext)resultEntry.object;
				derivationContext.snap(isectData.frustumMat, isectData.rayOrig, isectData.rayDir, subResult);
			}
		}
		
		snapResult.data.removeAll(entriesToRemove);
		snapResult.data.addAll(subResult.data);
	}
	
	/**
	 * Same replace-after-iteration pattern for derivables, which add their component hits in
	 * COMPONENTS mode.
	 */
	private static void snapToDynamicShapes(RayIntersectionResult snapResult, C3DContext context, IntersectionData isectData) {
		RayIntersectionResult subResult = new RayIntersectionResult();
				
		Set<RayIntersectionResult.Entry> entriesToRemove = new HashSet<>();
		for (RayIntersectionResult.Entry resultEntry : snapResult.data) {
			
			if (resultEntry.object instanceof Derivable) {
				entriesToRemove.add(resultEntry);
				
				Derivable derivable = (Derivable)resultEntry.object;
				derivable.getRayIntersectionComponent(context, isectData.frustumMat, IntersectionModeRay.COMPONENTS, isectData.rayOrig, isectData.rayDir, subResult);
			}
		}
		snapResult.data.removeAll(entriesToRemove);
		snapResult.data.addAll(subResult.data);
	}

	/**
	 * Adds hits on the registered features (not the dynamic ones): vertex features as direct
	 * points, line features by ray intersection in OBJECT mode, all then checked against the
	 * frustum before joining the main list.
	 */
	private void snapToFeatures(RayIntersectionResult snapResult, C3DContext context, IntersectionData isectData, SnapTargets targets) {
		RayIntersectionResult subResult = new RayIntersectionResult();
		
		for (SnapFeature feature : this.snapFeatures) {
			
			// Features with a null snapping type are never filtered by type.
			if (feature.snappingType!=null && !targets.isSnappingTypeEnabled(feature.snappingType)) {
				continue;
			}
			
			// Projection, start-line-perpendicular and street features are evaluated later from
			// the chosen results by their own methods.
			if (isPreciseLineFeature(feature)) {
				continue;
			}
			
			// A vertex feature counts only while its point lies in the view frustum; its distance
			// along the ray comes from computeDistance.
			if (feature.snapFeatureType == SnapFeatureType.VERTEX) {
				if (OverlapUtilities.pointFrustum3D(isectData.frustumMat, feature.sourceObjPos1)) {
					subResult.add(feature.obj, RayIntersectionResult.computeDistance(isectData.rayOrig, isectData.rayDir, feature.sourceObjPos1), feature.sourceObjPos1, 0.1f);
				}
			} else {
				feature.obj.getRayIntersection(context, isectData.frustumMat, IntersectionModeRay.OBJECT, isectData.rayOrig, isectData.rayDir, subResult);
				
			}
		}
		
		C3DObjectSet.checkAgainstFrustum(isectData.frustum, subResult);
		
		snapResult.data.addAll(subResult.data);
	}

	/**
	 * Adds at most one terrain hit, and only when the terrain query yields a position that
	 * survives the frustum check.
	 */
	private static void snapToTerrain(RayIntersectionResult snapResult, C3DContext context, IntersectionData isectData) {
		IntersectionInfo tmpII = new IntersectionInfo();
		context.calculateTerrainIntersection(isectData.rayOrig, isectData.rayDir, false, false, tmpII);
		
		if (tmpII.pos!=null) {
			RayIntersectionResult subResult = new RayIntersectionResult();
			subResult.add(tmpII.object, tmpII.distance, tmpII.pos);
			C3DObjectSet.checkAgainstFrustum(isectData.frustum, subResult);
			snapResult.data.addAll(subResult.data);
		}
		
	}

	/**
	 * Moves results snapped near the midpoint of an edge onto that midpoint and returns one
	 * EDGE_CENTER result for them, also appended to results; null when none qualifies.
	 * Street-feature results and edges of C3DGeometry containers are skipped.
	 */
	private static SnapResult snapToCenters(SnapTargets targets, C3DContext context, List<ISnapConstraint> constraints, SnapResults results) {
		SnapResult res = null;
		ArrayList<IC3DComponentObject> tmp = new ArrayList<>();
		for (int i=0, s=results.size(); i<s; ++i) {
			SnapResult result_i = results.getSnapResult(i);
			if (result_i.getSnapFeature()!=null && result_i.getSnapFeature().snappingType == SnappingType.STREET_FEATURES) {
				continue;	
			}
			C3DBufferGeometry.Edge edge = result_i.getSnapEdgeComponent();
			if (edge != null && !(edge.getContainer() instanceof C3DGeometry)) {
				// Midpoint (v0+v1)*0.5; e.g. (0,0,0) and (4,0,0) give (2,0,0).
				Vector3Df center = edge.getVertex(0).getPosition(null).add(edge.getVertex(1).getPosition(null));
				center.mul(0.5f,  center);
				
				Vector3Df snapPos = result_i.getSnapPosition();
				// Only snaps within 7 viewport units of the centre, converted at the snap
				// position, are moved.
				float smallTrashHold = context.mapViewportToRenderScale(snapPos, 7.0f);
				if (snapPos.distance(center)>smallTrashHold) {
					continue;
				}
				
				if (constraints!=null && constraints.stream().anyMatch(constraint -> constraint.filterPoint(center))) {
					continue;
				}
				
				// Overwrites the vector returned as the result's snap position with the centre.
				snapPos.set(center);
				// All qualifying edges share this list, which is the feature data read back in
				// computeSnaps.
				tmp.add(edge);
				
				// Only the first centre creates the result; later edges only join the shared list.
				if (res == null) {
					SnapFeature snapFeature = new SnapFeature(new Line3Df(center, center), center, center, SnapFeatureType.EDGE_CENTER, SnappingType.SHAPES, tmp);
					res = getSnapResultFromObject(snapFeature.obj, center, targets, Collections.singletonList(snapFeature)); 
				}
			}
		}
		if (res!=null) {
			results.add(res);
		}
		return res;
	}

	/**
	 * For each projection feature, looks for chosen results on an edge or guide line where the
	 * foot of the perpendicular from the feature point lies near the snap; the first foot becomes
	 * a result on the line from the feature point to it, and each distinct line direction through
	 * that foot is kept for right-angle gizmos.
	 */
	private void snapToLineProjections(SnapTargets targets, C3DContext context, List<ISnapConstraint> constraints, SnapResults results) {
		SnapFeature[] relevantFeatures = snapFeatures.stream().filter(f -> f.snapFeatureType == SnapFeatureType.PROJECTION_ON_LINES).toArray(SnapFeature[]::new);
		for (SnapFeature feature : relevantFeatures) {
			ArrayList<Vector3Df> ninetyDegreeDirs = new ArrayList<>();
			// Reset on every call: sourceObjPos2 will hold the foot once found, data the line
			// directions.
			feature.sourceObjPos2 = null;
			feature.data = ninetyDegreeDirs;
															
			// ToDo: Improve by using octree?
			for (int i=0, s=results.size(); i<s; ++i)  {
				SnapResult result_i = results.getSnapResult(i);
				Line3Df line = this.getSnappedEdgeOrGuideLine(result_i);
				if (line==null) {
					continue;
				}
				
				float smallTrashHold = context.mapViewportToRenderScale(result_i.getSnapPosition(), 7.0f);
				
				Vector3Df dir = line.getDir();
				// Foot of the perpendicular v0 + dir*(dir·(p-v0)); with v0 (0,0,0), dir (1,0,0)
				// and p (3,0,5) this gives (3,0,0).
				Vector3Df projected = line.getV0().add(dir.mul(dir.dot(feature.sourceObjPos1.sub(line.getV0()))));
				if (result_i.getSnapPosition().distance(projected)> smallTrashHold) {
					continue;
				}
				
				// Once a foot is set, further lines only count if their foot lies within 0.001 of
				// it.
				if (feature.sourceObjPos2 != null && feature.sourceObjPos2.distance(projected) >= 0.001f) {
					continue;
				}
				
				if (constraints!=null && constraints.stream().anyMatch(constraint -> constraint.filterPoint(projected))) {
					continue;
				}
				
				// Directions with |dot| above 0.99999 to a stored one count as the same line and
				// are not stored twice.
				if (!ninetyDegreeDirs.stream().anyMatch(vec -> Math.abs(vec.dot(dir))>0.99999f)) {
					
					// Flip if necessary
					Vector3Df center = line.getCenter();
					Vector3Df toPreviousStartFromCenter = center.sub(projected);					
					// Flipped so the stored direction points from the foot towards the line's
					// centre.
					if (toPreviousStartFromCenter.dot(dir) < 0.0f) {
						dir.negateEq();
					}
					
					ninetyDegreeDirs.add(dir);
					
					if (feature.sourceObjPos2 == null) {
						feature.sourceObjPos2 = projected;
						feature.obj = new Line3Df(feature.sourceObjPos1, feature.sourceObjPos2);
						// feature.obj is set first so getSnapResultFromObject links the new result
						// to this feature by identity.
						results.add(getSnapResultFromObject(feature.obj, feature.sourceObjPos2, targets, snapFeatures));
					}
				}
			}
		}
	}
	
	/**
	 * Intersects the plane with normal sourceObjPos2 through sourceObjPos1 (given to rayPlane as
	 * offset -d) with the result's guide line, buffer edge segment or graph-edge polyline; null
	 * when parallel, not crossing, or the graph edge has no polyline.
	 */
	private Vector3Df intersectStreetFeature(SnapResult result_i, Vector3Df sourceObjPos2, Vector3Df sourceObjPos1, float d) {
		SnapFeature snapFeature = result_i.getSnapFeature();
		if (snapFeature!=null && snapFeature.data instanceof AdHocGuide) {
			AdHocGuide adHocGuide = (AdHocGuide)snapFeature.data;
			Line3Df l = adHocGuide.getMainLine();
			RayPlane3DResult intersection3D = IntersectionUtilities.rayPlane(l.getV0(), l.getDir(), sourceObjPos2, -d, null);
			if (intersection3D.type != IntersectionUtilities.RayPlane3DResult.Type.PARALLEL) {
				return intersection3D.point;
			}
		} else if (result_i.getSnapObject() instanceof C3DBufferGeometry.Edge) {
			C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge)result_i.getSnapObject();
			SegmentPlane3DResult intersection3D = IntersectionUtilities.segmentPlane3D(edge.getVertex(0).getPosition(null), edge.getVertex(1).getPosition(null), sourceObjPos2, sourceObjPos1, null);
			if (intersection3D.type ==  IntersectionUtilities.SegmentPlane3DResult.Type.INTERSECTING) {
				return intersection3D.point;
			} 
		} else if (result_i.getSnapObject() instanceof CEGraphEdge) {
			Vector3Df[] polyline = ((CEGraphEdge)result_i.getSnapObject()).getPolyline();
			if (polyline==null) {
				return null;
			}
			
			SegmentPlane3DResult intersection3D = IntersectionUtilities.polylinePlane3D(polyline, polyline.length, sourceObjPos2, sourceObjPos1, null);
			if (intersection3D.type ==  IntersectionUtilities.SegmentPlane3DResult.Type.INTERSECTING) {
				return intersection3D.point;
			}
		}
		
		return null;
	}
	
	/**
	 * Adds street-feature results where each street plane crosses lines already snapped, or hands
	 * off to the terrain variant when nothing or terrain was hit first; does nothing unless
	 * STREET_FEATURES is enabled.
	 */
	private void snapToStreetFeatures(SnapTargets targets, C3DContext context, List<ISnapConstraint> constraints, SnapResults results, IntersectionData isectData) {
		if (!targets.isSnappingTypeEnabled(SnappingType.STREET_FEATURES)) {
			return;
		}
		
		if (results.isEmpty() || results.getFirstSnapResult().getSnapObject() instanceof IC3DTerrain) {
			this.snapToStreetFeaturesTerrain(targets, context, constraints, results, isectData);
			return;
		}
		
		// The primary result must lie on an edge; otherwise no street snaps are added.
		if (results.getFirstSnapResult().getSnapEdge()==null) {
			return;
		}
		
		// The count is fixed before the loops, so results appended here are not intersected again.
		int numSnaps = results.size();
		SnapFeature[] relevantFeatures = snapFeatures.stream().filter(f -> f.snappingType == SnappingType.STREET_FEATURES).toArray(SnapFeature[]::new);
		for (SnapFeature feature : relevantFeatures) {
			Vector3Df sourceObjPos1 = feature.sourceObjPos1;
			Vector3Df sourceObjPos2 = feature.sourceObjPos2;
			float d = sourceObjPos2.dot(sourceObjPos1);
			for (int i=0; i<numSnaps; ++i)  {
				SnapResult result_i = results.getSnapResult(i);
				
				// Radius of 7 viewport units converted at each result's position.
				float snapRadius = context.mapViewportToRenderScale(result_i.getSnapPosition(), 7.0f);
				Vector3Df intersectionPos = this.intersectStreetFeature(result_i, sourceObjPos2, sourceObjPos1, d);
				if (intersectionPos==null) {
					continue;
				}
				
				if (result_i.getSnapPosition().distance(intersectionPos) > snapRadius) {
					continue;
				}
				// Crossings at the feature's own source point are ignored.
				if (sourceObjPos1.distance(intersectionPos) < 0.001f) {
					// Ignore project onto source point
					continue;
				}
				
				if (feature.snapFeatureType == SnapFeatureType.STREET_PROLONGATION) {
					// For prolongation features, a horizontal vector built from the z and x
					// components of sourceObjPos2 decides the side: crossings where its dot with
					// (crossing - source) is positive are dropped.
					Vector3Df prolongationVec = new Vector3Df(sourceObjPos2.c[2], 0.0, sourceObjPos2.c[0]);
					if (prolongationVec.dot(intersectionPos.sub(sourceObjPos1))>0) {
						continue;
					}
				}
				
				if (constraints!=null && constraints.stream().anyMatch(constraint -> constraint.filterPoint(intersectionPos))) {
					continue;
				}
				
				// Keeps the crossed object as sourceObject, which combineSnapResults compares with
				// the primary edge.
				StreetFeatureSnapObject snapObj = new StreetFeatureSnapObject(sourceObjPos1, intersectionPos, result_i.getSnapObject());
				
				SnapResult newResult = new SnapResult(snapObj, feature, SnapResult.SnapType.Edge, targets.isValidSnap(result_i.getSnapObject(), intersectionPos));
				
				newResult.setSnapPosition(intersectionPos);
				results.add(newResult);
			}
		}
	}

	/**
	 * Street snapping on terrain: finds street planes passing near the terrain point, puts the
	 * nearest matching crossings in front of the existing results and moves the terrain result
	 * onto the best crossing.
	 */
	private void snapToStreetFeaturesTerrain(SnapTargets targets, C3DContext context, List<ISnapConstraint> constraints, SnapResults results, IntersectionData isectData) {
		SnapResult terrainResult = null;
		Vector3Df intersectionPosTerrain = null;
		if (results.size()>0 && results.getFirstSnapResult().getSnapObject() instanceof IC3DTerrain) {
			terrainResult = results.getFirstSnapResult(); 
			intersectionPosTerrain = terrainResult.getSnapPosition();
		} else {
			// Without a terrain result the 2D pick position is mapped onto the terrain; no
			// position means no street snaps.
			intersectionPosTerrain = ToolUtilities.mapToTerrain(context, isectData.pos2D);
		}
		
		if (intersectionPosTerrain==null) {
			return;
		}
		
		SnapFeature[] relevantFeatures = snapFeatures.stream().filter(f -> f.snappingType == SnappingType.STREET_FEATURES).toArray(SnapFeature[]::new);
		TreeMap<Float, ArrayList<SnapResult>> newResults = new TreeMap<>();
		for (SnapFeature feature : relevantFeatures) {
			Vector3Df sourceObjPos1 = feature.sourceObjPos1;
			Vector3Df sourceObjPos2 = feature.sourceObjPos2;
			float d = sourceObjPos2.dot(sourceObjPos1);
			
			float snapRadius = context.mapViewportToRenderScale(intersectionPosTerrain, 7.0f);
				
			// Absolute distance of the terrain point from the feature plane, used both for the
			// radius test and as the sort key.
			float distance = Math.abs(GeometryUtilities.distanceToPlane(sourceObjPos2, d, intersectionPosTerrain));
			if (distance > snapRadius) {
				continue;
			}
			if (sourceObjPos1.distance(intersectionPosTerrain) < 0.001f) {
				// Ignore project onto source point
				continue;
			}
			
			
			// Nearest point on the plane, lifted back onto the terrain whenever that projection
			// succeeds.
			Vector3Df intersectionPos = GeometryUtilities.closestPointOnPlane(sourceObjPos2, d, intersectionPosTerrain);
			Vector3Df intersectionPosOnMap = context.calcTerrainProjectionFromRendercoords(intersectionPos);
			if (intersectionPosOnMap!=null) {
				intersectionPos.set(intersectionPosOnMap);
			}
			
			if (feature.snapFeatureType == SnapFeatureType.STREET_PROLONGATION) {
				Vector3Df prolongationVec = new Vector3Df(sourceObjPos2.c[2], 0.0, sourceObjPos2.c[0]);
				if (prolongationVec.dot(intersectionPos.sub(sourceObjPos1))>0) {
					continue;
				}
			}
			
			if (constraints!=null && constraints.stream().anyMatch(constraint -> constraint.filterPoint(intersectionPos))) {
				continue;
			}
			
			// Terrain crossings have no crossed source object.
			StreetFeatureSnapObject snapObj = new StreetFeatureSnapObject(sourceObjPos1, intersectionPos, null);
			
			SnapResult newResult = new SnapResult(snapObj, feature, SnapResult.SnapType.Edge, targets.isValidSnap(snapObj, intersectionPos));
			
			newResult.setSnapPosition(intersectionPos);
			// Equal distances share one list in the TreeMap, whose keys run in ascending order.
			if (newResults.containsKey(distance)) {
				newResults.get(distance).add(newResult);
			} else {
				ArrayList<SnapResult> list = new ArrayList<>(1);
				list.add(newResult);
				newResults.put(distance, list);
			}
		}
		
		if (newResults.isEmpty()) {
			return;
		}
		
		// The first entry holds the smallest distance; its first crossing becomes the reference
		// point.
		float minDist = newResults.firstKey();
		Vector3Df firstIntersection = newResults.firstEntry().getValue().get(0).getSnapPosition();
		
		if (terrainResult!=null) {
			terrainResult.setSnapPosition(firstIntersection);
		}
		
		// Results are rebuilt: matching street results first, then the old results in their
		// previous order.
		SnapResults copyResults = new SnapResults();
		copyResults.set(results);
		results.clear();
		
		// Sort ascending
		for (Map.Entry<Float, ArrayList<SnapResult>> e: newResults.entrySet()) {
			// Only groups within 0.001 of the smallest distance are used, and from them only
			// crossings within squared distance 0.001 of the reference point; keys 2.0, 2.0005 and
			// 2.5 keep the first two groups.
			if (e.getKey()-minDist > 0.001f) {
				break;
			}
			for (SnapResult r : e.getValue()) {
				if (firstIntersection.distanceSquared(r.getSnapPosition())<0.001f) {
					results.add(r);
				}
			}
		}
		
		for (int i=0; i<copyResults.size(); ++i) {
			results.add(copyResults.getSnapResult(i));
		}
	}
	
	/**
	 * Line of a result: the guide's main line when the feature data is an AdHocGuide, the
	 * endpoints of a buffer edge, otherwise null.
	 */
	private static Line3Df getSnappedEdgeOrGuideLine(SnapResult result_i) {
		Line3Df line = null;
		SnapFeature snapFeature = result_i.getSnapFeature();
		if (snapFeature!=null && snapFeature.data instanceof AdHocGuide) {
			AdHocGuide adHocGuide = (AdHocGuide)snapFeature.data;
			line = adHocGuide.getMainLine();
		} else if (result_i.getSnapObject() instanceof C3DBufferGeometry.Edge) {
			C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge)result_i.getSnapObject();
			line = new Line3Df(edge.getVertex(0).getPosition(null), edge.getVertex(1).getPosition(null));
		}
		return line;
	}

	/**
	 * Takes the first result lying on an edge or guide line; each start-line-perpendicular feature
	 * adds a result where that line crosses the plane through the feature point with the feature
	 * direction as normal, if the crossing is near that result's snap.
	 */
	private void snapToStartLinePerpendiculars(SnapTargets targets, C3DContext context, List<ISnapConstraint> constraints, SnapResults results) {
		SnapResult snapResult = null;
		Line3Df line = null;
		for (int i=0, s=results.size(); i<s && line==null; ++i)  {
			snapResult = results.getSnapResult(i);
			line = this.getSnappedEdgeOrGuideLine(snapResult);
		}
		
		if (line==null) {
			return;
		}
		
		SnapFeature[] relevantFeatures = snapFeatures.stream().filter(f -> f.snapFeatureType == SnapFeatureType.START_LINE_PERPENDICULAR).toArray(SnapFeature[]::new);
		for (SnapFeature feature : relevantFeatures) {
			Vector3Df sourceObjPos1 = feature.sourceObjPos1;
			Vector3Df sourceObjPos2 = feature.sourceObjPos2;
			// Plane offset -(normal·point), in the form rayPlane receives it.
			float d = -sourceObjPos2.dot(sourceObjPos1);
			
			// Radius of 7 viewport units at the chosen result's snap position.
			float smallTrashHold = context.mapViewportToRenderScale(snapResult.getSnapPosition(), 7.0f);
				
			// Process
			Vector3Df lineVec = line.getDir();
			RayPlane3DResult intersection3D = IntersectionUtilities.rayPlane(line.getV0(), lineVec, sourceObjPos2, d, null);
			if (intersection3D.type == IntersectionUtilities.RayPlane3DResult.Type.PARALLEL) {
				continue;
			}
			if (snapResult.getSnapPosition().distance(intersection3D.point)> smallTrashHold) {
				continue;
			}
			if (sourceObjPos1.distance(intersection3D.point) < 0.001f) {
				// Ignore project onto source point
				continue;
			}			
			if (constraints!=null && constraints.stream().anyMatch(constraint -> constraint.filterPoint(intersection3D.point))) {
				continue;
			}
			
			// obj is set before the result is made so findSnappingFeature links it to this
			// feature; initFeatureGizmos draws from this line's start.
			feature.obj = new Line3Df(sourceObjPos1, intersection3D.point);
			
			results.add(getSnapResultFromObject(feature.obj, intersection3D.point, targets, snapFeatures));
		}
	}
	
	/**
	 * Adds vertex hits where guide extension lines meet faces or terrain also hit by the ray; a
	 * line entry counts as a guide only when it maps to a GUIDE_LINE_EXTENSION feature.
	 */
	private void snapToGuideIntersections(RayIntersectionResult snapResult, C3DContext context, IntersectionData isectData) {
		HashSet<C3DBufferGeometry.Face> faces = new HashSet<C3DBufferGeometry.Face>();
		HashSet<Line3Df> guideLines = new HashSet<Line3Df>();
		HashSet<IC3DTerrain> terrains = new HashSet<IC3DTerrain>();
		
		for (RayIntersectionResult.Entry resultEntry : snapResult.data) { 
			C3DBufferGeometry.Face face = isFace(resultEntry.object);
			if (face != null) {
				faces.add(face);
			} else if (resultEntry.object instanceof IC3DTerrain) {
				terrains.add((IC3DTerrain)resultEntry.object);
			} else if (resultEntry.object instanceof Line3Df) {
				SnapFeature feature = findSnappingFeature(snapFeatures, resultEntry.object);
				if (feature!=null && feature.snapFeatureType==SnapFeatureType.GUIDE_LINE_EXTENSION) {
					guideLines.add((Line3Df)resultEntry.object);
				}
			}
		}
		
		// Nothing is added without at least one guide line and at least one face or terrain.
		if (!guideLines.isEmpty() && (!faces.isEmpty() || !terrains.isEmpty())) {
			for (Line3Df guideLine : guideLines) {
				for (IC3DTerrain terrain : terrains) {
					// Terrain crossing along the guide from its v0 in its direction; null means
					// none.
					Vector3Df M = context.calculateTerrainObjectIntersection(terrain, guideLine.getV0().toVector3D(), guideLine.getDir().toVector3D());  
					if (M!=null) {
						addGuideIntersectionResult(snapResult, isectData, M, SnappingType.TERRAIN);
					}
				}
				
				for (C3DBufferGeometry.Face face : faces) {
					RayIntersectionResult faceIntersection = new RayIntersectionResult();
					// The face is intersected with a ray running along the guide, and only its
					// first entry is used.
					face.getRayIntersection(context, null, IntersectionModeRay.OBJECT, guideLine.getV0(), guideLine.getDir(), faceIntersection);
					if (faceIntersection.data.size()>0) {
						addGuideIntersectionResult(snapResult, isectData, faceIntersection.data.get(0).isect, SnappingType.SHAPES);
					}
				}
			}
		}
	}

	/**
	 * Registers crossing Y as a zero-length VERTEX line feature in dynamicSnapFeatures and as a
	 * hit entry; points outside the frustum are dropped.
	 */
	private void addGuideIntersectionResult(RayIntersectionResult snapResult, IntersectionData isectData, Vector3Df Y, SnappingType snappingType) {
		boolean valid = OverlapUtilities.pointFrustum3D(isectData.frustumMat, Y);
		if (!valid) {
			return;
		}
		// getSnapResultFromObject later picks Vertex or Edge for this line through isValidLine.
		Line3Df yLine = new Line3Df(Y, Y);
		SnapFeature feature = new SnapFeature(yLine, Y, Y, SnapFeatureType.VERTEX, snappingType, null);
				
		dynamicSnapFeatures.add(feature);
		snapResult.add(yLine, RayIntersectionResult.computeDistance(isectData.rayOrig, isectData.rayDir, Y), Y);		
	}

	/**
	 * Orders hits with the result's own sortEntries, then, when features are handled, moves
	 * entries whose line maps to a feature to the front. Collections.sort is stable, so entries
	 * the comparator finds equal keep the first order.
	 */
	private void sortSnapResults(RayIntersectionResult isectResult, final boolean handleFeatures, List<SnapFeature> snapFeatures) {
		isectResult.sortEntries(false);
		
		if (handleFeatures) {
			Collections.sort(isectResult.data, new Comparator<RayIntersectionResult.Entry>() {
				@Override
				public int compare(RayIntersectionResult.Entry o1, RayIntersectionResult.Entry o2) {
					SnapFeature snapFeature1 = null;
					SnapFeature snapFeature2 = null;
					
					if (o1.object instanceof Line3Df) {
						snapFeature1 = findSnappingFeature(snapFeatures, o1.object);
					}
					if (o2.object instanceof Line3Df) {
						snapFeature2 = findSnappingFeature(snapFeatures, o2.object);
					}
					
					// Two feature entries are ordered by the declaration order of SnapFeatureType.
					if (snapFeature1 != null && snapFeature2 != null) {
						return snapFeature1.snapFeatureType.compareTo(snapFeature2.snapFeatureType);
					}
					
					// Non-feature entries go after feature entries; two non-features compare
					// equal.
					if (snapFeature1 == null && snapFeature2 != null) {
						return 1;
					}
					if (snapFeature1 != null && snapFeature2 == null) {
						return -1;
					}

					return 0;
				}
			});
		}
	}
	
	/**
	 * Drops entries the targets reject or whose kind is not snappable, picks the preferred entry,
	 * and adds its result followed by results for all other remaining entries.
	 */
	private void chooseSnapResults(RayIntersectionResult isectResult, C3DContext context, AbstractToolDispatcher<?> dispatcher, IntersectionData isectData, SnapTargets targets, SnapResults results, List<SnapFeature> snapFeatures) {
		// ToDo: A vertex and edge have both an edge and face, we take the edge even if face is closer?
		
		HashSet<RayIntersectionResult.Entry> entriesToRemove = new HashSet<>();
		for (RayIntersectionResult.Entry resultEntry_i : isectResult.data) {
			IC3DIntersectableObject obj_i = resultEntry_i.object;
			
			// Both checks feed the same set, so failing either removes the entry.
			if (!targets.isValidObject(obj_i, resultEntry_i.sourceObject)) {
				entriesToRemove.add(resultEntry_i);
			}
			
			if (!isValidSnapObject(obj_i, targets)) {
				entriesToRemove.add(resultEntry_i);
			}
		}
		
		isectResult.data.removeAll(entriesToRemove);
		
		if (isectResult.data.size() < 1) {
			return;
		}
		
		RayIntersectionResult.Entry foundResult = getHighestPrioritySnapObject(isectResult, targets, context);
		
		// getSnapResultFromObject yields null for kinds it cannot map, in which case nothing is
		// added.
		SnapResult newSnapResult = foundResult!=null ? getSnapResultFromObject(foundResult.object, foundResult.isect, targets, snapFeatures) : null;
		if (newSnapResult != null) {
			results.add(newSnapResult);
			// The other entries follow in list order, skipping the chosen object by identity.
			results.addAll(getAllValidSnapObject(isectResult, foundResult.object, targets, snapFeatures));
		}
	}
	
	/**
	 * True for projection-on-lines, start-line-perpendicular and street features, whose positions
	 * adjustSecondarySnapResults keeps and whose crossings near segment ends combineSnapResults
	 * still accepts.
	 */
	private static boolean isPreciseLineFeature(SnapFeature snapFeature) {
		if (snapFeature!=null && (snapFeature.snapFeatureType == SnapFeatureType.PROJECTION_ON_LINES || snapFeature.snapFeatureType == SnapFeatureType.START_LINE_PERPENDICULAR || snapFeature.snappingType == SnappingType.STREET_FEATURES)) {
			return true;
		}
		return false;
	}

	/**
	 * Refines secondary results: recasts the view ray through the screen position of the primary
	 * snap, re-intersects each secondary face or edge with it, then removes secondaries more than
	 * 10 viewport units from the primary.
	 */
	private static void adjustSecondarySnapResults(SnapResults results, C3DContext context, IntersectionData isectData) {
		if (results.size() < 2) {
			return;
		}
		
		Vector3Df p3D = results.getSnapPosition();
		
		UIVector posScreen = context.mapToViewport(p3D).getScreenPos();
		// isectData's ray origin and direction are handed to getViewRay and then used by the
		// intersections below.
		context.getViewRay(posScreen, isectData.rayOrig, isectData.rayDir);
		
		for (int i=1; i<results.size(); ++i) {
			SnapResult snapResult = results.getSnapResult(i);
			// Precise line results keep their computed positions.
			if (isPreciseLineFeature(snapResult.getSnapFeature())) {
				// Do not change line results
				continue;
			}
			if (snapResult.getSnapFace() != null) {
				RayIntersectionResult isectResult = new RayIntersectionResult();
				snapResult.getSnapFace().getRayIntersection(context, isectData.frustumMat, IntersectionModeRay.OBJECT, isectData.rayOrig, isectData.rayDir, isectResult);
				if (isectResult.data.size()>0) {
					snapResult.setSnapPosition(isectResult.data.get(0).isect);
				}
			} else if (snapResult.getSnapEdge() != null) {
				RayIntersectionResult isectResult = new RayIntersectionResult();
				snapResult.getSnapEdge().getRayIntersection(context, isectData.frustumMat, IntersectionModeRay.COMPONENTS, isectData.rayOrig, isectData.rayDir, isectResult);
				if (isectResult.data.size()>0) {
					snapResult.setSnapPosition(isectResult.data.get(0).isect);
				}
			} 
		}
		
		float smallTrashHold = context.mapViewportToRenderScale(p3D, 10.0f);

		for (int i=1; i<results.size(); ++i) {
			SnapResult result_i = results.getSnapResult(i);
			if (p3D.distance(result_i.getSnapPosition()) > smallTrashHold) {
				// Removal shifts later results down, so i steps back to test the one that moved
				// into its slot.
				results.remove(i);
				--i;
			}
		}
	}
		
	/**
	 * Distinct valid edge components of all results; with onlyNewPos, only those of results within
	 * 0.001 of the overall snap position.
	 */
	public static List<C3DBufferGeometry.Edge> getAllSnappedEdgeComponents(SnapResults snaps, boolean onlyNewPos) {
		ArrayList<C3DBufferGeometry.Edge> edges = new ArrayList<>();
		// Search results for edges
		for (SnapResult result : snaps.getList()) {
			if (result.getValidSnapEdgeComponent()!=null) {
				if (onlyNewPos) {
					// Filter snap results that are not close to new pos
					float smallTrashHold = 0.001f;
					if (!(result.getSnapPosition().distance(snaps.getSnapPosition()) > smallTrashHold)) {
						CollectionUtilities.addIfUnique(edges, result.getValidSnapEdgeComponent());
					}
				} else {
					CollectionUtilities.addIfUnique(edges, result.getValidSnapEdgeComponent());
				}
			}
		}
		
		return edges;
	}
	
	/**
	 * Valid vertex components in result order; the same vertex can appear more than once.
	 */
	public static List<C3DBufferGeometry.Vertex> getAllSnappedVertexComponents(SnapResults snaps) {
		List<C3DBufferGeometry.Vertex> verts = new ArrayList<C3DBufferGeometry.Vertex>();
		// Search results for vertices
		for (SnapResult result : snaps.getList()) {
			if (result.getValidSnapVertexComponent()!= null) {
				verts.add(result.getValidSnapVertexComponent());
			}
		}
		return verts;
	}
	
	/**
	 * Faces touched by any snapped vertex or edge plus directly snapped faces; the set merges
	 * duplicates.
	 */
	public static Set<C3DBufferGeometry.Face> getAllIndirectlySnappedFaces(SnapResults snaps) {
		// Get all faces from vertices and edges
		Set<C3DBufferGeometry.Face> faces = new HashSet<C3DBufferGeometry.Face>();
		for (SnapResult result : snaps.getList()) {
			if (result.getValidSnapVertexComponent() != null) {
				C3DBufferGeometry.Vertex vertex = result.getValidSnapVertexComponent();
				faces.addAll(C3DBufferGeometry.findFacesFromVertex(vertex.getGeometry(), vertex));
			}
			if (result.getValidSnapEdgeComponent() != null) {
				C3DBufferGeometry.Edge edge = result.getValidSnapEdgeComponent();
				faces.addAll(C3DBufferGeometry.findFacesFromEdge(edge.getGeometry(), edge));
			}
			if (result.getValidSnapFaceComponent() != null) {
				faces.add(result.getValidSnapFaceComponent());
			}
		}
		return faces;
	}

	/**
	 * First valid snap object that resolves to a face, or null.
	 */
	public static C3DBufferGeometry.Face getFirstSnappedFace(SnapResults snaps) {
		C3DBufferGeometry.Face snapFace = null;
		for (SnapResult result : snaps.getList()) {
			snapFace = isFace(result.getValidSnapObject());
			if (snapFace != null) {
				break;
			}
		}
		return snapFace;
	}

	public static SnapResult getFirstSnappedFaceResult(SnapResults results) {
		for (int i=0; i<results.size(); ++i) {
			SnapResult snapRes = results.getSnapResult(i);
			if (isFace(snapRes.getValidSnapObject()) != null) {
				return snapRes;
			}
		}
		return null;
	}
	
	/**
	 * Resolves a hit to a single face: the face itself, or the only face of a derivable source or
	 * geometry; zero or several faces give null.
	 */
	public static C3DBufferGeometry.Face isFace(IC3DIntersectableObject obj) {
		C3DBufferGeometry.Face f = null;
		
		if (obj instanceof C3DBufferGeometry.Face) {
			f = (C3DBufferGeometry.Face)obj;
		} else if (obj instanceof CESingleDerivableSource) {
			C3DBufferGeometry.Components comps = ((CESingleDerivableSource)obj).getComponents(); 
			if (comps.getFaces().length==1) {
				f = comps.getFaces()[0];
			}
		}
		if (f == null && obj instanceof C3DGeometry) {
			C3DBufferGeometry.Components comps = ((C3DGeometry)obj).getComponents();
			if (comps.getFaces().length==1) {
				f = comps.getFaces()[0];
			}
		}
		
		return f;
	}
	
	/**
	 * True when the object kind matches an active target: components for model, shape or
	 * dynamic-shape targets, graph elements, feature lines or terrain. Face-like objects count
	 * only with the FACES target.
	 */
	private static boolean isValidSnapObject(IC3DIntersectableObject obj, SnapTargets targets) {
		boolean isValidSnap = false;
		boolean isFace = targets.isSnappingTo(SnapTarget.FACES) && isFace(obj)!=null;
		if ((targets.isSnappingTo(SnapTarget.MODELS) && (isFace || obj instanceof C3DBufferGeometry.Vertex || obj instanceof C3DBufferGeometry.Edge))
				|| (targets.isSnappingTo(SnapTarget.SHAPE) && (isFace || obj instanceof C3DBufferGeometry.Vertex || obj instanceof C3DBufferGeometry.Edge)) 
				|| (targets.isSnappingTo(SnapTarget.DYNAMIC_SHAPE) && (isFace || obj instanceof C3DBufferGeometry.Vertex || obj instanceof C3DBufferGeometry.Edge))
				|| (targets.isSnappingTo(SnapTarget.GRAPH) && obj instanceof IC3DGraphElement)
				|| (targets.isSnappingTo(SnapTarget.FEATURES) && obj instanceof Line3Df)
				|| (targets.isSnappingTo(SnapTarget.TERRAIN) && obj instanceof IC3DTerrain)
				) {
			isValidSnap = true;
		}
		
		return isValidSnap;
	}
	
	/**
	 * Results for every entry except ignoreObject, compared by identity; unmappable kinds are
	 * skipped.
	 */
	private static List<SnapResult> getAllValidSnapObject(RayIntersectionResult foundResults, Object ignoreObject, SnapTargets targets, Collection<SnapFeature> snapFeatures) {
		List<SnapResult> snapResults = new ArrayList<>();
		for (RayIntersectionResult.Entry resultEntry : foundResults.data) {
			IC3DIntersectableObject obj = resultEntry.object;
			
			if (obj == ignoreObject) {
				continue;
			}
			
			SnapResult snapRes = getSnapResultFromObject(obj, resultEntry.isect, targets, snapFeatures);
			if (snapRes != null) {
				snapResults.add(snapRes);
			}
		}
		
		return snapResults;
	}
		
	/**
	 * Picks the entry to snap to, starting at the first one: a terrain hit yields to a close entry
	 * behind it, edges prefer one of their own vertices, guide lines prefer geometry touching
	 * their ends or lying close behind them, and faces prefer their own vertices or edges.
	 */
	private static RayIntersectionResult.Entry getHighestPrioritySnapObject(RayIntersectionResult foundResults, SnapTargets targets, C3DContext context) {
		if (foundResults.data.size() < 1) {
			return null;
		}
		
		// Where the search for related entries starts; it moves one further when the terrain entry
		// is passed over.
		int startIdx = 1; 		
		RayIntersectionResult.Entry snapResult = foundResults.data.get(0);
		if (foundResults.data.size() == 1) {
			return snapResult;
		}
		
		if (snapResult.object instanceof IC3DTerrain) {
			Vector3Df groundPoint = snapResult.isect;
			
			RayIntersectionResult.Entry nextItem = foundResults.data.get(1);
			
			float thres = context.mapViewportToRenderScale(groundPoint, 5.0f);
			// Terrain wins when the next entry lies more than 5 viewport units further along the
			// ray; with a threshold of 0.2, distances 10 and 10.1 move on to the next entry.
			if (nextItem.distance - snapResult.distance > thres) {
				return snapResult;
			}
			
			snapResult = nextItem;
			++startIdx;
		}
		
		// Vertices and graph nodes are final.
		if (snapResult.object instanceof C3DBufferGeometry.Vertex || snapResult.object instanceof CEGraphNode) {
			
			return snapResult;
			
		} else if (snapResult.object instanceof C3DBufferGeometry.Edge) {
			
			C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge)snapResult.object;
			
			for (int j=startIdx; j<foundResults.data.size(); ++j) {
				RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
				
				if (resultEntry_j.object instanceof C3DBufferGeometry.Vertex) {
					// Vertices are matched by index only, against the edge's two vertex indices.
					int vertexIdx = ((C3DBufferGeometry.Vertex)resultEntry_j.object).getIndex();
					
					if (edge.getVertexIndex(0) == vertexIdx || edge.getVertexIndex(1) == vertexIdx) {
						snapResult = resultEntry_j;
						return snapResult;
					}
				} 
			}
			
			// Edge has no directly related connected vertex, return the edge
			
			return snapResult;
			
		} else if (snapResult.object instanceof CEGraphEdge) {
			CEGraphEdge edge = (CEGraphEdge)snapResult.object;
			
			for (int j=startIdx; j<foundResults.data.size(); ++j) {
				RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
				
				if (resultEntry_j.object instanceof CEGraphNode) {
					if (edge.containsNode((CEGraphNode)resultEntry_j.object)) {
						snapResult = resultEntry_j;
						return snapResult;
					}
				} 
			}
			
			// Edge has no directly related connected vertex, return the edge
			
			return snapResult;
			
		} else if (snapResult.object instanceof Line3Df) {
			// Adhoc Guide Line3D
			Line3Df l = (Line3Df)snapResult.object;
			
			// Squared-distance tolerance for a point coinciding with a guide end.
			final float eps = 0.000001f;
			for (int j=startIdx; j<foundResults.data.size(); ++j) {
				RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
				if (resultEntry_j.object instanceof C3DBufferGeometry.Vertex) {
					Vector3Df pv = ((C3DBufferGeometry.Vertex)resultEntry_j.object).getPosition(null);
					if (l.getV0().distanceSquared(pv) < eps || l.getV1().distanceSquared(pv) < eps) {
						snapResult = resultEntry_j;
	 					return snapResult;
					}
				}
			}
			for (int j=startIdx; j<foundResults.data.size(); ++j) {
				RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
				if (resultEntry_j.object instanceof C3DBufferGeometry.Edge) {
					Vector3Df p0 = ((C3DBufferGeometry.Edge)resultEntry_j.object).getVertex(0).getPosition(null);
					Vector3Df p1 = ((C3DBufferGeometry.Edge)resultEntry_j.object).getVertex(1).getPosition(null);
					if (l.getV0().distanceSquared(p0) < eps 
							|| l.getV1().distanceSquared(p0) < eps
							|| l.getV0().distanceSquared(p1) < eps
							|| l.getV1().distanceSquared(p1) < eps				
					) {
						snapResult = resultEntry_j;
	 					return snapResult;
					}
				}
			}
			
			// Threshold at the first hit's point; applied to the first vertex or node, then the
			// first edge, behind the line.
			float thres = context.mapViewportToRenderScale(foundResults.data.get(0).isect, 5.0f);
			for (int j=startIdx; j<foundResults.data.size(); ++j) {
				RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
				if ((resultEntry_j.object instanceof C3DBufferGeometry.Vertex) ||
						(resultEntry_j.object instanceof CEGraphNode)) {
					if (!(resultEntry_j.distance - snapResult.distance > thres)) {
						snapResult = resultEntry_j;
	 					return snapResult;
					}
					// Only the first vertex or node is tested; a distant one ends this search.
					break;
				}
			}
			for (int j=startIdx; j<foundResults.data.size(); ++j) {

				RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
				if ((resultEntry_j.object instanceof C3DBufferGeometry.Edge) ||
						(resultEntry_j.object instanceof CEGraphEdge)) {
					if (!(resultEntry_j.distance - snapResult.distance > thres)) {
						snapResult = resultEntry_j;
	 					return snapResult;
					}
					break;
				}
			}
		} else {
			
			C3DBufferGeometry.Face face = isFace(snapResult.object);
			
			if (face != null) {
				// Try to get directly coupled vertex or edge
				for (int j=startIdx; j<foundResults.data.size(); ++j) {
					RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
					
					if (resultEntry_j.object instanceof C3DBufferGeometry.Vertex && hasFaceVertex(face, (C3DBufferGeometry.Vertex)resultEntry_j.object)) {
						snapResult = resultEntry_j;
						return snapResult;
					}
				}
				
				for (int j=startIdx; j<foundResults.data.size(); ++j) {
					RayIntersectionResult.Entry resultEntry_j = foundResults.data.get(j);
					if (resultEntry_j.object instanceof C3DBufferGeometry.Edge && ((C3DBufferGeometry.Edge)resultEntry_j.object).getFace() == face) {
						snapResult = resultEntry_j;
						return snapResult;
					}
				}
				
				// No related component: a new entry on the resolved face, so a derivable source or
				// geometry is replaced by its face.
				return new RayIntersectionResult.Entry(face, snapResult.distance, snapResult.isect, null, 0, null);
			}
		
		}
		
		
		// Otherwise the current candidate is returned unchanged.
		return snapResult;
	}
	
	/**
	 * Maps a hit to a SnapResult: vertices and graph nodes as Vertex, edges as Edge, feature lines
	 * as Edge or Vertex by isValidLine with their feature looked up, face-like objects as Face via
	 * isFace, terrain as Terrain. Null for other kinds or a face-like object without exactly one
	 * face.
	 */
	private static SnapResult getSnapResultFromObject(IC3DIntersectableObject obj, Vector3Df isect, SnapTargets targets, Collection<SnapFeature> snapFeatures) {
		IC3DIntersectableObject snapObj = null;
		SnapType snapType = null;
		SnapFeature snapFeature = null;
		
		if (obj instanceof C3DBufferGeometry.Vertex || obj instanceof CEGraphNode) {
			snapObj = obj;
			snapType = SnapType.Vertex;
		} else if (obj instanceof C3DBufferGeometry.Edge || obj instanceof CEGraphEdge) {
			snapObj = obj;
			snapType = SnapType.Edge;
		} else if (obj instanceof Line3Df) {
			snapObj = obj;
			
			Line3Df adhoc = (Line3Df)obj;
			if (adhoc.isValidLine()) {
				snapType = SnapType.Edge;
			} else {
				snapType = SnapType.Vertex;
			}
			
			// Find related Snapping Feature
			snapFeature = findSnappingFeature(snapFeatures, obj);
			
		} else if (obj instanceof C3DBufferGeometry.Face || obj instanceof CESingleDerivableSource || obj instanceof C3DGeometry) {
			snapObj = isFace(obj);
			snapType = SnapType.Face;
		} else if (obj instanceof IC3DTerrain) {
			snapObj = obj;
			snapType = SnapType.Terrain;
		}
		
		if (snapObj == null) {
			return null;
		}
				
		// Calculate snap position
		Vector3Df snapPos = null;
		// Vertices and graph nodes snap to their exact position rather than to the ray hit.
		if (snapObj instanceof C3DBufferGeometry.Vertex) {
			snapPos = ((C3DBufferGeometry.Vertex)snapObj).getPosition(null);
		} else if (obj instanceof CEGraphNode) {
			snapPos = new Vector3Df(((CEGraphNode)obj).getPosition());
		} else {
			snapPos = isect.vec();
		}
		
		// The targets decide validity for the object and position; invalid results are still
		// returned with the flag set.
		boolean isValidSnap = targets.isValidSnap(snapObj, snapPos);
		
		SnapResult newSnapResult = new SnapResult(snapObj, snapFeature, snapType, isValidSnap);
		newSnapResult.setSnapPosition(snapPos);
		
		return newSnapResult;
	}
		
	/**
	 * Non-face results on the given geometry, optionally only those within 0.001 of the overall
	 * snap position; returns null rather than an empty list.
	 */
	public static List<SnapResult> findSnapObjectsIgnoreFacesnap(SnapResults results, CEGeometry geometryToSearchFor, boolean onlyNewPos) {
		List<SnapResult> geometryResults = new ArrayList<>();
		if (results.size()==0) {
			return null;
		}
		
		final Vector3Df snapPos = results.getSnapPosition();
		for (SnapResult result : results.getList()) {
			if (getSnappedGeometry(result)==geometryToSearchFor && result.getValidSnapFace()==null) {
				if (onlyNewPos) {
					float smallTrashHold = 0.001f;
					if (!(snapPos.distance(result.getSnapPosition()) > smallTrashHold)) {
						geometryResults.add(result);
					}
				} else {
					geometryResults.add(result);
				}
			}
		}
		
		if (geometryResults.size() > 0) {
			return geometryResults;
		}
		return null;
	}
	
	/**
	 * First non-face result on the given geometry, or the first non-face result of all when the
	 * geometry is null.
	 */
	public static SnapResult findFirstSnapObjectIgnoreFacesnap(SnapResults results, CEGeometry geometryToSearchFor) {
		for (SnapResult result : results.getList()) {
			if (result.getValidSnapFace() == null) {
				if (geometryToSearchFor != null && getSnappedGeometry(result) == geometryToSearchFor) {
					return result;
				} else if (geometryToSearchFor == null) {
					// No geometry given: return first result without face snap
					return result;
				}
			}
		}
		return null;
	}
	
	//------------------
	//----- UTILS ------
	//------------------
	
	private static boolean hasFaceVertex(C3DBufferGeometry.Face face, C3DBufferGeometry.Vertex vertex) {
		if (face.getSuperObject() != vertex.getSuperObject()) {
			return false;
		}
		
		return face.hasVertexIdx(vertex.getIndex()); 
	}
	
	
	//------------------
	//----- Draw UI ----
	//------------------
	
	private List<Vector3Df> initFeatureGizmos(AbstractToolDispatcher<?> dispatcher, SnapResult[] results, Vector3Df snapPosition, C3DColor highlightColor) {
		List<Vector3Df> orthogonalVecs = new ArrayList<>();
		boolean addedTangentGizmo = false;
		
		for (SnapResult result_i : results) {
			Line3Df resultLine = (Line3Df)result_i.getSnapObject();			
			SnapFeature feature = result_i.getSnapFeature();
			Vector3Df diff = null; 
			switch (feature.snapFeatureType) {
			case VERTEX:
				this.ui.addGizmoVertex(snapPosition, highlightColor);
				break;
			case NINETY_DEGREE:
			case START_LINE_PERPENDICULAR:
				// Connects two lines from result_i.getSnapPosition() over resultLine.p0 and feature.p1. p1-p0 is diff vec
				ui.addGizmoLine(resultLine.getV0(), snapPosition, highlightColor);
				if (feature.data != null) {
					ui.addGizmoOrtho(feature.sourceObjPos1, feature.sourceObjPos2, resultLine.getDir(), highlightColor);
					
					if (feature.data instanceof AdHocGuide) {
						AdHocGuide g = (AdHocGuide)feature.data;
						g.setSnapExtension(resultLine.getV0());
						this.guideLayer.updateUI();
					} else if (feature.data instanceof Line3Df) {
						Line3Df sourceLine = (Line3Df)feature.data;
						highlightEdge(sourceLine.getV0(), sourceLine.getV1(), dispatcher);
					}
				}
				diff = resultLine.getV0().sub(snapPosition).normalize();
				orthogonalVecs.add(diff);
				break;
			case PARALLEL:
				if (feature.data instanceof AdHocGuide) {
					highlightGuide((AdHocGuide)feature.data);
				} else {
					highlightEdge(feature.sourceObjPos1, feature.sourceObjPos2, dispatcher);
				}
				ui.addGizmoParallel(resultLine, snapPosition, highlightColor);
				orthogonalVecs.add(resultLine.getDir());
				break;
			case LINE_EXTENSION:
				ui.addGizmoLineExtension(feature.sourceObjPos1, feature.sourceObjPos2, snapPosition, highlightColor);
				orthogonalVecs.add(feature.sourceObjPos1.sub(snapPosition).normalize());
				break;
			case GUIDE_LINE_EXTENSION:
				AdHocGuide g = (AdHocGuide)feature.data;
				g.setSnapExtension(snapPosition);
				highlightGuide(g);				
				orthogonalVecs.add(g.getMainLine().getDir());				
				break;
			case GLOBAL_AXIS:
				ui.addGizmoExtraLine(resultLine.getV0(), resultLine.getV1(), highlightColor);
				orthogonalVecs.add(resultLine.getDir());
				break;
			case NINETY_DEGREE_TANGENT: {
					Vector3Df prolongatedSnapVec = feature.sourceObjPos1.sub(feature.sourceObjPos2).normalize();
					Vector3Df projectedPos = GeometryUtilities.closestPointOnLine(feature.sourceObjPos1, prolongatedSnapVec, snapPosition);
					Vector3Df orthoVec = snapPosition.sub(projectedPos).normalize();
					
					ui.addGizmoOrtho(projectedPos, feature.sourceObjPos1.sub(projectedPos).normalize(), orthoVec, highlightColor);
					ui.addGizmoLine(projectedPos, snapPosition, highlightColor);
					ui.addGizmoLine(projectedPos, feature.sourceObjPos1, highlightColor);
					
					diff = projectedPos.sub(snapPosition).normalize(); // from feature pos to drop position
					orthogonalVecs.add(diff);
				}
				break;
			case PARALLEL_TANGENT:
				// The tangent gizmo and its direction are added once however many PARALLEL_TANGENT
				// results arrive; the extended parallel is drawn for each.
				if (!addedTangentGizmo) {
					ui.addGizmoParallelTangent(feature.sourceObjPos1, feature.sourceObjPos2, snapPosition, highlightColor);
					orthogonalVecs.add(feature.sourceObjPos1.sub(feature.sourceObjPos2).normalize());
					addedTangentGizmo = true;
				}
				ui.addGizmoParallelExtended(feature.sourceObjPos1, feature.sourceObjPos2, highlightColor);
				break;
			case PROJECTION_ON_LINES:
				// snapToLineProjections stores the list of line directions in data.
				assert feature.data != null && feature.data instanceof ArrayList;
				ArrayList<Vector3Df> otherDirs = (ArrayList<Vector3Df>)feature.data;
				ui.addGizmoLine(feature.sourceObjPos1, feature.sourceObjPos2, highlightColor);
				Vector3Df feature_vec = feature.sourceObjPos1.sub(feature.sourceObjPos2).normalize();
				// One right-angle mark at the foot for each line the projection meets.
				for (Vector3Df orthoNinetyDegVec : otherDirs) {
					ui.addGizmoOrtho(feature.sourceObjPos2, feature_vec, orthoNinetyDegVec, highlightColor);	
				}
				
				orthogonalVecs.add(feature_vec);
				break;
			case EDGE_CENTER:
				ui.addGizmoCenter(snapPosition, highlightColor);
				break;
			default:
				break;
			}
		}
		
		return orthogonalVecs;
	}
	
	/**
	 * Draws street-feature gizmos from the first result's source point: a non-fading line to the
	 * snap, short direction marks for curved edges, right-angle marks for STREET_ORTHO features,
	 * and hover for straight edges.
	 */
	private void updateStreetFeatureUI(C3DContext context, SnapResult[] results, List<Vector3Df> orthogonalVecs, List<IC3DObject> snappedObjs, Vector3Df snapPosition, C3DColor highlightColor) {
		if (results.length == 0) {
			return;
		}
		SnapFeature feature = results[0].getSnapFeature();
		Vector3Df start = feature.sourceObjPos1;
		Vector3Df drawDir = snapPosition.sub(start).normalize();
		// Reverse of the draw direction flattened to y 0.
		Vector3Df dirGizmoEnd = new Vector3Df(-drawDir.c[0], 0.0f, -drawDir.c[2]);
		
		// Mark length: TANGENT_HIGHLIGHT_LENGTH viewport units converted at the start point.
		float scale = context.mapViewportToRenderScale(start, SnapperUI.TANGENT_HIGHLIGHT_LENGTH);
		
		orthogonalVecs.add(drawDir);
		for (SnapResult result : results) {
			feature = result.getSnapFeature();
			assert feature.data instanceof CEGraphEdge;
			// Street feature data is the graph edge given to addStreetFeature.
			CEGraphEdge edge = (CEGraphEdge)feature.data;
			boolean isStraight = edge.isStraight();
			
			if (isStraight) {
				((List)snappedObjs).add(edge);
			} else {
				if (feature.snapFeatureType == SnapFeatureType.STREET_ORTHO) {
					Vector3Df orthogonal = new Vector3Df(feature.sourceObjPos2.c[0], 0.0f, feature.sourceObjPos2.c[2]);
					ui.addGizmoLine(start, orthogonal.toLength(scale).addEq(start), highlightColor); 
				} else {
					ui.addGizmoLine(start, dirGizmoEnd.toLength(scale).addEq(start), highlightColor);
				}
			}
			
			ui.addGizmoLineNoFadeOut(start, snapPosition, highlightColor);
			
			if (feature.snapFeatureType == SnapFeatureType.STREET_ORTHO) {
				ui.addGizmoOrtho(start, feature.sourceObjPos2, drawDir, highlightColor);
			}
		}
	}

	/**
	 * Cross product of the unit direction p0 to p1 with snapPos; addNinetyDegree passes its
	 * knownPoint here.
	 */
	private static Vector3Df calcOrthogonalVector(Vector3Df p0, Vector3Df p1, Vector3Df snapPos) {
		Vector3Df prolongVec = p1.sub(p0).normalize();
		return prolongVec.cross(snapPos, null);
	}

	/**
	 * Lookup by reference, not equality; the first feature whose obj is this very object wins.
	 */
	public static SnapFeature findSnappingFeature(Collection<SnapFeature> snapFeatures, IC3DIntersectableObject searchObj) {
		for (SnapFeature feature : snapFeatures) {
			if (feature.obj == searchObj) {
				return feature;
			}
		}
		
		return null;
	}

	private static void addSnappingFeature(Collection<SnapFeature> snapFeatures, Vector3Df normal, Vector3Df prolongatedSnapVec, Vector3Df prolongatedSnapVec2, Vector3Df sourceObjPos1, Vector3Df sourceObjPos2, SnapFeatureType snapFeatureType, C3DContext context, SnappingType snappingType) {
		addSnappingFeature(snapFeatures, normal, prolongatedSnapVec, prolongatedSnapVec2, sourceObjPos1, sourceObjPos2, snapFeatureType, context, snappingType, null);
	}
	
	private static void addSnappingFeature(Collection<SnapFeature> snapFeatures, Vector3Df normal, Vector3Df snapPos, Vector3Df sourceObjPos1, Vector3Df sourceObjPos2, SnapFeatureType snapFeatureType, C3DContext context, SnappingType snappingType) {
		addSnappingFeature(snapFeatures, normal, snapPos, sourceObjPos1, sourceObjPos2, snapFeatureType, context, snappingType, null);
	}


	/**
	 * Core builder: two lines of length scale along normal, one from prolongatedSnapVec forwards
	 * and one from prolongatedSnapVec2 backwards, each a feature with the same sources and data.
	 * scale is the viewport width converted to render units, at least 3000; normal (1,0,0), both
	 * starts at the origin and scale 3000 give (0,0,0)-(3000,0,0) and (0,0,0)-(-3000,0,0).
	 */
	private static void addSnappingFeature(Collection<SnapFeature> snapFeatures, Vector3Df normal, Vector3Df prolongatedSnapVec, Vector3Df prolongatedSnapVec2, Vector3Df sourceObjPos1, Vector3Df sourceObjPos2, SnapFeatureType snapFeatureType, C3DContext context, SnappingType snappingType, Object data) {
		float maxLength = context.getViewport().getSize().getGL().x();
		float scale = Math.max(context.mapViewportToRenderScale(prolongatedSnapVec, maxLength), 3000f);
		
		Vector3Df prolongVec = new Vector3Df(normal);
		prolongVec.mulEq(scale);

		Vector3Df goLeftVec = prolongVec.negate(null);
		
		//p0
		Vector3Df p0 = prolongatedSnapVec.add(prolongVec);

		Line3Df line0 = new Line3Df(prolongatedSnapVec, p0);
		
		snapFeatures.add(new SnapFeature(line0, sourceObjPos1, sourceObjPos2, snapFeatureType, snappingType, data));
		
		//p1
		Vector3Df p1 = prolongatedSnapVec2.add(goLeftVec);

		Line3Df line1 = new Line3Df(prolongatedSnapVec2, p1);
		snapFeatures.add(new SnapFeature(line1, sourceObjPos1, sourceObjPos2, snapFeatureType, snappingType, data));
	}

	/**
	 * Both lines start at snapPos.
	 */
	private static void addSnappingFeature(Collection<SnapFeature> snapFeatures, Vector3Df normal, Vector3Df snapPos, Vector3Df sourceObjPos1, Vector3Df sourceObjPos2, SnapFeatureType snapFeatureType, C3DContext context, SnappingType snappingType, Object data) {
		addSnappingFeature(snapFeatures, normal, snapPos, snapPos, sourceObjPos1, sourceObjPos2, snapFeatureType, context, snappingType, data);
	}
	
	/**
	 * A zero normal makes both lines zero-length at pos.
	 */
	public static void addVertex(Collection<SnapFeature> snapFeatures, Vector3Df pos, C3DContext context, SnappingType snappingType) {
		addSnappingFeature(snapFeatures, Vector3Df.ZERO, pos, pos, pos, SnapFeatureType.VERTEX, context, snappingType);
	}
	
	public static void addGlobalAxes(Collection<SnapFeature> snapFeatures, Vector3Df pos, C3DContext context) {
		if (pos != null) {
			// Axes along x and z only; no vertical axis is added.
			addSnappingFeature(snapFeatures, new Vector3Df(1.0f, 0.0f, 0.0f), pos, pos, null, SnapFeatureType.GLOBAL_AXIS, context, SnappingType.GLOBAL_AXIS);
			addSnappingFeature(snapFeatures, new Vector3Df(0.0f, 0.0f, 1.0f), pos, pos, null, SnapFeatureType.GLOBAL_AXIS, context, SnappingType.GLOBAL_AXIS);
		}
	}
	
	public static void addLocalAxes(Collection<SnapFeature> snapFeatures, Vector3Df pos, Vector3Df dir, C3DContext context) {
		if (pos != null) {
			// Local axis through pos along dir, typed GLOBAL_AXIS; its null snapping type keeps
			// snapToFeatures from filtering it by type.
			addSnappingFeature(snapFeatures, dir, pos, pos, null, SnapFeatureType.GLOBAL_AXIS, context, null);
		}
	}
	
	public static void addProjectionOnLineFeature(Collection<SnapFeature> snapFeatures, Vector3Df pos) {
		if (pos != null) {
			// Only the point is set; snapToLineProjections fills the line, foot and directions.
			snapFeatures.add(new SnapFeature(null, pos, null, SnapFeatureType.PROJECTION_ON_LINES, null, null));
		}
	}
	
	
	/**
	 * Adds a start-line-perpendicular feature at the snap position of a result on an edge or guide
	 * line, with the line direction as plane normal.
	 */
	public static void addStartLinePerpendicular(Collection<SnapFeature> snapFeatures, SnapResult snapRes) {
		if (snapRes==null) {
			return;
		}
		Line3Df snappedLine = getSnappedEdgeOrGuideLine(snapRes);
		if (snappedLine==null) {
			return;
		}
		
		// data is the edge's line for buffer edges, else the feature's own data, which
		// initFeatureGizmos reads.
		Object data = null;
		if (snapRes.getSnapObject() instanceof C3DBufferGeometry.Edge) {
			data = snappedLine;
		} else if (snapRes.getSnapFeature()!=null) {
			data = snapRes.getSnapFeature().data;
		}
		
		Vector3Df dir = snappedLine.getDir();
	
		Vector3Df center = snappedLine.getCenter();
		Vector3Df toPreviousStartFromCenter = center.sub(snapRes.getSnapPosition());
		// Flipped to point from the snap position towards the line centre; for line
		// (0,0,0)-(10,0,0) with direction (1,0,0) snapped at (10,0,0), the offset (-5,0,0) gives a
		// negated direction.
		if (toPreviousStartFromCenter.dot(dir) < 0.0f) {
			dir.negateEq();
		}
		
		snapFeatures.add(new SnapFeature(null, snapRes.getSnapPosition(), dir, SnapFeatureType.START_LINE_PERPENDICULAR, null, data)); 
	}

	/**
	 * One feature at each end, the second with the negated direction, so both point along the line
	 * inwards from their end.
	 */
	public static void addStartLinePerpendicularAtLineEnds(Collection<SnapFeature> snapFeatures, Line3Df snapLine) {
		if (snapLine==null) {
			return;
		}
		
		Vector3Df dir = snapLine.getDir();
		
		snapFeatures.add(new SnapFeature(null, snapLine.getV0(), dir, SnapFeatureType.START_LINE_PERPENDICULAR, null, null)); 
		snapFeatures.add(new SnapFeature(null, snapLine.getV1(), dir.negate(), SnapFeatureType.START_LINE_PERPENDICULAR, null, null)); 
	}
	
	public static void addNinetyDegree(Collection<SnapFeature> snapFeatures, Vector3Df snapPos, Vector3Df p0, Vector3Df p1, Vector3Df knownPoint, C3DContext context, SnappingType snappingType) {
		addNinetyDegree(snapFeatures, snapPos, p0, p1, knownPoint, context, snappingType, new Line3Df(p0, p1));
	}
	
	/**
	 * Adds ninety-degree lines through snapPos along the normal from calcOrthogonalVector. If an
	 * existing ninety-degree line at the same position runs along that normal in the opposite
	 * sense, p1 becomes p0, so sourceObjPos2 is the unit direction from snapPos to p0 instead of
	 * p1.
	 */
	public static void addNinetyDegree(Collection<SnapFeature> snapFeatures, Vector3Df snapPos, Vector3Df p0, Vector3Df p1, Vector3Df knownPoint, C3DContext context, SnappingType snappingType, Object data) {
		Vector3Df normal = calcOrthogonalVector(p0, p1, knownPoint);
		
		// Look for parallel line for same position
		for (SnapFeature feature : snapFeatures) {
			if (feature.snapFeatureType == SnapFeatureType.NINETY_DEGREE) {
				Line3Df line = (Line3Df)feature.obj;
				
				float distSq = snapPos.distanceSquared(line.getV0());
				// Same position means squared distance at most 0.000001.
				if (distSq > 0.000001f) {
					continue;
				}
				
				Vector3Df dir0 = line.getDir();
				float dot = normal.normalize().dot(dir0);
				if (Math.abs(dot) >= 0.99999) {
					if (dot < 0.0f) {
						p1 = p0;
					}
					break;
				}
			}
		}
				
		addSnappingFeature(snapFeatures, normal, snapPos, snapPos, p1.sub(snapPos).normalize(), SnapFeatureType.NINETY_DEGREE, context, snappingType, data);
	}
	
	/**
	 * The normal points from p1 to p0, so one line starts at p0 going past it and one at p1 going
	 * back; p0 (10,0,0) and p1 (0,0,0) extend beyond x=10 and below x=0.
	 */
	public static void addExtensionLine(Collection<SnapFeature> snapFeatures, Vector3Df p0, Vector3Df p1, C3DContext context, SnappingType snappingType) {
		addSnappingFeature(snapFeatures, p0.sub(p1).normalize(), p0, p1, p0, p1, SnapFeatureType.LINE_EXTENSION, context, snappingType);
	}
	
	public static void addGuideExtensionLine(Collection<SnapFeature> snapFeatures, Vector3Df p0, Vector3Df p1, C3DContext context, AdHocGuide adhocGuide) {
		// Both lines start at the guide's midpoint, covering the guide and beyond in both
		// directions.
		addSnappingFeature(snapFeatures, p0.sub(p1).normalize(), p0.add(p1).mul(0.5f), p0, p1, SnapFeatureType.GUIDE_LINE_EXTENSION, context, SnappingType.GUIDES, adhocGuide);
	}
	
	public static void addParallel(Collection<SnapFeature> snapFeatures, Vector3Df snapPos, Vector3Df p0, Vector3Df p1, C3DContext context, SnappingType snappingType) {
		addParallel(snapFeatures, snapPos, p0, p1, context, snappingType, null);
	}
	
	/**
	 * Parallel lines through snapPos along the p0-p1 direction; nothing is added for a null
	 * snapPos.
	 */
	public static void addParallel(Collection<SnapFeature> snapFeatures, Vector3Df snapPos, Vector3Df p0, Vector3Df p1, C3DContext context, SnappingType snappingType, AdHocGuide adhocGuide) {
		if (snapPos != null) {
			addSnappingFeature(snapFeatures, p0.sub(p1).normalize(), snapPos, p0, p1, SnapFeatureType.PARALLEL, context, snappingType, adhocGuide);
		}
	}
	
	public static void addExtensionLineDirection(Collection<SnapFeature> snapFeatures, Vector3Df prolongVec, Vector3Df knownPoint, C3DContext context, SnappingType snappingType) {
		// knownPoint is passed as the line direction and prolongVec as the start point.
		addSnappingFeature(snapFeatures, knownPoint, prolongVec, prolongVec, null, SnapFeatureType.LINE_EXTENSION, context, snappingType);
	}
			
	/**
	 * Cross product of vec with normal.
	 */
	private static Vector3Df getRotated90(Vector3Df vec, Vector3Df normal) {
		return vec.cross(normal, null);
	}
	
	/**
	 * Sum of vec and its 90° rotation, normalised; if (1,0,0) rotates to (0,0,1), the result is
	 * (0.707,0,0.707).
	 */
	private static Vector3Df getRotated45(Vector3Df vec, Vector3Df normal) {
		return vec.add(getRotated90(vec, normal)).normalize();
	}
	
	
	/**
	 * Bisector of two directions regardless of orientation, subtracting when they point apart;
	 * (1,0,0) and (-0.6,0,0.8) have dot -0.6 and give (1.6,0,-0.8) normalised.
	 */
	private static Vector3Df getBestAverage(Vector3Df vec1, Vector3Df vec2) {
		if (vec1.dot(vec2) >= 0.0f) {
			return vec1.add(vec2).normalize();
		} else {
			return vec1.sub(vec2).normalize();
		}
	}
	
	/**
	 * Parallel-tangent lines along the bisector of tangent and p1-to-p0 direction rotated 90°
	 * about dirToKnownPoint; a second set, rotated a further 90°, is added when the two directions
	 * differ, with dot below 0.99.
	 */
	public static void addTangentParallel(Collection<SnapFeature> snapFeatures, Vector3Df snapPos, Vector3Df tangentVec, Vector3Df p0, Vector3Df p1, Vector3Df dirToKnownPoint, C3DContext context, SnappingType snappingType) {
		Vector3Df prolongatedSnapVec = p0.sub(p1).normalize();
		Vector3Df tangentDirection = getBestAverage(tangentVec, prolongatedSnapVec);
		Vector3Df direction = getRotated90(tangentDirection, dirToKnownPoint);
		
		addSnappingFeature(snapFeatures, direction, snapPos, p0, p1, SnapFeatureType.PARALLEL_TANGENT, context, snappingType);
		
		if (prolongatedSnapVec.dot(tangentVec) < 0.99f) {
			Vector3Df direction2 = getRotated90(direction, dirToKnownPoint);
			addSnappingFeature(snapFeatures, direction2, snapPos, p0, p1, SnapFeatureType.PARALLEL_TANGENT, context, snappingType);
		}
	}
	
	/**
	 * Two ninety-degree-tangent sets: the bisector turned by getRotated45 about dirToKnownPoint,
	 * and that direction turned a further getRotated90.
	 */
	public static void addTangentNinetyDegree(Collection<SnapFeature> snapFeatures, Vector3Df snapPos, Vector3Df tangentVec, Vector3Df p0, Vector3Df p1, Vector3Df dirToKnownPoint, C3DContext context, SnappingType snappingType) {
		Vector3Df prolongatedSnapVec = p0.sub(p1).normalize();
		Vector3Df tangentDirection = getBestAverage(tangentVec, prolongatedSnapVec);
		Vector3Df direction = getRotated45(tangentDirection, dirToKnownPoint);
		
		addSnappingFeature(snapFeatures, direction, snapPos, p0, p1, SnapFeatureType.NINETY_DEGREE_TANGENT, context, snappingType);
		Vector3Df direction2 = getRotated90(direction, dirToKnownPoint);
		addSnappingFeature(snapFeatures, direction2, snapPos, p0, p1, SnapFeatureType.NINETY_DEGREE_TANGENT, context, snappingType);
	}
	
	/**
	 * Street feature as a plane: snapPos its point, dir its normal, the graph edge as data, and no
	 * line object.
	 */
	public static void addStreetFeature(Collection<SnapFeature> snapFeatures, Vector3Df snapPos, Vector3Df dir, CEGraphEdge<?> edge, SnapFeatureType featureType) {
		snapFeatures.add(new SnapFeature(null, snapPos, dir, featureType, SnappingType.STREET_FEATURES, edge));
	}
		
	@Override
	public SnapResults computeSnaps(AbstractToolDispatcher<?> dispatcher, Vector3Df snapPos, SnapTargets targets, List<ISnapConstraint> additionalConstraints) {
		if (additionalConstraints==null) {			
			additionalConstraints = new ArrayList<>(1);
		}
		
		UIVector screenPos = dispatcher.getC3DContext().mapToViewport(snapPos).getScreenPos();
		
		// Exclude current position as constraint
		additionalConstraints.add(new ISnapConstraint.Ball(snapPos, 0.01f));
		
		return dispatcher.getSnapper().computeSnaps(dispatcher.getC3DContext(), dispatcher, screenPos, additionalConstraints, targets);
	}

	@Override
	public void dispose(GL4 gl) {
		// UI resources are released before the superclass disposes its own.
		ui.dispose(gl);
		
		super.dispose(gl);
	}

	public CEGuideLayer getGuideLayer() {
		return guideLayer;
	}
	
	
	/**
	 * Line from a street feature's source point to its crossing, remembering the object that was
	 * crossed, or null on terrain.
	 */
	private static class StreetFeatureSnapObject extends Line3Df {
		public IC3DIntersectableObject sourceObject = null;
		public StreetFeatureSnapObject(Vector3Df p0, Vector3Df p1, IC3DIntersectableObject sourceObject) {
			super(p0, p1);
			this.sourceObject = sourceObject;
		}
	}
}
