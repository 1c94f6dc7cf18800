// Stand-in for the host's utilities, written from the plug-in's calls.
package org.corebounce.util;

public final class NumberUtilities {
	private NumberUtilities() {}

	/** The boxed value of a double. */
	public static Double valueOf(double d) {
		return Double.valueOf(d);
	}

	/** A range of numbers with the step a slider moves by (0: any). */
	public static class Range {
		public final double min;
		public final double max;
		public final double step;

		public Range(double min, double max, double step) {
			this.min = min;
			this.max = max;
			this.step = step;
		}
	}
}
