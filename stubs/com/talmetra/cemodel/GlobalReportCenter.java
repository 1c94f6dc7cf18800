// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.ReportRow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Sums up what the rules of generated shapes reported. */
public class GlobalReportCenter {
	/**
	 * One row per report key (sorted) over the derivables: count, sum, mean, min, max of the values their last
	 * generations reported, the sum's part of all rows' sum and of the key's sum over every generated shape of the
	 * derivables' scene.
	 */
	public static TreeMap<String, ReportRow> computeRowSummaries(IDerivable[] derivables) {
		final TreeMap<String, ReportRow> rows = new TreeMap<>();
		final Set<IDerivable> scene = Collections.newSetFromMap(new IdentityHashMap<>());
		double rowsSum = 0;
		for (IDerivable d : derivables) {
			scene.add(d);
			if (d instanceof ICEModelProvider && ((ICEModelProvider) d).getModel() != null)
				for (CELayer layer : ((ICEModelProvider) d).getModel().getLayers())
					for (ICELayerObject o : layer.getLayerObjects())
						if (o instanceof IDerivableSource && ((IDerivableSource) o).getDerivables(false) != null)
							scene.addAll(Arrays.asList(((IDerivableSource) o).getDerivables(false)));
			for (Map.Entry<String, Double> r : reports(d)) {
				rows.computeIfAbsent(r.getKey(), ReportRow::new).add(r.getValue());
				rowsSum += r.getValue();
			}
		}
		final Map<String, Double> totals = new HashMap<>();
		for (IDerivable d : scene)
			for (Map.Entry<String, Double> r : reports(d))
				totals.merge(r.getKey(), r.getValue(), Double::sum);
		for (Map.Entry<String, ReportRow> row : rows.entrySet())
			row.getValue().setPercents(rowsSum, totals.get(row.getKey()));
		return rows;
	}

	private static List<Map.Entry<String, Double>> reports(IDerivable d) {
		return d.getDerivationContext() == null ? Collections.emptyList() : d.getDerivationContext().getReports();
	}
}
