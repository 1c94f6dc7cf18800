// Stand-in for the host's scene model (the layer of guide lines), written from the plug-in's calls.
package com.talmetra.cemodel.guides;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.talmetra.cemodel.CELayer;

public class CEGuideLayer extends CELayer {
	private final List<CEGuide> guides = new ArrayList<>();
	private int uiUpdates;

	public CEGuideLayer() {
		super("Guides");
	}

	public List<CEGuide> getGuides() {
		return Collections.unmodifiableList(guides);
	}

	public void addGuide(CEGuide guide) {
		guides.add(guide);
	}

	/** The guides' display changed (snap highlights): the views show it with their next draw. */
	public void updateUI() {
		uiUpdates++;
	}
}
