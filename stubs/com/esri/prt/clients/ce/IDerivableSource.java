// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

/** A scene object that rules are applied to through its derivables. */
public interface IDerivableSource extends IAttributeObject {
	/** The derivables; create makes missing ones. */
	IDerivable[] getDerivables(boolean create);

	void setDerivables(IDerivable[] derivables);

	/** The scene the source is in (a scene model), null when none. */
	default Object getModel() {
		return null;
	}
}
