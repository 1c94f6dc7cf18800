// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** A scene element that knows facts about the elements below it. */
public interface IStatisticsProvider {
	final class Statistics {
		private final boolean subComponentSelected;

		public Statistics(boolean subComponentSelected) {
			this.subComponentSelected = subComponentSelected;
		}

		/** Whether an element below (a layer or object) is selected. */
		public boolean isSubComponentSelected() {
			return subComponentSelected;
		}
	}

	Statistics getStatistics();
}
