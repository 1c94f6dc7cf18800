/*
 * Collects candidate snap directions for a rotation drag, picks the one that best matches the
 * current rotate direction, and highlights it in the viewport. updateSnapTargetFeatures fills two
 * lists: directional features, such as pivot axes and guide lines, are compared directly, while
 * planar features, such as world planes and planar faces next to the pivot, hold a normal that is
 * first turned into the line where that plane cuts the drag plane. snap runs computeSnaps and then
 * highlightSnaps, which clears earlier highlights before drawing new ones. The feature lists
 * persist across drags until the next update or clear.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.AdHocGuide;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.snapper.RotateSnapTargets;
import org.corebounce.lib3d2.snapper.RotateSnapTargets.RotateSnapTarget;
import org.corebounce.lib3d2.snapper.RotateSnapper;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.snapper.SnapTargets.SnapTarget;
import org.corebounce.lib3d2.snapper.SnapperUI;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

/**
 * Shares the guide layer with the rest of the model: its guides supply guide features and also
 * receive the snap colour and its reset.
 */
public final class CERotateSnapper extends RotateSnapper implements IC3DDisposable {
    
    private final CEGuideLayer guideLayer;
    private final SnapperUI ui = new SnapperUI();
    
    /**
     * Each entry's direction is a plane normal, not a direction to snap to.
     */
    private ArrayList<RotateSnapFeature> planarSnapFeatures = new ArrayList<>();
    /**
     * Each entry's direction is compared with the rotate direction as it is.
     */
    private ArrayList<RotateSnapFeature> directionalSnapFeatures = new ArrayList<>();

    public CERotateSnapper(CEGuideLayer guideLayer) {
        this.guideLayer = guideLayer;
    }

    /**
     * Called first by updateSnapTargetFeatures so that features from an earlier pivot or target
     * set do not remain.
     */
    public void clearSnapTargetFeatures() {
        directionalSnapFeatures.clear();
        planarSnapFeatures.clear();
    }
    
    /**
     * Undoes all three highlight kinds that updateUI can set: gizmo lines, the snap colour on
     * guides and the hovered face.
     */
    private void resetUI(AbstractToolDispatcher<?> toolDispatcher) {
        
        ui.removeAllGizmos();

        for (CEGuide guide : (List<CEGuide>) (List) guideLayer.getGuides()) {
            guide.getUI().resetSnap();
        }
        guideLayer.updateUI();
        toolDispatcher.getC3DContext().setHoverObject(null);
        
    }
    
    public void unsnap(AbstractToolDispatcher<?> toolDispatcher) {
        resetUI(toolDispatcher);   
    }
    
    /**
     * Returns null when nothing is within the snap threshold; the highlights are cleared in either
     * case.
     */
    public RotateSnapFeature snap(AbstractToolDispatcher<?> toolDispatcher, Vector3Df rotateDirection, Vector3Df dragPlaneNormal, Vector3Df dragPlaneCenter) {
        RotateSnapFeature snapFeature = computeSnaps(toolDispatcher, rotateDirection, dragPlaneNormal);
        
        highlightSnaps(snapFeature, toolDispatcher, dragPlaneCenter);
        
        return snapFeature;        
    }


    /**
     * One SnapInfo is shared by both loops, so a feature replaces the current pick only with a
     * strictly larger absolute cosine. Features whose type is disabled in the tool options are
     * skipped.
     */
    public RotateSnapFeature computeSnaps(AbstractToolDispatcher<?> toolDispatcher, Vector3Df rotateDirection, Vector3Df dragPlaneNormal) {
        SnapInfo snapInfo = new SnapInfo();

        for (RotateSnapFeature snapFeature : directionalSnapFeatures) {
            if (!isSnappingToTypeEnabled(toolDispatcher.getOptions(), snapFeature.snapType)) continue;

            snapToDirAndOrthoDir(rotateDirection, snapFeature.direction.vec(), dragPlaneNormal, snapFeature, snapInfo);
        }
                
        for (RotateSnapFeature snapFeature : planarSnapFeatures) {
            if (!isSnappingToTypeEnabled(toolDispatcher.getOptions(), snapFeature.snapType)) continue;
            
            Vector3Df planeNormal = snapFeature.direction;
            
            // Planes parallel to the drag plane are skipped.
            if (planeNormal.dotAbs(dragPlaneNormal) > PARALLEL_SNAP_ANGLE_COS_THRESHOLD) continue;

            // The cross product of the two normals lies in both planes. For example, plane normal
            // Z and drag normal X give Y. Near-parallel normals would give a near-zero vector,
            // which is why they are skipped above.
            Vector3Df snapDir = planeNormal.cross(dragPlaneNormal).normalize();
            
            snapToDirAndOrthoDir(rotateDirection, snapDir, dragPlaneNormal, snapFeature, snapInfo);           
        }
        
        
        return snapInfo.snapResult;
    }
    
