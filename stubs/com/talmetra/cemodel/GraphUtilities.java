// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphUtilities {
	/** An edge seen from one of its ends: forward from node0, else from node1. */
	public static final class DirectedEdge {
		public final CEGraphEdge<?> edge;
		public final boolean forward;

		public DirectedEdge(CEGraphEdge<?> edge, boolean forward) {
			this.edge = edge;
			this.forward = forward;
		}

		/** The node the edge leaves from. */
		public CEGraphNode getNode0() {
			return forward ? edge.getNode0() : edge.getNode1();
		}

		public CEGraphNode getNode1() {
			return forward ? edge.getNode1() : edge.getNode0();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof DirectedEdge && ((DirectedEdge) o).edge == edge && ((DirectedEdge) o).forward == forward;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(edge) * 2 + (forward ? 1 : 0);
		}
	}

	/** The vector from a to b. */
	private static float[] dir(CEGraphNode a, CEGraphNode b) {
		float[] p = a.getPosition(), q = b.getPosition();
		return new float[] { q[0] - p[0], q[1] - p[1], q[2] - p[2] };
	}

	private static float angle(float[] u, float[] v) {
		double lu = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]), lv = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (lu == 0 || lv == 0) return 0;
		double c = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2]) / (lu * lv);
		return (float) Math.acos(Math.max(-1, Math.min(1, c)));
	}

	/** The node the two edges share, or null. */
	private static CEGraphNode shared(CEGraphEdge<?> e1, CEGraphEdge<?> e2) {
		if (e1.getNode0() == e2.getNode0() || e1.getNode0() == e2.getNode1()) return e1.getNode0();
		if (e1.getNode1() == e2.getNode0() || e1.getNode1() == e2.getNode1()) return e1.getNode1();
		return null;
	}

	private static CEGraphNode other(CEGraphEdge<?> e, CEGraphNode n) {
		return e.getNode0() == n ? e.getNode1() : e.getNode0();
	}

	/** The rise over the horizontal run of the edge (0 for a flat or vertical edge). */
	public static float getEdgeSlope(CEGraphEdge<?> edge) {
		float[] d = dir(edge.getNode0(), edge.getNode1());
		double run = Math.sqrt(d[0] * d[0] + d[2] * d[2]);
		return run == 0 ? 0 : (float) (d[1] / run);
	}

	/** The angle (radians) between the two edges at the node they share: PI when one continues the other straight. */
	public static float getNodeAngle(CEGraphEdge<?> e1, CEGraphEdge<?> e2) {
		CEGraphNode n = shared(e1, e2);
		return n == null ? 0 : angle(dir(n, other(e1, n)), dir(n, other(e2, n)));
	}

	/**
	 * The edges of the layers reachable from the given ones through nodes where an edge continues another one with a
	 * change of direction of at most maxAngle (radians); the given edges are included.
	 */
	public static Collection<CEGraphEdge<?>> findContinuousEdges(Collection<? extends CEGraphEdge<?>> edges, Collection<? extends CEGraphLayer<?, ?>> layers, float maxAngle) {
		Map<CEGraphNode, List<CEGraphEdge>> node2seg = new IdentityHashMap<>();
		for (CEGraphLayer<?, ?> l : layers)
			node2seg.putAll(l.getGraphContext()._getNode2Seg());
		Set<CEGraphEdge<?>> result = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<CEGraphEdge<?>> todo = new ArrayDeque<>(edges);
		result.addAll(edges);
		while (!todo.isEmpty()) {
			CEGraphEdge<?> e = todo.pop();
			for (CEGraphNode n : new CEGraphNode[] { e.getNode0(), e.getNode1() }) {
				float[] in = dir(other(e, n), n);
				List<CEGraphEdge> at = node2seg.get(n);
				if (at == null) continue;
				for (CEGraphEdge<?> c : at) {
					if (c != e && !result.contains(c) && angle(in, dir(n, other(c, n))) <= maxAngle) {
						result.add(c);
						todo.push(c);
					}
				}
			}
		}
		return new ArrayList<>(result);
	}
}
