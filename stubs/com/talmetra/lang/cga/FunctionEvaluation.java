// Stand-in for the host's layer-function language, written from the plug-in's calls.
package com.talmetra.lang.cga;

public final class FunctionEvaluation {
	private FunctionEvaluation() {}

	/** The channels of a layer's image that a layer function can read; each prints as its name in function code. */
	public enum Channel {
		red, green, blue, alpha, brightness
	}
}
