// Stand-in for the host renderer's height sampling, written from the plug-in's calls.
package org.corebounce.lib3d2;

/** Gives the height (render y) at a point of the x-z plane, e.g. of a terrain. */
public interface IC3DSampler {
	/** Prepares sampling (called once before the first sample). */
	void setupEnv();

	/** The object to synchronize sampling on. */
	Object getLock();

	float sample(float x, float z);
}
