// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

/** A call in an expression: a name with arguments, or a bare name (a call without arguments). */
public final class Call {
	private final Signature signature;
	private final Param[] params;

	public Call(String name, String[] args) {
		this.params = new Param[args.length];
		for (int i = 0; i < args.length; i++)
			params[i] = new Param(args[i]);
		this.signature = new Signature(name, args.length, com.esri.lang.cga.CGABackendInfo.Type.UNKNOWN);
	}

	public Signature getSignature() { return signature; }

	public Param[] getParams() { return params; }

	/** An argument's expression text. */
	public static final class Param {
		private final String text;

		Param(String text) { this.text = text.trim(); }

		/** The value of a string literal; throws for any other expression. */
		public String evalStr() {
			if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") && text.indexOf('"', 1) == text.length() - 1)
				return text.substring(1, text.length() - 1);
			throw new IllegalStateException("not a string constant: " + text);
		}

		@Override
		public String toString() { return text; }
	}
}
