// Stand-in for the host renderer's edit state of objects being transformed, written from the plug-in's calls: the
// objects' start vertices and handles, and current ones that dodo() writes to the objects (undo() writes the start
// ones back). perform(COMMIT) records the change from start to current as an undoable step.
package org.corebounce.lib3d2;

import java.util.Collection;

import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.IUndoableOperation;

public class MutableObjectsState {
	private final IC3DMutableObject[] objects;
	private final float[] startVertices, currentVertices, startHandles, currentHandles;
	private Vector3Df fallbackOrigin, individualOrigin;

	public MutableObjectsState(Collection<? extends IC3DMutableObject> objects) {
		this.objects = objects.toArray(new IC3DMutableObject[0]);
		int n = 0, h = 0;
		for (IC3DMutableObject o : this.objects) {
			n += o.getVertexCount() * 3;
			h += o.getHandleCount() * 3;
		}
		startVertices = new float[n];
		startHandles = new float[h];
		int p = 0, q = 0;
		for (IC3DMutableObject o : this.objects) {
			o.copyVertices(startVertices, p);
			o.copyHandles(startHandles, q);
			p += o.getVertexCount() * 3;
			q += o.getHandleCount() * 3;
		}
		currentVertices = startVertices.clone();
		currentHandles = startHandles.clone();
	}

	public IC3DMutableObject[] getBoundObjects() { return objects; }
	public float[] getStartVertices() { return startVertices; }
	/** The vertices dodo() writes (to be edited in place). */
	public float[] getCurrentVertices() { return currentVertices; }
	public float[] getStartHandles() { return startHandles; }
	public float[] getCurrentHandles() { return currentHandles; }

	/** The origin to transform about when the objects give none (e.g. the centroid of selected points). */
	public void setFallbackOrigin(Vector3Df origin) { fallbackOrigin = origin; }
	public Vector3Df getFallbackOrigin() { return fallbackOrigin; }

	/** The current vertices become the start vertices transformed by m. */
	public void setTransform(Matrix4x4f m) {
		float[] v = new float[3];
		for (int p = 0, o = 0; o < objects.length; p += objects[o++].getVertexCount() * 3) {
			// transformed individually, each object is moved so that its own centre stands at the common origin
			float[] d = offsetOfCentre(p, p + objects[o].getVertexCount() * 3);
			for (int i = p; i + 2 < p + objects[o].getVertexCount() * 3; i += 3) {
				v[0] = startVertices[i] - d[0]; v[1] = startVertices[i + 1] - d[1]; v[2] = startVertices[i + 2] - d[2];
				m.multiply3(v, v);
				currentVertices[i] = v[0] + d[0]; currentVertices[i + 1] = v[1] + d[1]; currentVertices[i + 2] = v[2] + d[2];
			}
		}
	}

	/** The centre of the start vertices from .. to less the origin of an individual transform (none: zero). */
	private float[] offsetOfCentre(int from, int to) {
		float[] d = new float[3];
		for (int k = 0; k < 3 && individualOrigin != null && to > from; k++) {
			float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
			for (int i = from + k; i < to; i += 3) {
				min = Math.min(min, startVertices[i]);
				max = Math.max(max, startVertices[i]);
			}
			d[k] = (min + max) / 2 - individualOrigin.c[k];
		}
		return d;
	}

	/** Each object is transformed about its own centre rather than about origin, the common one (null: as one). */
	public void setIndividualOrigin(Vector3Df origin) { individualOrigin = origin; }

	public void dodo() { write(currentVertices, currentHandles); }

	public void undo() { write(startVertices, startHandles); }

	private void write(float[] vertices, float[] handles) {
		int p = 0, q = 0;
		for (IC3DMutableObject o : objects) {
			o.updateVertices(vertices, p);
			if (o.getHandleCount() > 0) o.updateHandles(handles, q);
			p += o.getVertexCount() * 3;
			q += o.getHandleCount() * 3;
		}
	}

	/** COMMIT: records the change (answered); DO / REDO: applies it; UNDO: reverts it. */
	public IUndoableOperation perform(OperationManager.OP op, Object model) {
		switch (op) {
		case COMMIT:
			return OperationManager.execute(null, "Transform", model, this, currentVertices.clone(), currentHandles.clone());
		case UNDO:
			undo();
			break;
		case DO:
		case REDO:
			dodo();
			break;
		default:
			break;
		}
		return null;
	}

	@SuppressWarnings("unused")
	private static void perform(OperationManager.OP op, Object model, MutableObjectsState state, float[] vertices, float[] handles) {
		if (op == OperationManager.OP.DO || op == OperationManager.OP.REDO) state.write(vertices, handles);
		else if (op == OperationManager.OP.UNDO) state.undo();
	}

	/** Moves the vertices (x, y, z each) by (dx, dy, dz) in place. */
	public static void relocateVertices(float[] vertices, float dx, float dy, float dz) {
		if (vertices == null) return;
		for (int i = 0; i + 2 < vertices.length; i += 3) {
			vertices[i] += dx; vertices[i + 1] += dy; vertices[i + 2] += dz;
		}
	}

	public static void relocateVertices(float[] vertices, double dx, double dy, double dz) {
		relocateVertices(vertices, (float) dx, (float) dy, (float) dz);
	}

	public static void relocateMutables(Collection<? extends IC3DMutableObject> objects, double dx, double dy, double dz) {
		relocateMutables(objects, (float) dx, (float) dy, (float) dz);
	}

	/** Moves the objects' vertices by (dx, dy, dz). */
	public static void relocateMutables(Collection<? extends IC3DMutableObject> objects, float dx, float dy, float dz) {
		for (IC3DMutableObject o : objects) {
			float[] v = new float[o.getVertexCount() * 3];
			o.copyVertices(v, 0);
			relocateVertices(v, dx, dy, dz);
			o.updateVertices(v, 0);
		}
	}
}
