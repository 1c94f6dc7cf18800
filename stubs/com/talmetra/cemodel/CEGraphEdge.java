// Stand-in for the host's scene model, written from the plug-in's calls: an edge of a graph layer.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivableSource;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.math.Vector3Df;

/** An edge between two nodes (connected to both while in a layer). */
public abstract class CEGraphEdge<N extends CEGraphNode> implements ICELayerObject, IDerivableSource, IC3DMutableObject, org.corebounce.caf.IAdaptableObject, org.corebounce.lib3d2.buffers.IC3DBufferObject {
	private final CEModel model;
	private UUID uuid = UUID.randomUUID();
	private CELayer layer;
	private N node0;
	private N node1;

	public CEGraphEdge(CEModel model, N node0, N node1) {
		this.model = model;
		this.node0 = node0;
		this.node1 = node1;
	}

	/** The Name (its /ce/name attribute, as a shape's) and UUID fields, as shown and searched in the scene tree. */
	private Fields fields;

	@Override
	public org.corebounce.caf.FieldInfo[] getFieldInfos() {
		if (fields == null)
			fields = new Fields().add(this, "Name", new org.corebounce.adapters.StringAdapter() {
				@Override
				protected String getFromModel() {
					Object name = model == null ? null : model.getAttributeMap().get(CEGraphEdge.this, CEGeometry.NAME);
					return name == null ? CEGraphEdge.this.toString() : name.toString();
				}

				@Override
				protected void setModelTo(String value) {
					model.getAttributeMap().put(CEGraphEdge.this, CEGeometry.NAME, value);
				}
			}).add(this, "UUID", new org.corebounce.adapters.StringAdapter() {
				@Override
				protected String getFromModel() {
					return uuid.toString();
				}
			}, new org.corebounce.caf.Flags(org.corebounce.caf.Flags.Flag.GUI_READONLY));
		return fields.all();
	}

	@Override
	public org.corebounce.caf.FieldInfo getFieldInfo(String field) {
		getFieldInfos();
		return fields.get(field);
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	/** Gives the object the id it has in a scene file. */
	void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	@Override
	public int getSubObjId() {
		return -1;
	}

	@Override
	public CEGraphLayer getLayer() {
		return layer instanceof CEGraphLayer ? (CEGraphLayer) layer : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setLayer(CELayer layer) {
		if (this.layer == null && layer != null) {
			node0.edges.add(this);
			node1.edges.add(this);
		} else if (this.layer != null && layer == null) {
			node0.edges.remove(this);
			node1.edges.remove(this);
		}
		this.layer = layer;
	}

	@Override
	public CEModel getModel() {
		return layer != null && layer.getModel() != null ? layer.getModel() : model;
	}

	/** How the curve leaves a node: straight toward the other node, smoothly continuing, or along a free handle. */
	public enum CurveHandleState { STRAIGHT, SMOOTH, FREE }

	private final CurveHandleState[] handleStates = { CurveHandleState.STRAIGHT, CurveHandleState.STRAIGHT };
	private final Vector3Df[] freeHandles = { new Vector3Df(), new Vector3Df() };

	private static int end(boolean forward) {
		return forward ? 0 : 1;
	}

	public CurveHandleState getCurveHandleState(boolean forward) {
		return handleStates[end(forward)];
	}

	/**
	 * The handle at the node0 (forward) or node1 end, in units of the edge's length, into out (new if null): a free
	 * handle as set, else a third of the way toward the other node.
	 */
	public Vector3Df getCurveHandle(Vector3Df out, boolean forward) {
		if (out == null) out = new Vector3Df();
		if (handleStates[end(forward)] == CurveHandleState.FREE) return out.set(freeHandles[end(forward)]);
		Vector3Df from = new Vector3Df((forward ? node0 : node1).getPosition()), to = new Vector3Df((forward ? node1 : node0).getPosition());
		return out.set(to.sub(from).normalize().mul(1f / 3));
	}

	public void setCurveHandleStraight(boolean forward) {
		handleStates[end(forward)] = CurveHandleState.STRAIGHT;
	}

	public void setCurveHandleSmooth(boolean forward) {
		handleStates[end(forward)] = CurveHandleState.SMOOTH;
	}

	/** A free handle (in units of the edge's length). */
	public void setCurveHandleFree(Vector3Df handle, boolean forward) {
		handleStates[end(forward)] = CurveHandleState.FREE;
		freeHandles[end(forward)].set(handle);
	}

	public boolean isStraight() {
		return handleStates[0] == CurveHandleState.STRAIGHT && handleStates[1] == CurveHandleState.STRAIGHT;
	}

	/** The distance between the nodes. */
	public float length() {
		return new Vector3Df(node0.getPosition()).distance(new Vector3Df(node1.getPosition()));
	}

	/** The control points of the edge's cubic curve. */
	public void getCurveParams(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3) {
		float len = length();
		p0.set(node0.getPosition());
		p3.set(node1.getPosition());
		p1.set(p0.add(getCurveHandle(null, true).mul(len)));
		p2.set(p3.add(getCurveHandle(null, false).mul(len)));
	}

	/** Points along the edge's curve (its two nodes when straight). */
	public Vector3Df[] getPolyline() {
		if (isStraight()) return new Vector3Df[] { new Vector3Df(node0.getPosition()), new Vector3Df(node1.getPosition()) };
		Vector3Df p0 = new Vector3Df(), p1 = new Vector3Df(), p2 = new Vector3Df(), p3 = new Vector3Df();
		getCurveParams(p0, p1, p2, p3);
		org.corebounce.math.Cubic3D c = new org.corebounce.math.Cubic3D(p0, p1, p2, p3);
		Vector3Df[] result = new Vector3Df[17];
		for (int i = 0; i <= 16; i++) result[i] = new Vector3Df(c.eval(i / 16f, new float[3]));
		return result;
	}

	/** Whether other joins the same two nodes (in either direction). */
	public boolean isDuplicate(CEGraphEdge<?> other) {
		return (other.node0 == node0 && other.node1 == node1) || (other.node0 == node1 && other.node1 == node0);
	}

	public N getNode0() {
		return node0;
	}

	public N getNode1() {
		return node1;
	}

	public void setNode0(N node) {
		node0 = node;
	}

	public void setNode1(N node) {
		node1 = node;
	}

	public List<N> getNodes() {
		return Arrays.asList(node0, node1);
	}

	public boolean containsNode(N node) {
		return node0 == node || node1 == node;
	}

	/** A copy between the same nodes, with a new id. */
	public abstract CEGraphEdge<N> copy();

	/** A copy with the same curve (the handle states and free handles at both ends). */
	@Override
	public ICELayerObject createCopy() {
		CEGraphEdge<N> copy = copy();
		for (int i = 0; i < 2; i++) {
			copy.handleStates[i] = handleStates[i];
			copy.freeHandles[i].set(freeHandles[i]);
		}
		return copy;
	}

	public void dispose() {
	}

	@Override
	public int getVertexCount() {
		return 2;
	}

	@Override
	public void copyVertices(float[] dst, int offset) {
		System.arraycopy(node0.getPosition(), 0, dst, offset, 3);
		System.arraycopy(node1.getPosition(), 0, dst, offset + 3, 3);
	}

	@Override
	public void updateVertices(float[] src, int offset) {
		node0.updateVertices(src, offset);
		node1.updateVertices(src, offset + 3);
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox bb = new C3DBoundingBox();
		float[] a = node0.getPosition(), b = node1.getPosition();
		bb.add(a[0], a[1], a[2]);
		bb.add(b[0], b[1], b[2]);
		return bb;
	}
}
