// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

/** A rule of a rule file (e.g. an annotated start rule). */
public interface ISimpleAnnotated {
	String getName();
}