    /**
     * Accepts snapDir when the absolute cosine is at or above the threshold and greater than the
     * best so far. Because maxDot starts at 0, the first match above the threshold always wins.
     * When the dot is negative, for example -0.99, the direction is negated so that the result
     * points the same way as rotateDirection.
     */
    private static boolean snapToDir(Vector3Df rotateDirection, Vector3Df snapDir, RotateSnapFeature inputSnapFeature, SnapInfo snapInfo) {
        float dot = rotateDirection.dot(snapDir);
        float sAbs = Math.abs(dot);
        
        if (sAbs < PARALLEL_SNAP_ANGLE_COS_THRESHOLD || sAbs <= snapInfo.maxDot) return false;

        snapInfo.snapResult = new RotateSnapFeature(dot < 0.f ? snapDir.negateEq() : snapDir, inputSnapFeature.snapType, inputSnapFeature.data);
        snapInfo.maxDot = sAbs;
        
        return true;
    }
    
    /**
     * When the first test fails, which can also happen because a better match already exists, the
     * perpendicular is tried too. Example: drag normal Z and rotate direction X give
     * orthoRotateDir Y. If snapDir is about Y, the stored Y is crossed with Z, which gives X
     * again, a direction near the original rotate direction.
     */
    private static void snapToDirAndOrthoDir(Vector3Df rotateDirection, Vector3Df snapDir, Vector3Df dragPlaneNormal, RotateSnapFeature inputSnapFeature, SnapInfo snapInfo) {
        if (snapToDir(rotateDirection, snapDir, inputSnapFeature, snapInfo)) return;
        
        // Also try the direction perpendicular to the rotate direction within the drag plane.
        Vector3Df orthoRotateDir = dragPlaneNormal.cross(rotateDirection).normalize();
        
        if (snapToDir(orthoRotateDir, snapDir, inputSnapFeature, snapInfo)) {
            // Turn the snapped direction back into one tangent to the drag plane.
            
            snapInfo.snapResult.direction = snapInfo.snapResult.direction.cross(dragPlaneNormal).normalize();
        }
    }
        
    /**
     * The gizmo UI is initialized only when there is something to draw.
     */
    public void highlightSnaps(RotateSnapFeature snapFeature, AbstractToolDispatcher<?> toolDispatcher, Vector3Df dragPlaneCenter) {
        resetUI(toolDispatcher);
        if (snapFeature == null) return;
        
        ui.initialize(toolDispatcher);
        
        updateUI(toolDispatcher, snapFeature, dragPlaneCenter);
    }

    /**
     * PLANE features fall through to the default case and get no highlight.
     */
    private void updateUI(AbstractToolDispatcher<?> toolDispatcher, RotateSnapFeature snapFeature, Vector3Df dragPlaneCenter) {
        switch (snapFeature.snapType) {        
            case AXES -> {
                C3DContext context =  toolDispatcher.getC3DContext();
                
                Vector3Df p2 = snapFeature.direction.vec();
                // The line is at least 3000 long, or longer when the viewport width mapped to
                // render scale at the drag centre is larger.
                p2.mulEq(Math.max(context.mapViewportToRenderScale(dragPlaneCenter, context.getViewport().getSize().getGL().x()), 3000.f));
                
                ui.addGizmoExtraLine(dragPlaneCenter, dragPlaneCenter.add(p2), toolDispatcher.getC3DContext().highlightColor);            
            }
            case GUIDE -> {
                assert (snapFeature.data instanceof CEGuide);
                highlightGuide(((CEGuide)snapFeature.data).getUI());
            }
            case ADJACENT_FACES -> {
                assert (snapFeature.data instanceof Face);
                highlightFace((Face)snapFeature.data, toolDispatcher);
            }
            default -> { }
        }
    }

    private void highlightGuide(AdHocGuide adHocGuide) {
        adHocGuide.setUseSnapColor();                
        guideLayer.updateUI();
    }
    
    private static void highlightFace(Face face, AbstractToolDispatcher<?> toolDispatcher) {
        toolDispatcher.getC3DContext().setHoverObject(face);
    }
    
