// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

import org.corebounce.util.IRegionXFile;

/** A rule definition of a style: its name, number of parameters and where it stands in its file (name to end of body). */
public class Definition {
	private final String name;
	private final int parameterCount;
	private final IRegionXFile fullRegion;

	public Definition(String name, int parameterCount, IRegionXFile fullRegion) {
		this.name = name;
		this.parameterCount = parameterCount;
		this.fullRegion = fullRegion;
	}

	public String getName() { return name; }
	public int getParameterCount() { return parameterCount; }
	public IRegionXFile getFullRegion() { return fullRegion; }
}
