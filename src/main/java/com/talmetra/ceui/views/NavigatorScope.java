package com.talmetra.ceui.views;

import com.talmetra.ceui.Activator;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * The scope configuration for the navigator view
 */
public class NavigatorScope {

	 /**
	  * One log shared by all scopes, taken from the plugin activator.
	  */
	 static final Log log = Activator.getDefault().log;
	
	
	/**
	 * The id of this scope
	 */
	private final String id;
	/**
	 * The provider of the root model
	 */
	private final INavigatorInputProvider inputProvider;
	
	/**
	 * flag for persisting state
	 */
	private final boolean persistState;
	
	/**
	 * should we show a filter?
	 */
	private final boolean useFilter;
	
	/**
	 * should I always apply the empty filter?
	 */
	private final boolean immediatelyApplyEmptyFilter;
	
	/**
	 * the message to show if the search field is empty
	 */
	private final String searchMessage;
	

	
	
	/**
	 * the search text to restore from the settings
	 */
	private String cachedSearchText = "";
	
	/**
	 * The type selection to restore
	 */
	private int cachedTypeSelection = 0;

	/**
	 * a cached selection to restore the tree state from
	 */
	private ISelection cachedSelection;
	
	/**
	 * a cached set of expanded elements to restore
	 */
	private Object [] cachedExpandedElements;

	/**
	 * creates the a scope base on the given id
	 * 
	 * @param scopeId the id of the scope to create
	 * 
	 * @return <code>null</code> or the scope
	 */
	static NavigatorScope createScope(String scopeId) {
		try {
			IConfigurationElement [] configurations = 
				Platform.getExtensionRegistry().getConfigurationElementsFor(Activator.ID, "navigatorScope");
			// Scans this plugin's navigatorScope contributions; the first one whose id matches
			// wins. Null is returned when none matches or when creation fails, which is logged.
			for (IConfigurationElement element : configurations) {
				if (element.getAttribute("id").equals(scopeId)) {
					return new NavigatorScope(element);
				}
			}
		}
		catch (InvalidRegistryObjectException | CoreException x) {
			log.severe("failed to create navigator scope " +  scopeId , x);
		}
		return null;
	}
	
	/**
	 * Constructor 
	 * 
	 * @param element the configuration element to read from
	 * 
	 * @throws CoreException if something goes wrong
	 * 
	 */
	public NavigatorScope(IConfigurationElement element) throws CoreException {
		this.id = element.getAttribute("id");
		// Boolean.parseBoolean gives false for a missing attribute and for any value other than
		// "true" in any case.
		this.persistState = Boolean.parseBoolean(element.getAttribute("persistState"));
		// Instantiates the class named in the inputProvider attribute; a CoreException propagates
		// to the caller.
		this.inputProvider = (INavigatorInputProvider) 
			element.createExecutableExtension("inputProvider");
		this.useFilter = Boolean.parseBoolean(element.getAttribute("useFilter"));
		this.searchMessage = element.getAttribute("searchMessage");
		this.immediatelyApplyEmptyFilter = Boolean.parseBoolean(element.getAttribute("immediatelyApplyEmptyFilter"));
	}
	
	/**
	 * @return the id of this scope
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @return the inputProvider
	 */
	public INavigatorInputProvider getInputProvider() {
		return inputProvider;
	}
	
	/**
	 * @return the persistState
	 */
	public boolean isPersistState() {
		return persistState;
	}
	
	/**
	 * cache the state of the scope from the passed widgets
	 * 
	 * @param viewer the viewer to cache from
	 * @param searchField the search field to cache from
	 */
	public void cacheState(final CommonViewer viewer, NavigatorSearchField searchField) {
		// Snapshot of viewer and search field, restored when this scope becomes active again.
		cachedSelection = viewer.getSelection();
		cachedExpandedElements = viewer.getExpandedElements();
		cachedSearchText = searchField.getText();
		cachedTypeSelection = searchField.getTypeSelection();
	}
	
	/**
	 * restores the cache state to the given viewer
	 * 
	 * @param viewer the viewer to restore to
	 */
	public void restoreCachedState(final CommonViewer viewer) {
		// Each cached part is applied once and then cleared, so later restores do not reapply
		// stale state.
		if (cachedExpandedElements != null) {
			viewer.setExpandedElements(cachedExpandedElements);
			cachedExpandedElements = null;
		}
		if (cachedSelection != null) {
			viewer.setSelection(cachedSelection);
			cachedSelection = null;
		}
	}
	
	/**
	 * restores the cached state 
	 * 
	 * @param searchField the field to restore to
	 * @param filter the filter to restore to
	 */
	public void restoreCachedState(NavigatorSearchField searchField, SearchFilter filter) {
		// Text and type selection are restored before the matcher is built, because createMatcher
		// reads both from the field.
		searchField.setText(cachedSearchText);
		searchField.setMessage(searchMessage);
		searchField.setTypes(inputProvider.getSearchTypes(), cachedTypeSelection);
		filter.setMatcher(createMatcher(searchField));
	}
	
	public SearchFilter.IMatcher createMatcher(NavigatorSearchField searchField) {
		// A scope without a filter yields a null matcher.
		return isUseFilter() ? inputProvider.createMatcher(searchField.getText(), searchField.getType()) : null;
	}
	
	/**
	 * Init the scope state from the given memento 
	 * @param memento the memento to restore the state from
	 */
	public void initState(IMemento memento) {
		if (persistState) {
			// Restored expansions stay cached until restoreCachedState applies them to a viewer.
			cachedExpandedElements = inputProvider.restoreExpandedElements(memento);
		}
	}
	
	/**
	 * saves the given navigator's state in the given memento
	 * 
	 * @param memento the memento to save the scope in
	 * @param viewer the viewer to get the data from
	 */
	public void saveState(IMemento memento, CommonViewer viewer) {
		if (persistState) {
			// get the current expanded elements from the cached instances or from the viewer
			Object [] expandedElements = cachedExpandedElements != null ? 
					cachedExpandedElements : viewer.getExpandedElements();
			
			// Each scope writes its own child keyed by id, so several scopes can share one
			// memento.
			IMemento scopeMemento = memento.createChild("scope");
			scopeMemento.putString("id", id);
			inputProvider.storeExpandedElements(scopeMemento, expandedElements);
		}
	}
	
	/**
	 * @return the useFilter
	 */
	public boolean isUseFilter() {
		return useFilter;
	}
	
	/**
	 * @return Returns the searchMessage.
	 */
	public String getSearchMessage() {
		return searchMessage;
	}
	
	/**
	 * @return the cachedSearch
	 */
	public String getCachedSearch() {
		return cachedSearchText;
	}
	
	public boolean isValid() {
		return inputProvider.isValid();
	}
	
	/**
	 * calls dispose on the contained input provider
	 */
	public void dispose() {
		inputProvider.dispose();
	}

	public boolean activate() {
		return inputProvider.activate();
	}

	/**
	 * @return Returns the immediatelyApplyEmptyFilter.
	 */
	public boolean isImmediatelyApplyEmptyFilter() {
		return immediatelyApplyEmptyFilter;
	}
}
