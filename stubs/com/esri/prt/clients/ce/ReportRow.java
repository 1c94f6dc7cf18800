// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import com.talmetra.ceexport.IReportRow;

/** One report key summarized over the values the rules reported for it. */
public class ReportRow implements IReportRow {
	private final String name;
	private long n;
	private double sum, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
	private double percent, percentTotal;

	public ReportRow(String name) {
		this.name = name;
	}

	public void add(double value) {
		n++;
		sum += value;
		min = Math.min(min, value);
		max = Math.max(max, value);
	}

	public double getSum() { return sum; }

	/** Sets the percent columns: the sum as part of all rows' sum and of the key's total over the scene. */
	public void setPercents(double rowsSum, double total) {
		percent = rowsSum == 0 ? 0 : 100 * sum / rowsSum;
		percentTotal = total == 0 ? 0 : 100 * sum / total;
	}

	@Override
	public Object getField(ReportColumn column) {
		switch (column) {
		case Name: return name;
		case N: return n;
		case Sum: return sum;
		case Avg: return sum / n;
		case Min: return min;
		case Max: return max;
		case Percent: return percent;
		default: return percentTotal;
		}
	}
}
