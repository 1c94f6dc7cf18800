// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

/** Syntax shared by the rule language's parts. */
public final class CGACommon {
	private CGACommon() {}

	/** Separates a style name from a rule name, as in "Style$Rule". */
	public static final char STYLE_SEP = '$';
}
