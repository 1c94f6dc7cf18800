// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga;

public final class CGABackendInfo {
	private CGABackendInfo() {}

	/** The type of a rule attribute; the ...A types are arrays of the simple type. */
	public enum Type {
		BOOL(SimpleType.BOOL, false), FLOAT(SimpleType.FLOAT, false), STR(SimpleType.STR, false), BOOLA(SimpleType.BOOL, true),
		FLOATA(SimpleType.FLOAT, true), STRA(SimpleType.STR, true), UNKNOWN(null, false);

		private final SimpleType simple;
		private final boolean array;

		Type(SimpleType simple, boolean array) {
			this.simple = simple;
			this.array = array;
		}

		public boolean isArray() {
			return array;
		}

		/** The type of the values (of the elements, for arrays); null for UNKNOWN. */
		public SimpleType toSimpleType() {
			return simple;
		}

		/** The array type of the same values (an array type is its own); UNKNOWN stays UNKNOWN. */
		public Type toArrayType() {
			return simple == null ? this : simple.toArrayType();
		}
	}

	public enum SimpleType {
		BOOL(Boolean.FALSE), FLOAT(Double.valueOf(0)), STR("");

		private final Object defaultValue;

		SimpleType(Object defaultValue) {
			this.defaultValue = defaultValue;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		/** The default value as a table shows it: "false", "0.0" or "". */
		public String getDefaultValueString() {
			return defaultValue.toString();
		}

		public Type toArrayType() {
			return this == BOOL ? Type.BOOLA : this == FLOAT ? Type.FLOATA : Type.STRA;
		}

		public Type toType() {
			return this == BOOL ? Type.BOOL : this == FLOAT ? Type.FLOAT : Type.STR;
		}
	}
}
