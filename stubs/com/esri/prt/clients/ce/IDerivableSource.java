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

	/** The render origin of the source's scene, null when it is in none. */
	default org.corebounce.lib3d2.trans.C3DOrigin getOrigin() {
		return getModel() instanceof org.corebounce.lib3d2.trans.IC3DOriginProvider ? ((org.corebounce.lib3d2.trans.IC3DOriginProvider) getModel()).getOrigin() : null;
	}
}
