// Stand-in for the host's rule-text refactoring, written from the plug-in's calls.
package com.talmetra.text.cga;

public final class CGARefactoringUtils {
	private CGARefactoringUtils() {}

	/** What an inserted text needs next to it: NEWLINE puts it on a line of its own. */
	public enum Context {
		NONE, NEWLINE
	}
}
