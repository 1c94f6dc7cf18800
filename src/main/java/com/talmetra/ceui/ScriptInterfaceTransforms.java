/*
 * Exposes script-callable functions that read, place and transform the geometry of scene objects
 * in the current model. Positions cross the script boundary in world coordinates as double lists
 * and are converted to and from the model's render coordinates through the model origin. Every
 * method that edits geometry wraps its work in preventRelocate and a finally-guarded
 * allowRelocate(true). The edits gather the objects' vertices through a MutableObjectsState,
 * change that vertex array, then call dodo on it. The world-space or object-space branch chooses
 * the pivot and how the vertex array is split.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.ScriptInterfaceCGA;

import java.util.ArrayList;
import java.util.Collection;

import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.ui.tools.AbstractTransformTool;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.util.NumberUtilities;
import org.eclipse.core.commands.ExecutionException;

public class ScriptInterfaceTransforms {

    /**
     * Returns null when there is no current model or the object is neither a CEGeometry nor an
     * IC3DVertexProvider, and reports world coordinates flattened as x, y, z triples.
     */
    @ScriptMethod(name = "getVertices", description = "Get the vertices of the specified object.", returnDescription = "A list of (unstructured) floating point values of the object's vertices")
    public static Collection<Double> getVertices(
            @ScriptArgument(name = "object", description = "The object to get the vertices from.") Object object) throws ExecutionException {
        ScriptInterfaceCGA.requireScalar(object, "object");
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model != null) {
            if (object instanceof CEGeometry) {
                CEGeometry geom = (CEGeometry) object;
                // The capacity is only a hint, because the loop below emits one triple per index,
                // not per distinct vertex.
                ArrayList<Double> vertices = new ArrayList<Double>(geom.getVertexCount());
                double[] transformedVertices = model.getOrigin().render2wc(geom.getVertexAttr()[0]);
                // Only the first index and attribute arrays are read, so a triangle sharing vertex
                // 0 twice yields that vertex's coordinates twice.
                for (int index : geom.getIndices()[0]) {
                    vertices.add(NumberUtilities.valueOf(transformedVertices[index * 3 + 0]));
                    vertices.add(NumberUtilities.valueOf(transformedVertices[index * 3 + 1]));
                    vertices.add(NumberUtilities.valueOf(transformedVertices[index * 3 + 2]));
                }
                return vertices;
            } else if (object instanceof IC3DVertexProvider) {
                IC3DVertexProvider provider = (IC3DVertexProvider) object;
                float[] vertices = new float[provider.getVertexCount() * 3];
                provider.copyVertices(vertices, 0);
                // For a plain vertex provider the vertices are emitted in stored order, exactly
                // three doubles per vertex.
                double[] transformedVertices = model.getOrigin().render2wc(vertices);
                ArrayList<Double> doubles = new ArrayList<Double>(transformedVertices.length);
                for (double d : transformedVertices) {
                    doubles.add(NumberUtilities.valueOf(d));
                }
                return doubles;
            }
        }
        return null;
    }

    /**
     * Objects that are not IC3DMutableObject are left unchanged without any error, and nothing
     * happens when there is no current model.
     */
    @ScriptMethod(name = "setVertices", description = "Set vertices of the specified object.")
    public static void setVertices(
            @ScriptArgument(name = "object", description = "The object to set the vertices to.") Object object,
            @ScriptArgument(name = "vertices", description = "An list of (unstructured) floating point values. The size of the array must be the same as the size of array that getVertices returns.") double[] vertices)
                    throws ExecutionException {
        ScriptInterfaceCGA.requireScalar(object, "object");
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model != null) {
            try {
                model.preventRelocate();
                if (object instanceof IC3DMutableObject) {
                    IC3DMutableObject mutableObject = (IC3DMutableObject) object;
                    // The list must hold exactly three values per vertex, so an object with 8
                    // vertices needs 24 values.
                    if (vertices.length != mutableObject.getVertexCount() * 3) {
                        throw new ExecutionException("Invalid number of vertices provided.");
                    }
                    // Script values are in world coordinates and are converted back to the
                    // render-space floats the object stores.
                    float[] fv = model.getOrigin().wc2render(vertices);
                    mutableObject.updateVertices(fv, 0);
                }
            } finally {
                model.allowRelocate(true);
            }
        }
    }

    /**
     * Returns null when there is no current model, otherwise a fresh three-element list in world
     * coordinates.
     */
    @ScriptMethod(name = "getPosition", description = "Get the position of the specified objects (calculated as the centroid of all objects' vertices).", returnDescription = "An list containing the center [x, y, z]")
    public static Collection<Double> getPosition(
            @ScriptArgument(name = "objects", description = "The objects to get the position from.") Object objects) {
        Vector3D centroid = getCentroid(objects);
        if (centroid != null) {
            ArrayList<Double> result = new ArrayList<Double>(3);
            result.add(centroid.c[0]);
            result.add(centroid.c[1]);
            result.add(centroid.c[2]);
            return result;
        }
        return null;
    }

    /**
     * A single number n as position means the point [n, n, n], as getVector builds it.
     */
    @ScriptMethod(name = "setPosition", description = "Set the position of the specified objects")
    public static void setPosition(
            @ScriptArgument(name = "objects", description = "The layer or layer objects to set the position to.") Object objects,
            @ScriptArgument(name = "position", description = "An list containing the center [x, y, z]") Object position) {
        setCentroid(objects, getVector(position));
    }

    /**
     * Only a translation is passed on, and transform applies it about the chosen pivot.
     */
    @ScriptMethod(name = "move", description = "Move (translate) the current selection or the specified objects.")
    public static void move(
            @ScriptArgument(name = "objects", description = "The objects to be moved.") Object objects,
            @ScriptArgument(name = "t", description = "XYZ translation vector.") Object t,
            @ScriptArgument(name = "objectSpace", description = "Transform in object space.", defaultValue = ScriptArgument.Value.FALSE) boolean objectSpace,
            @ScriptArgument(name = "pivot", description = "Set pivot for transformation.", defaultValue = ScriptArgument.Value.NULL) Object pivot) {
        transform(objects, t, null, null, objectSpace, pivot);
    }

    /**
     * Only a rotation is passed on, so layers in the selection are skipped by transform's filter.
     */
    @ScriptMethod(name = "rotate", description = "Rotate the current selection or the specified objects.")
    public static void rotate(
            @ScriptArgument(name = "objects", description = "The objects to be rotated.") Object objects,
            @ScriptArgument(name = "r", description = "XYZ rotation vector.") Object r,
            @ScriptArgument(name = "objectSpace", description = "Transform in object space.", defaultValue = ScriptArgument.Value.FALSE) boolean objectSpace,
            @ScriptArgument(name = "pivot", description = "Set pivot for transformation.", defaultValue = ScriptArgument.Value.NULL) Object pivot) {
        transform(objects, null, r, null, objectSpace, pivot);
    }

    /**
     * A single number gives uniform scaling on all three axes, via getVector.
     */
    @ScriptMethod(name = "scale", description = "Scale the current selection or the specified objects.")
    public static void scale(
            @ScriptArgument(name = "objects", description = "The objects to be scaled.") Object objects,
            @ScriptArgument(name = "s", description = "XYZ scale vector or uniform scale value.") Object s,
            @ScriptArgument(name = "objectSpace", description = "Transform in object space.", defaultValue = ScriptArgument.Value.FALSE) boolean objectSpace,
            @ScriptArgument(name = "pivot", description = "Set pivot for transformation.", defaultValue = ScriptArgument.Value.NULL) Object pivot) {
        transform(objects, null, null, s, objectSpace, pivot);
    }

    /**
     * Only one of translation, rotation and scale is non-null per call from the public methods.
     * The pivot argument is used only when objectSpace is false.
     */
    private static void transform(Object objects, Object translation, Object rotation, Object scale, boolean objectSpace, Object pivotOb) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) {
            return;
        }
        try {
            model.preventRelocate();
            Collection<?> objectsSet = ScriptInterfaceCGA.expandToSet(objects);
            // Passing rotation == null as allObjects keeps CELayer instances for move and scale
            // but drops them for rotate.
            Collection<IC3DMutableObject> mutableObjects = filterObjects(objectsSet, IC3DMutableObject.class, rotation == null);
            MutableObjectsState ms = new MutableObjectsState(mutableObjects);
            float[] vertices = ms.getCurrentVertices();
            float[] handles = ms.getCurrentHandles();

            // Always transform the handles, using only the rotation part
            Vector3Df position = new Vector3Df(0, 0, 0);
            Vector3Df scaleIdentity = new Vector3Df(1, 1, 1);
            // The matrix is built about the origin with zero translation and unit scale, so
            // handles are only turned by the rotation and never moved or stretched.
            Matrix4x4f handleTransform = Utilities3D.createLocalSpaceTransform(
                    position,
                    null,
                    position,
                    getVector(rotation),
                    scaleIdentity,
                    null);
            // The handle array is passed as both source and destination, so the rotated handles
            // overwrite the current ones.
            AbstractTransformTool.rotateHandles(mutableObjects.toArray(new IC3DMutableObject[mutableObjects.size()]), handles, handles, handleTransform);

            if (!objectSpace) {
                Vector3Df pivot = getPivot(pivotOb);
                if (pivot == null) {
                    // default pivot is the centroid of all vertices
                    pivot = new Vector3Df();
                    // With two vertices at (0,0,0) and (2,0,0) the default pivot becomes (1,0,0),
                    // so a rotation turns the selection about its middle.
                    GeometryUtilities.centroid3D(vertices, 0, vertices.length, pivot.c);
                }
                // One matrix is shared by all vertices of all objects, so in world space the whole
                // selection moves as a single rigid group.
                Matrix4x4f transformMatrix = Utilities3D.createLocalSpaceTransform(
                        pivot,
                        null,
                        getVector(translation),
                        getVector(rotation),
                        getVector(scale),
                        null
                        );
                float[] inVec = new float[3];
                for (int i = 0; i < vertices.length; i += 3) {
                    inVec[0] = vertices[i + 0];
                    inVec[1] = vertices[i + 1];
                    inVec[2] = vertices[i + 2];
                    // The same scratch array is input and output, so each vertex is copied in,
                    // transformed and copied back into its slot.
                    transformMatrix.multiply3(inVec, inVec);
                    vertices[i + 0] = inVec[0];
                    vertices[i + 1] = inVec[1];
                    vertices[i + 2] = inVec[2];
                }
            } else {
                Vector3Df pivot = new Vector3Df();
                float[] inVec = new float[3];
                // p and q bound the current object's slice of the flat vertex array. The loop
                // relies on getBoundObjects listing objects in the same order as their vertices in
                // getCurrentVertices.
                int p = 0;
                int q = 0;
                for (IC3DMutableObject mutable : ms.getBoundObjects()) {
                    // For objects with 4 and 2 vertices the slices are [0,12) and then [12,18).
                    // Since p is left at q by the inner loop, the next slice starts where the last
                    // ended.
                    q += 3 * mutable.getVertexCount();
                    // Each object gets its own pivot, its slice's centroid, and its own basis, so
                    // every object turns or scales in place rather than about the group centre.
                    GeometryUtilities.centroid3D(vertices, p, q, pivot.c);
                    Matrix4x4f transformMatrix = Utilities3D.createLocalSpaceTransform(
                            pivot,
                            mutable.getBasisTransformation(),
                            getVector(translation),
                            getVector(rotation),
                            getVector(scale),
                            null
                            );
                    for (; p < q; p += 3) {
                        inVec[0] = vertices[p + 0];
                        inVec[1] = vertices[p + 1];
                        inVec[2] = vertices[p + 2];
                        transformMatrix.multiply3(inVec, inVec);
                        vertices[p + 0] = inVec[0];
                        vertices[p + 1] = inVec[1];
                        vertices[p + 2] = inVec[2];
                    }
                }
            }
            // dodo runs only after every vertex has been written, and allowRelocate(true) runs in
            // the finally block even if a step throws.
            ms.dodo();
        } finally {
            model.allowRelocate(true);
        }
    }

    /**
     * Returns a new list in the source's iteration order. When allObjects is false, instances of
     * CELayer are dropped even if they match the type.
     */
    private static <E> Collection<E> filterObjects(Collection<?> objectsSet, Class<E> type, boolean allObjects) {
        Collection<E> filtered = new ArrayList<E>(objectsSet.size());
        if (allObjects) {
            for (Object o : objectsSet) {
                if (type.isInstance(o)) {
                    filtered.add(type.cast(o));
                }
            }
        } else {
            for (Object o : objectsSet) {
                if (type.isInstance(o) && !(o instanceof CELayer)) {
                    filtered.add(type.cast(o));
                }
            }
        }
        return filtered;
    }

    /**
     * An object pivot is its vertex centroid, already in render coordinates. A three-element list
     * is read as a world point and converted. Non-numeric entries count as 0, and any other input,
     * or no model, gives null so the caller falls back to the centroid.
     */
    private static Vector3Df getPivot(Object pivot) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model != null) {
            if (pivot instanceof IC3DMutableObject) {
                Vector3Df v = new Vector3Df();
                IC3DMutableObject mutableObject = (IC3DMutableObject) pivot;
                float[] vertices = new float[mutableObject.getVertexCount() * 3];
                mutableObject.copyVertices(vertices, 0);
                GeometryUtilities.centroid3D(vertices, 0, vertices.length, v.c);
                return v;
            } else if (pivot instanceof Collection<?>) {
                Collection<?> list = (Collection<?>) pivot;
                if (list.size() == 3) {
                    Vector3D v = new Vector3D();
                    int i = 0;
                    for (Object p : list) {
                        v.c[i++] = (p instanceof Number) ? ((Number) p).doubleValue() : 0.0;
                    }
                    return model.getOrigin().wc2render(v);
                }
            }
        }
        return null;
    }

    /**
     * Only objects implementing IC3DVertexProvider count, and layers are included.
     */
    private static Vector3D getCentroid(Object objects) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) {
            return null;
        }
        Collection<?> objectsSet = ScriptInterfaceCGA.expandToSet(objects);
        Collection<IC3DVertexProvider> vertexProviders = filterObjects(objectsSet, IC3DVertexProvider.class, true);
        // The first pass sums the vertex counts so one array can hold every object's vertices back
        // to back.
        int vertexCount = 0;
        for (IC3DVertexProvider v : vertexProviders) {
            vertexCount += v.getVertexCount();
        }
        float[] vertices = new float[3 * vertexCount];
        int i = 0;
        for (IC3DVertexProvider v : vertexProviders) {
            // The offset is three times the vertices already copied, so with providers of 5 and 3
            // vertices the second starts at index 15.
            v.copyVertices(vertices, 3 * i);
            i += v.getVertexCount();
        }
        Vector3Df centroid = new Vector3Df();
        GeometryUtilities.centroid3D(vertices, 0, vertices.length, centroid.c);
        // The centroid is computed in render floats and converted once to world coordinates for
        // the caller.
        return model.getOrigin().render2wc(centroid);
    }

    /**
     * The target centroid is in world coordinates. The old centroid is converted to world space
     * first so both sides of the difference are in the same space.
     */
    private static void setCentroid(Object objects, Vector3Df centroid) {
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) {
            return;
        }
        try {
            model.preventRelocate();
            Collection<?> objectsSet = ScriptInterfaceCGA.expandToSet(objects);
            Collection<IC3DMutableObject> mutableObjects = filterObjects(objectsSet, IC3DMutableObject.class, true);

            MutableObjectsState ms = new MutableObjectsState(mutableObjects);
            float[] vertices = ms.getCurrentVertices();

            Vector3Df oldCentroidC = new Vector3Df();
            // All selected vertices form one group, so their relative layout is kept and only the
            // common centroid shifts.
            GeometryUtilities.centroid3D(vertices, 0, vertices.length, oldCentroidC.c);
            Vector3D oldCentroid = model.getOrigin().render2wc(oldCentroidC);

            // The same world-space offset is added to every vertex, so an old centroid of (10,0,0)
            // and a target of (12,0,0) add 2 to each x.
            for (int i = 0; i < vertices.length; i += 3) {
                vertices[i] += centroid.c[0] - oldCentroid.c[0];
                vertices[i + 1] += centroid.c[1] - oldCentroid.c[1];
                vertices[i + 2] += centroid.c[2] - oldCentroid.c[2];
            }
            ms.dodo();
        } finally {
            model.allowRelocate(true);
        }
    }

    // ----------------------------------------------------------------
    // helper functions
    // ----------------------------------------------------------------

    public static Vector3Df getVector(Object v) {
        // Accepts a number for a uniform vector, such as 2 giving (2,2,2), or a three-element
        // collection. In a collection non-numbers become 0, so [1, "a", 3] gives (1,0,3).
        if (v == null) {
            return null;
        } else if (v instanceof Number) {
            Number n = (Number) v;
            return new Vector3Df(n.floatValue(), n.floatValue(), n.floatValue());
        } else if (v instanceof Collection<?>) {
            Collection<?> list = (Collection<?>) v;
            // Collections of any other size fall through and yield null just like unsupported
            // types.
            if (list.size() == 3) {
                Vector3Df vector = new Vector3Df();
                int i = 0;
                for (Object p : list) {
                    vector.c[i++] = (p instanceof Number) ? ((Number) p).floatValue() : 0.0f;
                }
                return vector;
            }
        }
        return null;
    }
}
