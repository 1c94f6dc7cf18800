package com.talmetra.ceui.views;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;

/**
 * This is a source proivder for the active scope in the navigator
 */
public class NavigatorSourceProvider extends AbstractSourceProvider {

	/**
	 * The source name under which the active scope id is published.
	 */
	public static final String ACTIVE_SCOPE = "com.talmetra.ceui.navigator.activeScope";
	
	/**
	 * active scope id
	 */
	private String activeScopeId;
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISourceProvider#getCurrentState()
	 */
	public Map<String, String> getCurrentState() {
		// A new map on every call; the value is null until a scope has been set.
		Map<String,String> result = new HashMap<String,String>();
		result.put(ACTIVE_SCOPE, activeScopeId);
		return result;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISourceProvider#getProvidedSourceNames()
	 */
	@Override
	public String[] getProvidedSourceNames() {
		return new String [] { ACTIVE_SCOPE };
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IDisposable#dispose()
	 */
	@Override
	public void dispose() {
		// nothing to do
	}

	/**
	 * @param activeScopeId setter for the activeScopeId
	 */
	public void setActiveScopeId(String activeScopeId) {
		this.activeScopeId = activeScopeId;
		// Listeners are notified on every call, even when the id is unchanged.
		fireSourceChanged(64, ACTIVE_SCOPE, activeScopeId);
	}

	public String getActiveScopeId() {
		return activeScopeId;
	}

}
