// Stand-in for the host's input-device layer (what a pointer event targets), written from the plug-in's calls.
package org.corebounce.ui.hid;

public interface ITarget {
	enum SelectionMode { REPLACE, ADD, SUBTRACT, INVERT }

	enum SpecialSelectionMode { NONE, SPECIAL, OVERRIDE }

	/** A tool the input device asks for (e.g. a navigation button held). */
	enum SuggestedTool { NONE, NAV_TRACK, NAV_ROTATE, NAV_ZOOM, NAV_FLY }

	/** The state of the input device with an event. */
	interface IToolOptions {
		boolean isFinished();

		boolean isDoubleClick();

		boolean isFirstClick();

		boolean isESC();

		boolean isAlternative();

		/** The second alternative key (e.g. Ctrl) is held. */
		boolean isAlternative2();

		SelectionMode getSelectionMode();
	}

	/** The device state of one event (a plain value). */
	class ToolOptions implements IToolOptions {
		public boolean finished = true, doubleClick, firstClick = true, esc, alternative, alternative2;
		public SelectionMode selectionMode = SelectionMode.REPLACE;

		@Override public boolean isFinished() { return finished; }
		@Override public boolean isDoubleClick() { return doubleClick; }
		@Override public boolean isFirstClick() { return firstClick; }
		@Override public boolean isESC() { return esc; }
		@Override public boolean isAlternative() { return alternative; }
		@Override public boolean isAlternative2() { return alternative2; }
		@Override public SelectionMode getSelectionMode() { return selectionMode; }
	}
}
