// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

/** Annotations of rule attributes: value ranges, enumerations, file / directory / color kinds. */
public final class Annotation {
	private Annotation() {}

	public enum Enum {
		FILE("@File"), DIRECTORY("@Directory"), COLOR("@Color"), START_RULE("@StartRule"), RANGE("@Range"), ENUM("@Enum"),
		DESCRIPTION("@Description");

		public final String label;

		Enum(String label) {
			this.label = label;
		}
	}

	/** Whether the element carries the annotation of this label (e.g. "@StartRule"). */
	public static boolean has(ISimpleAnnotated element, String label) {
		return element.getAnnotations().containsKey(label);
	}

	/** The text of the element's "@Description" annotation, without quotes; null without one. */
	public static String getDescription(ISimpleAnnotated element) {
		String d = element.getAnnotations().get(Enum.DESCRIPTION.label);
		return d == null ? null : d.replaceAll("^\\s*\"|\"\\s*$", "");
	}

	/** The string annotation of a color attribute. */
	public static final String[] A_COLOR = { Enum.COLOR.label };

	/** The values an attribute may take; restricted YES allows no other value. */
	public static class EnumRange {
		public enum Restricted { YES, NO, UNDEFINED }

		public final Object[] values;
		public final Restricted restricted;
		/** The attribute whose value supplies the values, or null. */
		public final String valuesAttr;

		public EnumRange(Object[] values, Restricted restricted, String valuesAttr) {
			this.values = values;
			this.restricted = restricted;
			this.valuesAttr = valuesAttr;
		}
	}

	/** The enum range whose values are the current value of the attribute valuesAttr (an array's elements, or one value). */
	public static EnumRange getEnumRangeFromValuesAttr(String valuesAttr, Object value, EnumRange.Restricted restricted) {
		Object[] values = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value : new Object[] { value };
		return new EnumRange(values, restricted, valuesAttr);
	}

	/** The range of a float attribute. */
	public static class FloatRange {
		public final double min;
		public final double max;
		/** The step of a slider over the range (0: any). */
		public final double stepsize;

		public FloatRange(double min, double max) {
			this(min, max, 0);
		}

		public FloatRange(double min, double max, double stepsize) {
			this.min = min;
			this.max = max;
			this.stepsize = stepsize;
		}

		/** A range with finite bounds, min below max. */
		public boolean isValid() {
			return !Double.isNaN(min) && !Double.isNaN(max) && !Double.isInfinite(min) && !Double.isInfinite(max) && min < max;
		}
	}
}
