// Stand-in for the host's scene model, written from the plug-in's calls: a node of a graph layer.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivableSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DMutableObject;

/** A graph node at a position; the edges ending at it are its connected edges. */
public abstract class CEGraphNode<E extends CEGraphEdge> implements ICELayerObject, IDerivableSource, IC3DMutableObject, org.corebounce.lib3d2.IHeightmapAlignable {
	private final CEModel model;
	private UUID uuid = UUID.randomUUID();
	private CELayer layer;
	private final float[] position;
	final List<E> edges = new ArrayList<>();

	public CEGraphNode(CEModel model, float[] position) {
		this.model = model;
		this.position = position.clone();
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
	public void setLayer(CELayer layer) {
		this.layer = layer;
	}

	@Override
	public CEModel getModel() {
		return layer != null && layer.getModel() != null ? layer.getModel() : model;
	}

	/** The position (x, y, z; the node's own array). */
	public float[] getPosition() {
		return position;
	}

	public List<E> getConnectedEdges() {
		return edges;
	}

	/** A node at the same position with a new id, without edges. */
	public abstract CEGraphNode<E> copy();

	@Override
	public ICELayerObject createCopy() {
		return copy();
	}

	/** Releases the node's edges. */
	public void dispose() {
		edges.clear();
	}

	@Override
	public int getVertexCount() {
		return 1;
	}

	@Override
	public void copyVertices(float[] dst, int offset) {
		System.arraycopy(position, 0, dst, offset, 3);
	}

	@Override
	public void updateVertices(float[] src, int offset) {
		updateVerticesNoUpdate(src, offset);
		if (getModel() != null && layer != null) {
			getModel().getChangeCore().change(ChangeCore.Change.TRANSFORMED, layer, this);
		}
	}

	/** Moves the node without telling the scene. */
	public void updateVerticesNoUpdate(float[] src, int offset) {
		System.arraycopy(src, offset, position, 0, 3);
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox bb = new C3DBoundingBox();
		bb.add(position[0], position[1], position[2]);
		return bb;
	}

	/** Aligns the object's vertices (stored from voffset) to the sampled heights; without a function it is moved onto the highest. */
	@Override
	public void alignTo(org.corebounce.lib3d2.IC3DSampler sampler, EAlignFunction function, float offset, float[] vertices, int voffset) {
		(function == null ? EAlignFunction.TRANSLATE_TO_MAX : function).align(sampler, offset, vertices, voffset, getVertexCount());
	}
}
