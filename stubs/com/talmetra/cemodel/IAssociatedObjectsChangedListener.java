// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** Told when the objects associated with the selection (e.g. derived models of selected shapes) change. */
public interface IAssociatedObjectsChangedListener {
	void associatedObjectsChanged();
}
