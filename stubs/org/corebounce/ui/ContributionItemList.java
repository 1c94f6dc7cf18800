// Stand-in for the host framework's contribution list, written from the plug-in's calls: records the items added
// to a contribution manager between startCapture and endCapture, so that they can be removed again together.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;

public class ContributionItemList {
	private final List<IContributionItem> items = new ArrayList<>();
	private IContributionManager capturing;
	private List<IContributionItem> before;

	public void startCapture(IContributionManager manager) {
		capturing = manager;
		before = Arrays.asList(manager.getItems());
	}

	/** Takes the items added since startCapture into the list. */
	public void endCapture() {
		if (capturing == null)
			return;
		for (IContributionItem item : capturing.getItems())
			if (!before.contains(item) && !items.contains(item))
				items.add(item);
		capturing = null;
		before = null;
	}

	/** Removes the recorded items from the manager (and forgets them). */
	public void removeFrom(IContributionManager manager, boolean update) {
		for (IContributionItem item : items)
			manager.remove(item);
		items.clear();
		if (update)
			manager.update(true);
	}
}
