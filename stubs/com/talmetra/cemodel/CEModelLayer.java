// Stand-in for the host's scene model, written from the plug-in's calls: a legacy layer of generated models.
package com.talmetra.cemodel;

/** A layer of an older scene format holding generated models; its sources are marked for derivation when loaded. */
public class CEModelLayer extends CELayer {
	public String getUUIDString() {
		return getUUID().toString();
	}
}
