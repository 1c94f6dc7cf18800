// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

/** Cell editing of tables. */
public final class TableEditSupport {
	private TableEditSupport() {}

	/** The value a cell editor hands on when the user cleared the cell: setters leave the value as it is. */
	public static final Object CLEAR = new Object() {
		@Override
		public String toString() {
			return "CLEAR";
		}
	};
}
