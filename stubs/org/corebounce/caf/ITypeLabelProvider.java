// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** Gives labels and images of objects by type. */
public interface ITypeLabelProvider {
	enum ImageSize {
		SMALL_16x16, MEDIUM_32x32, LARGE_64x64
	}
}
