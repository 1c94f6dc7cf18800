// Stand-in for the host's scene model (reference systems), written from the plug-in's calls: the default systems
// (world, object), the current one, and what every reference system answers (axes and origin).
package com.talmetra.cemodel;

import java.util.Arrays;
import java.util.List;

import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

public abstract class ReferenceSystemProvider {
	private static final ReferenceSystem WORLD = new ReferenceSystem.WorldSystem();
	private static final ReferenceSystem OBJECT = new ReferenceSystem.ObjectSystem();
	private static ReferenceSystem current = WORLD;

	/** The axes (columns of the rotation part). */
	public abstract Matrix4x4f getBasis();

	/** The origin (render coordinates). */
	public abstract Vector3Df getOrigin();

	public static ReferenceSystem getCurrentReferenceSystem() {
		return current;
	}

	/** Makes rs current (null: the world system). */
	public static void setCurrentReferenceSystem(ReferenceSystem rs) {
		current = rs == null ? WORLD : rs;
	}

	public static ReferenceSystem getWorldReferenceSystem() {
		return WORLD;
	}

	public static ReferenceSystem getObjectReferenceSystem() {
		return OBJECT;
	}

	public static List<String> getDefaultReferenceSystemNames() {
		return Arrays.asList(WORLD.getName(), OBJECT.getName());
	}

	/** The default system of the name, or null. */
	public static ReferenceSystem getDefaultReferenceSystem(String name) {
		for (ReferenceSystem rs : new ReferenceSystem[] { WORLD, OBJECT })
			if (rs.getName().equals(name)) return rs;
		return null;
	}

	public static void resetRepositionAllCRSs() {
		WORLD.resetReposition();
		OBJECT.resetReposition();
		current.resetReposition();
	}

	/** The scene origin moved by (dx, dy, dz): fixed origins keep their world place. */
	public static void relocateAllCRSs(double dx, double dy, double dz) {
		current.relocate((float) dx, (float) dy, (float) dz);
	}
}
