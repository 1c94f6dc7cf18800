// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;

/** One named, typed attribute whose value is read per object; values are shown and typed as text. */
public interface IAttributesRow<T> {
	String getName();

	CGABackendInfo.Type getType();

	Object getValue(T object);

	boolean isMutable();

	/** The name shown for the row. */
	default String getUIName() {
		return getName();
	}

	default Annotation.EnumRange getEnumRange() {
		return null;
	}

	default Annotation.FloatRange getAnnotationFloatRange() {
		return null;
	}

	/** The string annotation: its kind label (file, directory, color) first, then its arguments; null if none. */
	default String[] getTypeOfStringAnnotation() {
		return null;
	}

	/** The text of a value: whole floats without decimals, arrays as lists. */
	default String formatValue(Object value) {
		if (value == null)
			return "";
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
		}
		return value.toString();
	}

	/** The value of typed text for this row's type; null for text that is no such value. */
	default Object parse(String text) {
		CGABackendInfo.Type type = getType();
		CGABackendInfo.SimpleType simple = type == null ? CGABackendInfo.SimpleType.STR : type.toSimpleType();
		String t = text.trim();
		if (simple == CGABackendInfo.SimpleType.FLOAT) {
			try {
				return Double.valueOf(t);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (simple == CGABackendInfo.SimpleType.BOOL)
			return t.equalsIgnoreCase("true") ? Boolean.TRUE : t.equalsIgnoreCase("false") ? Boolean.FALSE : null;
		return text;
	}

	default String getValueString(T object) {
		return formatValue(getValue(object));
	}
}
