package com.talmetra.ceui.views;

import java.util.List;

import org.corebounce.collections.Tuple2;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;

/**
 * Input provider for the navigator.
 */
public interface INavigatorInputProvider {

	/** Get the input that is shown in the navigator */
	Object getInput(String dataKey);

	/** Restore previously expanded elements */
	Object[] restoreExpandedElements(IMemento memento);

	/** Store the expanded elements */
	void storeExpandedElements(IMemento memento, Object[] expandedElements);

	/** add a listener for the provider */
	void addListener(INavigatorInputProviderListener listener);

	/** remove a listener for the provider */
	void removeListener(INavigatorInputProviderListener listener);

	/** Create a matcher for the query and search type. */
	SearchFilter.IMatcher createMatcher(String query, Object searchType);

	/** Get the search types. */
	List<Tuple2<String, Object>> getSearchTypes();

	/** Check if the input is currently valid */
	boolean isValid();

	/** Create any overlay ui for the content viewer. Returns false if no overlay is needed */
	boolean createOverlay(Composite contentViewerParent);

	/**
	 * LocalNavigatorInputProvider implements this as a no-op; AbstractNavigatorInputProvider
	 * leaves it to subclasses.
	 */
	void dispose();

	/**
	 * AbstractNavigatorInputProvider always returns true; a subclass may return false instead.
	 */
	boolean activate();
}
