// Stand-in for the host renderer's camera bookmarks, written from the plug-in's calls.
package org.corebounce.lib3d2.state;


public class C3DBookmarks extends C3DCameraStates<C3DCameraState> {
	private org.corebounce.adapters.ChangeCore<?> changeCore;
	private org.corebounce.lib3d2.trans.IC3DOriginProvider originProvider;

	public C3DBookmarks(Object owner) {
		super(owner);
	}

	/** The change core told when bookmarks are added or removed. */
	public void setChangeCore(org.corebounce.adapters.ChangeCore<?> changeCore) {
		this.changeCore = changeCore;
	}

	/** The scene whose origin the bookmark positions (render coordinates) are relative to. */
	public void SetOriginProvider(org.corebounce.lib3d2.trans.IC3DOriginProvider originProvider) {
		this.originProvider = originProvider;
	}

	@Override
	public void add(C3DCameraState state) {
		super.add(state);
		if (changeCore != null)
			changeCore.change(org.corebounce.adapters.ChangeCore.Change.ADDED, this, state);
	}

	@Override
	public void remove(C3DCameraState state) {
		if (changeCore != null)
			changeCore.change(org.corebounce.adapters.ChangeCore.Change.PRE_DELETE, this, state);
		super.remove(state);
	}

	/** A named camera state; its point of interest is its one vertex, so it can be moved and aligned like an object. */
	public static class Bookmark extends C3DCameraState implements org.corebounce.lib3d2.IC3DMutableObject, org.corebounce.lib3d2.IHeightmapAlignable {
		private String name;

		public Bookmark(String name) {
			this.name = name;
		}

		public String getName() { return name; }

		@Override public int getVertexCount() { return 1; }

		@Override
		public void copyVertices(float[] dst, int offset) {
			dst[offset] = getPoiX();
			dst[offset + 1] = getPoiY();
			dst[offset + 2] = getPoiZ();
		}

		@Override
		public void updateVertices(float[] src, int offset) {
			setPoi(src[offset], src[offset + 1], src[offset + 2]);
		}

		@Override
		public org.corebounce.lib3d2.C3DBoundingBox getBoundingBox() {
			org.corebounce.lib3d2.C3DBoundingBox box = new org.corebounce.lib3d2.C3DBoundingBox();
			box.add(getPoiX(), getPoiY(), getPoiZ());
			return box;
		}

		@Override
		public void alignTo(org.corebounce.lib3d2.IC3DSampler sampler, EAlignFunction function, float offset, float[] vertices, int voffset) {
			(function == null ? EAlignFunction.TRANSLATE_TO_MAX : function).align(sampler, offset, vertices, voffset, 1);
		}
	}
}
