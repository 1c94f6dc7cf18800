// Stand-in for the host's scene model, written from the plug-in's calls: a polygonal scene object (shape).
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;

import java.util.UUID;

import javax.media.opengl.GL4;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

/**
 * Polygons over a vertex array: vertexAttr[0] holds x, y, z per vertex (vertexAttr[1] texture
 * coordinates, if any); indices[0] the vertex index of every face corner (indices[1] the texture
 * index); faces[0] the corner count per face, faces[1] the first face of each material and
 * faces[2] (if any) the hole table.
 */
public abstract class CEGeometry extends AbstractDerivableSource implements ICELayerObject, ICEVariantObject, IDerivableSource, com.esri.prt.clients.ce.IAttributeSourceProvider, ICEModelProvider, IC3DMutableObject, org.corebounce.lib3d2.IHeightmapAlignable, org.corebounce.lib3d2.buffers.IC3DGeometryContainer, Cloneable, org.corebounce.caf.IAdaptableObject {
	/** Turns a texture path of a derived mesh into the material of its faces. */
	public static final java.util.function.Function<String, Material> MAT_RESOLVER = Material::new;

	/** The material of a range of faces: its texture (null for none). */
	public static class Material implements IC3DDisposable {
		private final String texture;
		private boolean disposed;

		public Material(String texture) {
			this.texture = texture;
		}

		public String getTexture() {
			return texture;
		}

		/** The texture's workspace path ("" for none). */
		public String getWSTexturePath() {
			return texture == null ? "" : texture;
		}

		/** The texture's file name, as a table shows it ("" for none). */
		public String getWSTexturePathShortened() {
			return texture == null ? "" : texture.substring(texture.lastIndexOf('/') + 1);
		}

		/** Releases the texture (the stand-in holds none but the path). */
		@Override
		public void dispose(GL4 gl) {
			disposed = true;
		}

		public boolean isDisposed() {
			return disposed;
		}
	}

	private final CEModel model;
	private String label;
	private UUID uuid;
	private CELayer layer;
	private C3DBufferGeometry geometry;
	protected float[][] vertexAttr;
	protected int[][] indices;
	protected int[][] faces;
	protected Material[] materials;
	/** The shape's derivables as set by setDerivables (subclasses answer getDerivables). */
	protected IDerivable[] derivables;

	public CEGeometry(CEModel model, String label, float[][] vertexAttr, int[][] indices, int[][] faces,
			Material[] materials, UUID uuid) {
		this.model = model;
		this.label = label;
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
		this.uuid = uuid != null ? uuid : UUID.randomUUID();
	}

	/** The attribute holding a shape's name in its scene. */
	static final String NAME = "/ce/name";

	/** Name (the label) and UUID, as shown and searched in the scene tree; made on first use (a copy makes its own). */
	private Fields fields;

	private Fields fields() {
		if (fields == null)
			fields = new Fields().add(this, "Name", new org.corebounce.adapters.StringAdapter() {
		@Override
		protected String getFromModel() {
			return getLabel();
		}

		@Override
		protected void setModelTo(String value) {
			label = value;
			if (getModel() != null)
				getModel().getAttributeMap().put(CEGeometry.this, NAME, value);
		}
	}).add(this, "UUID", new org.corebounce.adapters.StringAdapter() {
		@Override
		protected String getFromModel() {
			return uuid.toString();
		}
	}, new org.corebounce.caf.Flags(org.corebounce.caf.Flags.Flag.GUI_READONLY));
		return fields;
	}

	@Override
	public org.corebounce.caf.FieldInfo[] getFieldInfos() {
		return fields().all();
	}

	@Override
	public org.corebounce.caf.FieldInfo getFieldInfo(String field) {
		return fields().get(field);
	}

	@Override
	public void setDerivables(IDerivable[] derivables) {
		this.derivables = derivables;
	}

