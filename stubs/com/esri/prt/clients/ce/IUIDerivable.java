// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

/** A derivable generated from its rule in the application (its models shown in the viewports), as opposed to a static model. */
public interface IUIDerivable extends IDerivable {
}
