// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** Told of changes to a scene's stored data, its preferences, moves of its origin and saves. */
public interface ICEModelListener {
	void dataStoreChanged(CEModel model, Object value);

	void preferencesChanged(CEModel model, Object value);

	void modelRelocated(double deltaX, double deltaY, double deltaZ);

	/** The scene was written to its file. */
	void save(CEModel model);
}
