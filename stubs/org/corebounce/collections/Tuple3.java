// Stand-in for the host framework's tuple, written from the plug-in's calls.
package org.corebounce.collections;

public class Tuple3<L, M, R> {
	public L left;
	public M mid;
	public R right;

	public Tuple3(L left, M mid, R right) {
		this.left = left;
		this.mid = mid;
		this.right = right;
	}
}
