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

	/** Whether a bookmark has the name. */
	public boolean hasState(String name) {
		return find(name) != null;
	}

	private Bookmark find(String name) {
		for (C3DCameraState s : getAll())
			if (s instanceof Bookmark && ((Bookmark) s).getName().equals(name))
				return (Bookmark) s;
		return null;
	}

	/** Renames the bookmark called oldName (if any) and tells its listeners. */
	public void rename(String oldName, String newName) {
		Bookmark b = find(oldName);
		if (b != null) {
			b.name = newName;
			b.fireValuesChanged();
		}
	}

	/** Keeps the bookmarks (name, heading, tilt, distance, fov, point of interest; one a line) in the owner's preference store. */
	public void storeToPreferences() {
		if (!(owner instanceof org.corebounce.lib3d2.preferences.C3DDefaultPreferences))
			return;
		StringBuilder text = new StringBuilder();
		for (C3DCameraState s : getAll())
			if (s instanceof Bookmark)
				text.append(String.join("\t", ((Bookmark) s).getName(), "" + s.getHeading(), "" + s.getTilt(), "" + s.getDistance(), "" + s.getFov(),
						"" + s.getPoiX(), "" + s.getPoiY(), "" + s.getPoiZ())).append('\n');
		((org.corebounce.lib3d2.preferences.C3DDefaultPreferences) owner).getStore().setValue("bookmarks", text.toString());
	}

	@Override
	public void add(C3DCameraState state) {
		if (state instanceof Bookmark)
			((Bookmark) state).parent = this;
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
	public static class Bookmark extends C3DCameraState implements org.corebounce.lib3d2.IC3DMutableObject, org.corebounce.lib3d2.IHeightmapAlignable, org.corebounce.caf.IAdaptableObject {
		private String name;
		private C3DBookmarks parent;
		private C3DCameras.Camera parentCamera;
		private final java.util.List<IC3DStateListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

		public Bookmark(String name) {
			this.name = name;
		}

		/** A bookmark of the camera's present state; the camera's render settings go with it. */
		public Bookmark(String name, C3DCameras.Camera camera) {
			super(camera);
			this.name = name;
			this.parentCamera = camera;
		}

		/** The bookmarks this one is in, null while in none. */
		public C3DBookmarks getParent() { return parent; }
		/** The camera the bookmark was taken from, null for none. */
		public C3DCameras.Camera getParentCamera() { return parentCamera; }
		public void addStateListener(IC3DStateListener l) { if (!listeners.contains(l)) listeners.add(l); }
		public void removeStateListener(IC3DStateListener l) { listeners.remove(l); }

		void fireValuesChanged() {
			for (IC3DStateListener l : listeners)
				l.valuesChanged(this);
		}

		@Override
		public void set(C3DCameraState other) {
			super.set(other);
			fireValuesChanged();
		}

		/** The editable fields by group: the view (heading, tilt, distance, field of view), then the point of interest. */
		private static final String[][] GROUPS = { { "Heading", "Tilt", "Distance", "FOV" }, { "PoI X", "PoI Y", "PoI Z" } };
		private org.corebounce.adapters.AdaptableHelper fields;

		@Override
		public org.corebounce.caf.FieldInfo[] getFieldInfos() {
			if (fields == null) {
				fields = new org.corebounce.adapters.AdaptableHelper(this);
				for (String[] group : GROUPS)
					for (String field : group)
						fields.add(field, new org.corebounce.adapters.DoubleAdapter() {
							private static final long serialVersionUID = 1L;
							@Override
							protected Double getFromModel() {
								switch (field) {
								case "Heading": return (double) getHeading();
								case "Tilt": return (double) getTilt();
								case "Distance": return (double) getDistance();
								case "FOV": return (double) getFov();
								case "PoI X": return (double) getPoiX();
								case "PoI Y": return (double) getPoiY();
								default: return (double) getPoiZ();
								}
							}
							@Override
							protected void setModelTo(Double v) {
								float f = v.floatValue();
								switch (field) {
								case "Heading": setHeading(f); break;
								case "Tilt": setTilt(f); break;
								case "Distance": setDistance(f); break;
								case "FOV": setFov(f); break;
								case "PoI X": setPoi(f, getPoiY(), getPoiZ()); break;
								case "PoI Y": setPoi(getPoiX(), f, getPoiZ()); break;
								default: setPoi(getPoiX(), getPoiY(), f);
								}
								fireValuesChanged();
							}
						}, new org.corebounce.caf.Flags());
			}
			return fields.getFieldInfos();
		}

		@Override
		public org.corebounce.caf.FieldInfo getFieldInfo(String field) {
			getFieldInfos();
			return fields.getFieldInfo(field);
		}

		/** The fields of {@link #getFieldInfos()} in their groups. */
		public org.corebounce.caf.FieldInfo[][] getAdaptableGroups() {
			org.corebounce.caf.FieldInfo[][] result = new org.corebounce.caf.FieldInfo[GROUPS.length][];
			for (int g = 0; g < GROUPS.length; g++) {
				result[g] = new org.corebounce.caf.FieldInfo[GROUPS[g].length];
				for (int i = 0; i < GROUPS[g].length; i++)
					result[g][i] = getFieldInfo(GROUPS[g][i]);
			}
			return result;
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
