// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui.pshelf;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The open items of a shelf, kept under a state id (in memory, for the session). A shelf given a state id keeps its
 * state up to date as items are opened and closed.
 */
public final class PShelfState {
	private static final Map<String, PShelfState> STATES = new HashMap<>();

	private final BitSet open = new BitSet();

	/** The state kept under the id, null if none. */
	public static PShelfState getPShelfState(String id) {
		return STATES.get(id);
	}

	/** The open items by index. */
	public BitSet getBitSet() {
		return (BitSet) open.clone();
	}

	/** Makes the shelf keep its state under the id from now on. */
	public static void setPShelfState(PShelf shelf, String id) {
		shelf.stateId = id;
	}

	/** Stores which items of the shelf are open now, under its state id. */
	public static void storeCurrentSelectionState(PShelf shelf) {
		if (shelf.stateId == null)
			return;
		PShelfState state = STATES.computeIfAbsent(shelf.stateId, k -> new PShelfState());
		state.open.clear();
		PShelfItem[] items = shelf.getItems();
		for (int i = 0; i < items.length; i++)
			if (shelf.isOpen(items[i]))
				state.open.set(i);
	}

	/** Opens the items stored under the id (null: the shelf's own state id) and closes the others; nothing if none is stored. */
	public static void restore(PShelf shelf, String id) {
		PShelfState state = STATES.get(id != null ? id : shelf.stateId);
		if (state != null)
			shelf.setOpenIndices(state.open);
	}
}