	/** The name: the shape's name attribute in its scene (the label it was made with while it has none). */
	public String getLabel() {
		Object name = getModel() == null ? null : getModel().getAttributeMap().get(this, NAME);
		return name != null ? name.toString() : label;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	@Override
	public int getSubObjId() {
		return -1;
	}

	@Override
	public CELayer getLayer() {
		return layer;
	}

	/** In a layer of a scene the shape's name is its name attribute (set to its label when the scene has none for it). */
	@Override
	public void setLayer(CELayer layer) {
		this.layer = layer;
		if (layer != null && layer.getModel() != null && layer.getModel().getAttributeMap().get(this, NAME) == null)
			layer.getModel().getAttributeMap().putNoUpdate(this, NAME, label);
	}

	@Override
	public CEModel getModel() {
		return layer != null && layer.getModel() != null ? layer.getModel() : model;
	}

	/** As attribute source (object attributes are pasted onto the shape itself): the attribute lists of its first derivable. */
	@Override
	public int getNumAttributeLists() {
		IDerivable[] d = getDerivables(false);
		return d == null || d.length == 0 ? 0 : d[0].getNumAttributeLists();
	}

	@Override
	public org.corebounce.adapters.ListAdapter<? extends com.esri.prt.clients.ce.IAttributeSourceRow> getAttributeList(int index) {
		return getDerivables(false)[0].getAttributeList(index);
	}

	/** A shape also adapts to the types of its first derivable (made on demand), so it shows the derivable's inspectors. */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		T own = ICELayerObject.super.getAdapter(adapter);
		IDerivable[] d = own == null && adapter.isAssignableFrom(com.talmetra.cga.Derivable.class) ? getDerivables(true) : null;
		return d != null && d.length > 0 && adapter.isInstance(d[0]) ? adapter.cast(d[0]) : own;
	}

	/** As workbench adapter: labelled and parented as in the scene tree. */
	@Override
	public String getLabel(Object element) {
		return getLabel();
	}

	@Override
	public Object getParent(Object element) {
		return getLayer();
	}

