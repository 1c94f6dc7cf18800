/*
 * Supplies one string key under which a selection is stored.
 */
package com.talmetra.ceui.wizards;

public interface ISelectionKey {
	
	String getSelectionKey();
}