    /**
     * Column 3 of pivotMat is used as the pivot position for the face lookup, and columns 0 to 2
     * are used as the axes. The principal axis is not added as a snap feature.
     */
    public void updateSnapTargetFeatures(AbstractToolDispatcher<?> toolDispatcher, RotateSnapTargets snapTargets, Matrix4x4f pivotMat, int principalAxis) {
        clearSnapTargetFeatures();
                
        if (snapTargets.isSnappingTo(RotateSnapTarget.AXES)) {
            addLocalAxesSnapFeatures(pivotMat, principalAxis);
        }
        
        if (snapTargets.isSnappingTo(RotateSnapTarget.ADJACENT_FACES)) {
            addAdjacentFacesFeatures(toolDispatcher, pivotMat);
        }
        
        if (snapTargets.isSnappingTo(RotateSnapTarget.PLANE)) {
            addGlobalPlanesFeatures();
        }

        if (snapTargets.isSnappingTo(RotateSnapTarget.GUIDE)) {
            addGuideFeatures();
        }
    }
    
    private void addLocalAxesSnapFeatures(Matrix4x4f pivot, int principalAxis) {
        // With i = 1 and 2 this takes the two axes other than the principal one. For example,
        // principalAxis 2 gives columns 0 and 1 of the pivot matrix.
        for (int i = 1; i < 3; i++) {
            int axis = (principalAxis + i) % 3;
            directionalSnapFeatures.add(new RotateSnapFeature(pivot.getColumnVec(axis), RotateSnapTarget.AXES));
        }        
    }

    /**
     * The world X, Y and Z vectors act as normals of the three global planes.
     */
    private void addGlobalPlanesFeatures() {
        planarSnapFeatures.add(new RotateSnapFeature(Vector3Df.X, RotateSnapTarget.PLANE));
        planarSnapFeatures.add(new RotateSnapFeature(Vector3Df.Y, RotateSnapTarget.PLANE));
        planarSnapFeatures.add(new RotateSnapFeature(Vector3Df.Z, RotateSnapTarget.PLANE));
    }
    
    /**
     * Only planar faces are used, because each feature needs a single normal.
     */
    private void addAdjacentFacesFeatures(AbstractToolDispatcher<?> toolDispatcher, Matrix4x4f pivot) {
        for (Face f : getAdjacentFacesUnderPoint(toolDispatcher, pivot.getColumnVec(3))) {
            if (!f.isPlanar()) continue;
            planarSnapFeatures.add(new RotateSnapFeature(f.getNormal(), RotateSnapTarget.ADJACENT_FACES, f));
        }
    }
    
    /**
     * Runs the dispatcher's main snapper at p, looking for shapes and faces. A face that was hit
     * directly is kept as it is. For a hit edge or vertex, every face returned for it is
     * collected. The set removes duplicates when one face is reached through several hits.
     */
    private static Set<Face> getAdjacentFacesUnderPoint(AbstractToolDispatcher<?> toolDispatcher, Vector3Df p)
    {
        
        SnapTargets snapTargets = new SnapTargets().
                snapTo(SnapTarget.SHAPE, SnapTarget.FACES);
        
        SnapResults s = toolDispatcher.getSnapper().computeSnaps(toolDispatcher, p, snapTargets, null);
        Set<Face> result = new HashSet<>();
        
        for (int i = 0; i < s.size(); i++) {
            IC3DIntersectableObject o = s.getSnapResult(i).getValidSnapObject();
            
            if (o instanceof Face) {
                result.add((Face)o);
            } else if (o instanceof C3DBufferGeometry.Edge edge) {
                List<Face> faces = C3DBufferGeometry.findFacesFromEdge(edge.getGeometry(), edge);
                result.addAll(faces);
            } else if (o instanceof C3DBufferGeometry.Vertex vertex) {
                List<Face> faces = C3DBufferGeometry.findFacesFromVertex(vertex.getGeometry(), vertex);
                result.addAll(faces);
            }
        }
        
        return result;
        
    }
    
    /**
     * Each guide's line direction becomes a directional feature, and the guide is kept so that a
     * snap can highlight it.
     */
    private void addGuideFeatures() {
        for (CEGuide guide : (List<CEGuide>) (List) guideLayer.getGuides()) {
            directionalSnapFeatures.add(new RotateSnapFeature(guide.getLine().getDir(), RotateSnapTarget.GUIDE, guide));
        }
    }

    /**
     * Frees the GL resources held by the gizmo UI.
     */
    @Override
    public void dispose(GL4 gl) {
        ui.dispose(gl);
    }

    /**
     * Holds the running best match during one computeSnaps call: its absolute cosine and the
     * feature built for it.
     */
    private static class SnapInfo {
        float maxDot = 0.f;
        RotateSnapFeature snapResult = null;
    }
}
