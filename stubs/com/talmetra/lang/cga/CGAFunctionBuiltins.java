// Stand-in for the host's rule language, written from the plug-in's calls.
package com.talmetra.lang.cga;

/** The built-in functions of the rule language; they read the scene environment set here. */
public final class CGAFunctionBuiltins {
	private static Object env;

	private CGAFunctionBuiltins() {
	}

	/** Sets (null: clears) the cached environment the built-ins read. */
	public static void _$setEnv(Object environment) {
		env = environment;
	}
}
