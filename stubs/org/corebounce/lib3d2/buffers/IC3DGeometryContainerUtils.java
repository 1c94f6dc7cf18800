// Stand-in for the host renderer's geometry buffers, written from the plug-in's calls.
package org.corebounce.lib3d2.buffers;

import java.util.BitSet;

public interface IC3DGeometryContainerUtils {
	/**
	 * The hole table of a geometry: for each face the index of the outer face it is a (filled)
	 * hole of, or -1 for an ordinary face.
	 */
	class HoleHelper {
		private int[] outer;

		public HoleHelper(int[] holes) {
			outer = holes.clone();
		}

		/** Whether the face is a hole of another face. */
		public boolean isFilledHole(int face) {
			return face < outer.length && outer[face] >= 0;
		}

		/** Makes the hole an ordinary face. */
		public void removeOuter(int face) {
			outer[face] = -1;
		}

		/** Drops the deleted faces and renumbers the rest; holes of a deleted face become ordinary faces. */
		public void removeFaces(BitSet deleted) {
			int[] newIndex = new int[outer.length];
			int n = 0;
			for (int i = 0; i < outer.length; i++) {
				newIndex[i] = deleted.get(i) ? -1 : n++;
			}
			int[] result = new int[n];
			for (int i = 0; i < outer.length; i++) {
				if (!deleted.get(i)) {
					result[newIndex[i]] = outer[i] >= 0 ? newIndex[outer[i]] : -1;
				}
			}
			outer = result;
		}

		public int[] createArray() {
			return outer.clone();
		}
	}
}
