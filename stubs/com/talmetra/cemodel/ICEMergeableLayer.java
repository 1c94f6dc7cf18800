// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** A layer whose objects can be merged into another layer of the same class. */
public interface ICEMergeableLayer {
}
