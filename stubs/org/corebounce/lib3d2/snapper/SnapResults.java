// Stand-in for the host's snapping framework (the snaps of one pointer position, the first is the primary one), written
// from the plug-in's calls.
package org.corebounce.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

public class SnapResults {
	private final List<SnapResult> results = new ArrayList<>();
	/** The results combined at one position (the primary first). */
	public ArrayList<SnapResult> combinedSnapResults = new ArrayList<>();

	public int size() { return results.size(); }
	public boolean isEmpty() { return results.isEmpty(); }
	public SnapResult getSnapResult(int i) { return results.get(i); }
	public SnapResult getFirstSnapResult() { return results.isEmpty() ? null : results.get(0); }
	public List<SnapResult> getList() { return results; }
	public void add(SnapResult r) { if (r != null) results.add(r); }
	public void addAll(Collection<SnapResult> rs) { for (SnapResult r : rs) add(r); }
	public void remove(int i) { results.remove(i); }
	public void clear() { results.clear(); combinedSnapResults = new ArrayList<>(); }

	/** Makes this a copy of other. */
	public void set(SnapResults other) {
		results.clear();
		results.addAll(other.results);
		combinedSnapResults = new ArrayList<>(other.combinedSnapResults);
	}

	/** The position snapped to (the primary result's), or null. */
	public Vector3Df getSnapPosition() {
		return results.isEmpty() ? null : results.get(0).getSnapPosition();
	}

	public IC3DIntersectableObject getValidSnapVertex() {
		for (SnapResult r : combined()) if (r.getValidSnapVertex() != null) return r.getValidSnapVertex();
		return null;
	}

	public IC3DIntersectableObject getValidSnapEdge() {
		for (SnapResult r : combined()) if (r.getValidSnapEdge() != null) return r.getValidSnapEdge();
		return null;
	}

	private List<SnapResult> combined() {
		return combinedSnapResults.isEmpty() ? results : combinedSnapResults;
	}
}
