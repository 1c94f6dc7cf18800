// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** A map layer: a layer whose function attribute gives values (e.g. elevation) over the x-z plane. */
public class CEAttributeLayer<T> extends CELayer {
}
