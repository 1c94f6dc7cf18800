// Stand-in for the host's rule-text refactoring, written from the plug-in's calls.
package com.talmetra.text.cga;

import com.esri.lang.cga.ast.FunctionInstance;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.text.cga.CGARefactoringUtils.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Text edits to one function file, collected under a label and applied together. */
public final class CGAChangeCollection {
	private final String label;
	private final List<Object[]> edits = new ArrayList<>();

	/** The flag asks the host to record the change as one step (the stand-in applies it at once). */
	public CGAChangeCollection(String label, boolean undoable) {
		this.label = label;
	}

	/** Replaces the whole text of the function. */
	public void replaceFull(FunctionInstance fi, Context before, String text, Context after) {
		edits.add(new Object[] { fi.getOffset(), fi.getLength(), before, text, after });
	}

	/** Inserts text at the offset of the environment's document. */
	public void add(CGAFunctionEnvironment env, int offset, Context before, String text, Context after) {
		edits.add(new Object[] { offset, 0, before, text, after });
	}

	public boolean isEmpty() {
		return edits.isEmpty();
	}

	@Override
	public String toString() {
		return label;
	}

	/** The text with the edits made, from the last offset back so earlier offsets stay valid. */
	public String applyTo(String text) {
		StringBuilder sb = new StringBuilder(text);
		List<Object[]> sorted = new ArrayList<>(edits);
		sorted.sort(Comparator.comparingInt((Object[] e) -> (Integer) e[0]).reversed());
		for (Object[] e : sorted) {
			int start = Math.min((Integer) e[0], sb.length()), end = Math.min(start + (Integer) e[1], sb.length());
			String t = (String) e[3];
			if (e[2] == Context.NEWLINE && start > 0 && sb.charAt(start - 1) != '\n')
				t = "\n" + t;
			if (e[4] == Context.NEWLINE && (end >= sb.length() || sb.charAt(end) != '\n'))
				t = t + "\n";
			sb.replace(start, end, t);
		}
		return sb.toString();
	}
}
