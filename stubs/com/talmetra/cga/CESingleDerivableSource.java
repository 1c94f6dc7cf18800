// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.UUID;

/** A single shape (a polygon given as x,z pairs) that rules are applied to. */
public class CESingleDerivableSource extends CEAbstractSingleDerivableSource<float[], Derivable> implements IAttributeObject, ICEModelProvider {
	private final CEModel model;
	private final String name;
	private final UUID uuid = UUID.randomUUID();

	public CESingleDerivableSource(CEModel model, String name, float[] geometry) {
		this.model = model;
		this.name = name;
		this.geometry = geometry;
		this.derivable = new Derivable(0, this);
	}

	/** Replaces the shape's polygon (x, z pairs). */
	public void set(float[] geometry) { this.geometry = geometry; }
	@Override public CGAAttributeList getAttributeListForInspector(int index) { return (CGAAttributeList) getAttributeList(index); }
	@Override public CEModel getModel() { return model; }
	@Override public String getLabel(Object element) { return name; }
	@Override public UUID getUUID() { return uuid; }
	@Override public int getSubObjId() { return -1; }
	@Override public Object getContainer() { return model; }
	@Override public String toString() { return name; }

	/** The bounds of the shape's polygon on the ground. */
	@Override
	public org.corebounce.lib3d2.C3DBoundingBox getBoundingBox() {
		org.corebounce.lib3d2.C3DBoundingBox box = new org.corebounce.lib3d2.C3DBoundingBox();
		for (int i = 0; geometry != null && i + 1 < geometry.length; i += 2) box.add(geometry[i], 0, geometry[i + 1]);
		return box;
	}

	/** The shape's polygon (x, z pairs on the ground) as a one-face geometry. */
	public org.corebounce.lib3d2.buffers.C3DBufferGeometry.Components getComponents() {
		float[] g = geometry == null ? new float[0] : geometry;
		float[] v = new float[g.length / 2 * 3];
		int[] face = new int[g.length / 2];
		for (int i = 0; i < face.length; i++) {
			v[3 * i] = g[2 * i];
			v[3 * i + 2] = g[2 * i + 1];
			face[i] = i;
		}
		return new org.corebounce.lib3d2.buffers.C3DBufferGeometry(this, v, new int[][] { face }).getComponents();
	}
}
