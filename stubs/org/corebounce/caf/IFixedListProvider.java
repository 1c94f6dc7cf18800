// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** The items a FIXED_LIST field can take (shown in a combo). */
public interface IFixedListProvider {
	Object[] getItems();

	/** The labels shown for the items (their text by default). */
	default String[] getLabels() {
		Object[] items = getItems();
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; i++)
			labels[i] = String.valueOf(items[i]);
		return labels;
	}

	void addListener(Runnable listener);

	void removeListener(Runnable listener);
}
