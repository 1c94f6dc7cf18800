// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

/** Told (on the display thread) when a rule file it listens to changed. */
public interface ICERuleFileChangedListener {
	void changed(CERuleFile file);
}
