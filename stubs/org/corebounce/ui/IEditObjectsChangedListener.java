// Stand-in for the host's UI helpers, written from the plug-in's calls.
package org.corebounce.ui;

/** Told when the object being edited (inspected, or edited locally) changes. */
public interface IEditObjectsChangedListener {
	enum EditObjectMode {
		NONE, INSPECT, LOCALEDITS
	}

	void editObjectChanged(Object oldObject, EditObjectMode oldMode, Object newObject, EditObjectMode newMode);
}
