// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

public interface IImportParams {
	/** The file to import. */
	java.io.File getFile();

	/** The parameter of that name, null when unset. */
	Object get(Object key);
}
