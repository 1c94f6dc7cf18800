package com.talmetra.ceui.views;

/** Interface for inputs that can be queried */
public interface IQueryInput {
	/** Set the query by which the children are filtered */
	void setQuery(String query, Object type);
}
