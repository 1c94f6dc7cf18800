// Stand-in for the host framework's pair, written from the plug-in's calls.
package org.corebounce.collections;

public class Tuple2<L, R> {
	public L left;
	public R right;

	public Tuple2(L left, R right) {
		this.left = left;
		this.right = right;
	}

	/** As the script host shows a tuple: (left, right). */
	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
