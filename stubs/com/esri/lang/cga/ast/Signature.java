// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo;

/** The name, parameter count and return type of a function or call. */
public final class Signature {
	private final String name;
	private final int paramCount;
	private final ReturnType returnType;

	public Signature(String name, int paramCount, CGABackendInfo.Type returnType) {
		this.name = name;
		this.paramCount = paramCount;
		this.returnType = new ReturnType(returnType);
	}

	public String getName() { return name; }

	public int getParamCount() { return paramCount; }

	public ReturnType getReturnType() { return returnType; }

	@Override
	public boolean equals(Object o) {
		return o instanceof Signature && ((Signature) o).name.equals(name) && ((Signature) o).paramCount == paramCount
				&& ((Signature) o).returnType.type == returnType.type;
	}

	@Override
	public int hashCode() { return name.hashCode() * 31 + paramCount; }

	public static final class ReturnType {
		private final CGABackendInfo.Type type;

		ReturnType(CGABackendInfo.Type type) { this.type = type; }

		public CGABackendInfo.Type toType() { return type; }
	}
}
