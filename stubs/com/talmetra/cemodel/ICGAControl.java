// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** Runs the generation (derivation) of the current scene. */
public interface ICGAControl {
	void setModel(CEModel model);

	void cancelDerivation();

	boolean hasWaitingDerivations();
}
