// Stand-in for the host renderer's axis-aligned bounding box, written from the plug-in's calls.
package org.corebounce.lib3d2;

public class C3DBoundingBox {
	private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
	private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

	public C3DBoundingBox() {}

	public C3DBoundingBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		add(minX, minY, minZ);
		add(maxX, maxY, maxZ);
	}

	public C3DBoundingBox(C3DBoundingBox other) {
		add(other);
	}

	public final C3DBoundingBox add(float x, float y, float z) {
		minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
		maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
		return this;
	}

	public final C3DBoundingBox add(C3DBoundingBox other) {
		if (other != null && !other.isEmpty()) {
			add(other.minX, other.minY, other.minZ);
			add(other.maxX, other.maxY, other.maxZ);
		}
		return this;
	}

	public boolean isEmpty() {
		return minX > maxX || minY > maxY || minZ > maxZ;
	}

	/** True once the box holds a point. */
	public boolean isValid() {
		return !isEmpty();
	}

	public float getMinX() { return minX; }
	public float getMinY() { return minY; }
	public float getMinZ() { return minZ; }
	public float getMaxX() { return maxX; }
	public float getMaxY() { return maxY; }
	public float getMaxZ() { return maxZ; }
	public float getCenterX() { return (minX + maxX) / 2; }
	public float getCenterY() { return (minY + maxY) / 2; }
	public float getCenterZ() { return (minZ + maxZ) / 2; }
	public float getSizeX() { return maxX - minX; }
	public float getSizeY() { return maxY - minY; }
	public float getSizeZ() { return maxZ - minZ; }

	/** Half the diagonal: the radius of the sphere around the box. */
	public float getRadius() {
		return isEmpty() ? 0 : (float) Math.sqrt(getSizeX() * getSizeX() + getSizeY() * getSizeY() + getSizeZ() * getSizeZ()) / 2;
	}

	/** Whether other lies inside this box in the ground plane (x and z). */
	public boolean contains2d(C3DBoundingBox other) {
		return other.minX >= minX && other.maxX <= maxX && other.minZ >= minZ && other.maxZ <= maxZ;
	}

	/** The origin moved by (dx, dy, dz): the box keeps its world place, so its render coordinates move the other way. */
	public void relocate(float dx, float dy, float dz) {
		if (isEmpty()) return;
		minX -= dx; maxX -= dx; minY -= dy; maxY -= dy; minZ -= dz; maxZ -= dz;
	}

	@Override
	public String toString() {
		return "[" + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ + "]";
	}

	public org.corebounce.math.Vector3Df getCenter() {
		return new org.corebounce.math.Vector3Df(getCenterX(), getCenterY(), getCenterZ());
	}

	/** The center of the bottom face (lowest y). */
	public org.corebounce.math.Vector3Df getBottomCenter() {
		return new org.corebounce.math.Vector3Df(getCenterX(), minY, getCenterZ());
	}

	public float getExtentX() { return isEmpty() ? 0 : getSizeX(); }
	public float getExtentY() { return isEmpty() ? 0 : getSizeY(); }
	public float getExtentZ() { return isEmpty() ? 0 : getSizeZ(); }
}
