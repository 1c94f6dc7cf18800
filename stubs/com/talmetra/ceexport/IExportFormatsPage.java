// Stand-in for the host's export framework, written from the plug-in's calls.
package com.talmetra.ceexport;

/** The wizard page that lists the export formats of one kind. */
public interface IExportFormatsPage {
	/** The kind of objects an export format writes. */
	enum Type {
		MODELS("model"), UNKNOWN("unknown");

		private final String exportName;

		Type(String exportName) {
			this.exportName = exportName;
		}

		/** The name of the objects in messages, e.g. "model". */
		public String getExportName() {
			return exportName;
		}
	}

	/** Keeps the chosen format for the next export. */
	void storeLastSettings();
}
