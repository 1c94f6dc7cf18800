// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

/** A list of rows that a table or menu can add to, duplicate, remove and edit by index. */
public interface IRowManager<T> {
	/** What a row is called (e.g. "Attribute"). */
	String getRowLabel();

	/** Adds a row made from the reference row (null: a new one) at the index. */
	void addRow(T reference, int index);

	/** Adds a copy of the row at the index below it; the copy (null when none is made). */
	T dupRow(int index);

	void removeRow(int index);

	/** Edits the row at the index; the row as it is afterwards. */
	T editRow(int index);

	int indexOf(Object row);
}
