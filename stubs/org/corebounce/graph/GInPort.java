// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

public class GInPort extends GMPort {
	public GInPort(float x, float y, int index) {
		super(x, y, index);
	}
}
