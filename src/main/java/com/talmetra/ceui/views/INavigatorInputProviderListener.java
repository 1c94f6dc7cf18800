package com.talmetra.ceui.views;

/**
 * Receives callbacks from AbstractNavigatorInputProvider's notifyListeners and notifyItemChanged.
 */
public interface INavigatorInputProviderListener {
	/** Notify the listeners that the input has changed */
	void inputChanged();

	/** Notify the listeners that an input item has changed */
	void itemChanged(Object item);
}
