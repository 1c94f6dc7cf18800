// Stand-in for the host's web addresses, written from the plug-in's calls. There is no internet here: the catalogue
// of downloadable examples is a local properties file (the system property downloadLocation names another one).
package com.talmetra.cityengine.version;

import java.io.File;

public final class URLs {
	private URLs() {}

	/** The catalogue of tutorials and examples: ~/examples/download.properties. */
	public static final String PROPERTIES = new File(System.getProperty("user.home"), "examples/download.properties").toURI().toString();
}
