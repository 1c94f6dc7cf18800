// Stand-in for the host framework's search result status-line item, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.jface.action.ContributionItem;

/** The status-line item showing the outcome of a search. */
public class SearchResult extends ContributionItem {
}
