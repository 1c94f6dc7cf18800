// Stand-in for the host's export framework, written from the plug-in's calls.
package com.talmetra.ceexport;

/** A row of the report table: one report key summarized over shapes, read column by column. */
public interface IReportRow {
	/** The report table's columns: header for one shape and for several, width, value type. */
	enum ReportColumn {
		Name("Report", "Report", 160, String.class),
		N("N", "N", 40, Long.class),
		Sum("Sum", "Sum", 70, Double.class),
		Avg("Avg", "Avg", 70, Double.class),
		Min("Min", "Min", 70, Double.class),
		Max("Max", "Max", 70, Double.class),
		/** The row's sum as part of the sum of all rows (of the shape, or of the selection). */
		Percent("% of Shape", "% of Selection", 90, Double.class),
		/** The row's sum as part of the key's sum over every generated shape of the scene. */
		PercentTotal("% of Scene", "% of Scene", 80, Double.class);

		private static final ReportColumn[] VALUES = values();
		private final String single, multi;
		private final int width;
		private final Class<?> type;

		ReportColumn(String single, String multi, int width, Class<?> type) {
			this.single = single;
			this.multi = multi;
			this.width = width;
			this.type = type;
		}

		/** The columns in ordinal order, shared (not to be changed). */
		public static ReportColumn[] valuesro() { return VALUES; }

		public String getSingle() { return single; }
		public String getMulti() { return multi; }
		public int getWidth() { return width; }
		public Class<?> getType() { return type; }
	}

	Object getField(ReportColumn column);
}
