// Stand-in for the host's export framework, written from the plug-in's calls.
package com.talmetra.ceexport;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** The objects to export, in order. */
public class ExportSelection extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	/** How many objects of each kind, e.g. "2 Derivable". */
	public String getDescription() {
		Map<String, Integer> counts = new TreeMap<>();
		for (Object o : this)
			counts.merge(o.getClass().getSimpleName().isEmpty() ? o.getClass().getSuperclass().getSimpleName() : o.getClass().getSimpleName(), 1, Integer::sum);
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, Integer> e : counts.entrySet())
			result.append(result.length() == 0 ? "" : ", ").append(e.getValue()).append(' ').append(e.getKey());
		return result.toString();
	}
}
