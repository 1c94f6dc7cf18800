// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import java.util.Collection;

import org.eclipse.jface.operation.IRunnableWithProgress;

/** An algorithm run on a scene: init, loadParams (objects and attributes), run, finish, dispose. */
public interface ICEAlgorithm<AT extends ICEAlgoAttributes> extends IRunnableWithProgress {
	void init(CEModel model);

	void loadParams(Collection<?> params, AT attributes);

	/** Applies the result (on the display thread). */
	void finish();

	void dispose();

	String getName();
}
