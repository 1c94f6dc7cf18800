// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

/** A rule of a rule file (e.g. an annotated start rule). */
public interface ISimpleAnnotated {
	String getName();

	/** The element's annotations by label (e.g. "@StartRule") with their argument text ("" without one). */
	default java.util.Map<String, String> getAnnotations() {
		return java.util.Collections.emptyMap();
	}
}
