// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

/** The base of scene objects rules are applied to; they hold attributes by id. */
public abstract class AbstractDerivableSource implements IAttributeObject {
}
