// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.List;

/** A style of a rule file ("Default" for what no style declaration precedes) with the rules defined in it. */
public class Style {
	private final List<Definition> definitions = new ArrayList<>();

	public List<Definition> getDefinitions() { return definitions; }

	/** The style's rule of that name and number of parameters, null if it defines none. */
	public Definition getDefinition(String name, int parameterCount) {
		for (Definition d : definitions)
			if (d.getName().equals(name) && d.getParameterCount() == parameterCount)
				return d;
		return null;
	}
}
