// Stand-in for the host renderer's cameras, written from the plug-in's calls: named cameras, each with a
// current state and the default state it resets to.
package org.corebounce.lib3d2.state;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;

public class C3DCameras extends C3DCameraStates<C3DCameras.Camera> {
	/** Names of the cameras that may not be rotated (only panned and zoomed). */
	public static final Set<String> NO_ROTATE = new CopyOnWriteArraySet<>();

	/** The standard views: heading and tilt in degrees. */
	public enum Defaults {
		Perspective(45f, 30f), Top(0f, 90f), Bottom(0f, -90f), Front(0f, 0f), Back(180f, 0f), Left(-90f, 0f), Right(90f, 0f);

		private final float heading, tilt;

		Defaults(float heading, float tilt) {
			this.heading = heading;
			this.tilt = tilt;
		}

		public C3DCameraState getState() {
			return new C3DCameraState(heading, tilt, 500f);
		}
	}

	public C3DCameras(Object owner) {
		super(owner);
		for (Defaults d : Defaults.values())
			add(new Camera(owner instanceof IC3DPreferencesCallback ? (IC3DPreferencesCallback) owner : null, this, d.name(), d.getState()));
	}

	public Camera get(String name) {
		for (Camera c : getAll())
			if (c.getName().equals(name))
				return c;
		return null;
	}

	public static class Camera extends C3DCameraState {
		private final String name;
		private final C3DCameraState defaultState;
		private final List<IC3DStateListener> listeners = new CopyOnWriteArrayList<>();

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Camera(IC3DPreferencesCallback preferences, C3DCameraStates states, String name, C3DCameraState defaultState) {
			super(defaultState);
			this.name = name;
			this.defaultState = new C3DCameraState(defaultState);
			if (states != null)
				states.add(this);
		}

		/** A camera of its own (in no list) starting at the state. */
		public Camera(IC3DPreferencesCallback preferences, C3DCameraState state) {
			this(preferences, null, "Preview", state);
		}

		public String getName() {
			return name;
		}

		/** The name as shown: the last dot-separated part, capitalized. */
		public String getPrettyName() {
			String n = name.substring(name.lastIndexOf('.') + 1);
			return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
		}

		/** A fresh state at this camera's default. */
		public C3DCameraState newCameraState() {
			return new C3DCameraState(defaultState);
		}

		/** A copy of the current state. */
		public C3DCameraState getState() {
			return new C3DCameraState(this);
		}

		@Override
		public void set(C3DCameraState state) {
			super.set(state);
			fireValuesChanged();
		}

		/** Render-setting bits of what the camera shows (all on at first). */
		public static final int AXES = 2, COMPASS = 8, GIZMOS = 32, INFO_DISPLAY = 64, WIREFRAME_ON_SHADED = 128;

		private int bits = ~0;
		private int changeTriggerBlocks;

		public void setBit(int mask, boolean on) {
			bits = on ? bits | mask : bits & ~mask;
			fireValuesChanged();
		}

		public boolean getBit(int mask) {
			return (bits & mask) == mask;
		}

		public void setShowAxes(boolean show) { setBit(AXES, show); }
		public void setShowCompass(boolean show) { setBit(COMPASS, show); }
		public void setShowGizmos(boolean show) { setBit(GIZMOS, show); }
		public void setShowInfoDisplay(boolean show) { setBit(INFO_DISPLAY, show); }
		public void setWireframeOnShaded(boolean on) { setBit(WIREFRAME_ON_SHADED, on); }

		/** Takes the other camera's render settings (not its position). */
		public void copyRendersettings(Camera other) {
			bits = other.bits;
			fireValuesChanged();
		}

		/** Changes made until allowChangeTrigger tell no listener. */
		public void preventChangeTrigger() {
			changeTriggerBlocks++;
		}

		public void allowChangeTrigger() {
			if (changeTriggerBlocks > 0)
				changeTriggerBlocks--;
		}

		private org.corebounce.lib3d2.trans.C3DOrigin origin;

		/** The origin of the render coordinates the camera's state is in (set by the context showing it). */
		public void setOrigin(org.corebounce.lib3d2.trans.C3DOrigin origin) {
			this.origin = origin;
		}

		/** The point of interest in world coordinates (render coordinates plus the origin's offset). */
		public org.corebounce.math.Vector3D getPoIWC() {
			final float[] poi = { getPoiX(), getPoiY(), getPoiZ() };
			final double[] wc = origin == null ? new double[] { poi[0], poi[1], poi[2] } : origin.render2wc(poi);
			return new org.corebounce.math.Vector3D(wc[0], wc[1], wc[2]);
		}

		public void fireValuesChanged() {
			if (listeners != null && changeTriggerBlocks == 0)
				for (IC3DStateListener l : listeners)
					l.valuesChanged(this);
		}

		public void addStateListener(IC3DStateListener listener) {
			if (!listeners.contains(listener)) listeners.add(listener);
		}

		public void removeStateListener(IC3DStateListener listener) {
			listeners.remove(listener);
		}

		@Override
		public boolean equals(Object o) {
			return this == o;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
		}
	}
}
