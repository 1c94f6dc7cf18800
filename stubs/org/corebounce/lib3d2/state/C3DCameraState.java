// Stand-in for the host renderer's camera state, written from the plug-in's calls: an orbit camera looking at a
// point of interest from a distance, turned by heading and tilted (degrees), with a vertical field of view.
package org.corebounce.lib3d2.state;

public class C3DCameraState {
	public static final float MIN_DISTANCE = 0.01f;

	/** The unit vector from the render position pos toward the context's camera. */
	public static org.corebounce.math.Vector3Df getNegatedViewVectorRelative(org.corebounce.lib3d2.C3DContext context, float[] pos) {
		return context.getNegatedViewVector(new org.corebounce.math.Vector3Df(pos));
	}

	/** The camera's rotation in degrees: tilt about x, heading about y. */
	public org.corebounce.math.Vector3Df getRotate() {
		return new org.corebounce.math.Vector3Df(getTilt(), getHeading(), 0);
	}

	private float poiX, poiY, poiZ;
	private float distance = 500f;
	private float heading, tilt, fov = 45f;

	public C3DCameraState() {}

	public C3DCameraState(float heading, float tilt, float distance) {
		this.heading = heading;
		this.tilt = tilt;
		this.distance = distance;
	}

	public C3DCameraState(C3DCameraState other) {
		set(other);
	}

	public void set(C3DCameraState other) {
		poiX = other.poiX; poiY = other.poiY; poiZ = other.poiZ;
		distance = other.distance; heading = other.heading; tilt = other.tilt; fov = other.fov;
	}

	public void setPoi(float x, float y, float z) { poiX = x; poiY = y; poiZ = z; }
	/** The point of interest in world coordinates (the stand-in renders in world coordinates). */
	public org.corebounce.math.Vector3D getPoIWC() { return new org.corebounce.math.Vector3D(poiX, poiY, poiZ); }
	public float getPoiX() { return poiX; }
	public float getPoiY() { return poiY; }
	public float getPoiZ() { return poiZ; }
	public float getDistance() { return distance; }
	public void setDistance(float distance) { this.distance = Math.max(MIN_DISTANCE, distance); }
	public float getHeading() { return heading; }
	public void setHeading(float heading) { this.heading = heading; }
	public float getTilt() { return tilt; }
	public void setTilt(float tilt) { this.tilt = tilt; }
	public float getFov() { return fov; }
	public void setFov(float fov) { this.fov = fov; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof C3DCameraState)) return false;
		C3DCameraState s = (C3DCameraState) o;
		return poiX == s.poiX && poiY == s.poiY && poiZ == s.poiZ && distance == s.distance && heading == s.heading && tilt == s.tilt && fov == s.fov;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(poiX) ^ Float.hashCode(poiZ) * 31 ^ Float.hashCode(distance) * 17 ^ Float.hashCode(heading) * 7 ^ Float.hashCode(tilt);
	}

	@Override
	public String toString() {
		return "poi=(" + poiX + "," + poiY + "," + poiZ + ") distance=" + distance + " heading=" + heading + " tilt=" + tilt + " fov=" + fov;
	}
}
