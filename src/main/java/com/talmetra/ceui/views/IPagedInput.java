package com.talmetra.ceui.views;

/** Interface for inputs whose children are loaded in pages */
public interface IPagedInput {
	/** Check if there are any other child pages to load. */
	boolean hasMoreChildren();

	/** Load another page. */
	void loadMoreChildren();

	/** Get the last added child. */
	Object getLastChild();
}