	/** A copy with its own arrays, derivables (with the same rule file, start rule and seed) and a new id, in no layer. */
	@Override
	public CEGeometry createCopy() {
		try {
			CEGeometry copy = (CEGeometry) super.clone();
			copy.uuid = UUID.randomUUID();
			copy.fields = null;
			copy.layer = null;
			copy.vertexAttr = deepCopy(vertexAttr);
			copy.indices = deepCopy(indices);
			copy.faces = deepCopy(faces);
			copy.materials = materials == null ? null : materials.clone();
			copy.geometry = null;
			if (derivables != null) {
				copy.derivables = new IDerivable[derivables.length];
				for (int i = 0; i < derivables.length; i++) {
					IDerivable d = new com.talmetra.cga.Derivable(derivables[i].getSubObjId(), copy);
					d.setRuleBase(derivables[i].getRuleBase());
					d.setStartRule(derivables[i].getStartRule());
					d.setSeed(derivables[i].getSeed());
					copy.derivables[i] = d;
				}
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static float[][] deepCopy(float[][] a) {
		if (a == null) {
			return null;
		}
		float[][] r = new float[a.length][];
		for (int i = 0; i < a.length; i++) {
			r[i] = a[i] == null ? null : a[i].clone();
		}
		return r;
	}

	private static int[][] deepCopy(int[][] a) {
		if (a == null) {
			return null;
		}
		int[][] r = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			r[i] = a[i] == null ? null : a[i].clone();
		}
		return r;
	}

	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	public int[][] getIndices() {
		return indices;
	}

	public int[][] getFaces() {
		return faces;
	}

	public Material[] getMaterials() {
		return materials;
	}

	public int getVertexCount() {
		return vertexAttr[0].length / 3;
	}

	public int getFaceCount() {
		return faces[0].length;
	}

	/** The axes of the first face: x along its first edge (level), y up, z = x cross y (the world axes if that edge is vertical). */
	@Override
	public Matrix4x4f getBasisTransformation() {
		Matrix4x4f b = new Matrix4x4f();
		int[] c = indices[0];
		if (c.length < 2) return b;
		float dx = vertexAttr[0][3 * c[1]] - vertexAttr[0][3 * c[0]], dz = vertexAttr[0][3 * c[1] + 2] - vertexAttr[0][3 * c[0] + 2];
		float l = (float) Math.hypot(dx, dz);
		if (l < 1e-6f) return b;
		b.setColumnVec(0, new Vector3Df(dx / l, 0, dz / l));
		b.setColumnVec(2, new Vector3Df(-dz / l, 0, dx / l));
		return b;
	}

	/** Every corner starts an edge. */
	public int getEdgeCount() {
		return indices[0].length;
	}

	public boolean hasHoles() {
		return faces.length > 2 && faces[2] != null;
	}

	public boolean hasTextures() {
		return vertexAttr.length > 1 && vertexAttr[1] != null;
	}

	/** The polygons as a buffer geometry (made again after each change of the arrays). */
	public C3DBufferGeometry getGeometry() {
		if (geometry == null) {
			int[][] polygons = new int[getFaceCount()][];
			int corner = 0;
			for (int f = 0; f < polygons.length; f++) {
				polygons[f] = java.util.Arrays.copyOfRange(indices[0], corner, corner + faces[0][f]);
				corner += faces[0][f];
			}
			geometry = new C3DBufferGeometry(this, vertexAttr[0], polygons);
		}
		return geometry;
	}

	/** The vertices, edges and faces of the shape. */
	public C3DBufferGeometry getComponents() {
		return getGeometry();
	}

	/** The edge starting at the corner with this index (over all faces). */
	public C3DBufferGeometry.Edge getEdge(int absoluteIndex) {
		return getGeometry().getEdge(absoluteIndex);
	}

	/** Disposes the materials; the faces then share one plain material. */
	public void disposeMaterials() {
		if (materials != null) {
			for (Material m : materials) {
				if (m != null) {
					m.dispose(null);
				}
			}
		}
		materials = new Material[] { new Material(null) };
	}

	/** Takes the arrays of the data (a snapshot made with the edit operations). */
	public void set(C3DGeometryData<Material> data) {
		setArrays(data.getVertexAttr(), data.getIndices(), data.getFaces(), data.getMaterials());
	}

	/** New polygons without texture coordinates: positions, corner indices, corner counts and hole table (or null). */
	public static void setNoVertexAttr(CEGeometry geometry, float[] vertices, int[] indices, int[] counts, int[] holes) {
		int[][] faces = holes != null ? new int[][] { counts, { 0 }, holes } : new int[][] { counts, { 0 } };
		Material[] materials = geometry.materials != null && geometry.materials.length > 0 ? new Material[] { geometry.materials[0] }
				: new Material[] { new Material(null) };
		geometry.setArrays(new float[][] { vertices }, new int[][] { indices }, faces, materials);
	}

	/** New textured polygons, with the first face of each material and the materials. */
	public static void setNoVertexAttrTex(CEGeometry geometry, float[] vertices, float[] texcoords, int[] indices,
			int[] texIndices, int[] counts, int[] holes, int[] mat2Face, Material[] materials) {
		int[][] faces = holes != null ? new int[][] { counts, mat2Face, holes } : new int[][] { counts, mat2Face };
		geometry.setArrays(new float[][] { vertices, texcoords }, new int[][] { indices, texIndices }, faces, materials);
	}

	/** New materials for the same face ranges. */
	public static void setMaterials(CEGeometry geometry, Material[] materials) {
		geometry.setArrays(geometry.vertexAttr, geometry.indices, geometry.faces, materials);
	}

	/** New materials with the first face of each (faces[1]). */
	public static void setMaterials(CEGeometry geometry, Material[] materials, int[] firstFaces) {
		int[][] faces = geometry.faces.clone();
		faces[1] = firstFaces;
		geometry.setArrays(geometry.vertexAttr, geometry.indices, faces, materials);
	}

	private void setArrays(float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
		changed();
	}

	private void changed() {
		geometry = null;
		CEModel m = getModel();
		if (m != null && layer != null) {
			m.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, layer, this);
		}
	}

	@Override
	public void copyVertices(float[] dst, int offset) {
		System.arraycopy(vertexAttr[0], 0, dst, offset, vertexAttr[0].length);
	}

	@Override
	public void updateVertices(float[] src, int offset) {
		float[] v = vertexAttr[0].clone();
		System.arraycopy(src, offset, v, 0, v.length);
		vertexAttr = vertexAttr.clone();
		vertexAttr[0] = v;
		changed();
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox bb = new C3DBoundingBox();
		float[] v = vertexAttr[0];
		for (int i = 0; i + 2 < v.length; i += 3) {
			bb.add(v[i], v[i + 1], v[i + 2]);
		}
		return bb;
	}

	@Override
	public String toString() {
		return getLabel();
	}

	/** Aligns the object's vertices (stored from voffset) to the sampled heights; without a function it is moved onto the highest. */
	@Override
	public void alignTo(org.corebounce.lib3d2.IC3DSampler sampler, EAlignFunction function, float offset, float[] vertices, int voffset) {
		(function == null ? EAlignFunction.TRANSLATE_TO_MAX : function).align(sampler, offset, vertices, voffset, getVertexCount());
	}

	/** The variant value of the shape while it is in no layer (see {@link CEVariant}): a default object. */
	private long variant = CEVariants.DEFAULT_VARIANT.getMask();

	@Override
	public CEVariants getVariants() {
		return getModel() == null ? null : getModel().getVariants();
	}

	/** A shape in a layer is in the variants of its layer. */
	@Override
	public long getVariant() {
		return layer != null ? layer.getVariant() : variant;
	}

	@Override
	public void setVariant(long variant) {
		this.variant = variant;
	}
}
