// Stand-in for the host's scene model, written from the plug-in's calls: a before / after record of a scene's layers.
package com.talmetra.cemodel;

import java.util.LinkedHashSet;
import java.util.Set;

/** Made before an operation (e.g. an import), captured after it: the difference is the layers the operation added. */
public class CELayerSet {
	private final CEModel model;
	private final Set<CELayer> before;
	private Set<CELayer> after;

	public CELayerSet(CEModel model) {
		this.model = model;
		this.before = new LinkedHashSet<>(model.getLayers());
		this.after = before;
	}

	/** Records the scene's layers as they are now. */
	public CELayerSet capture() {
		after = new LinkedHashSet<>(model.getLayers());
		return this;
	}

	/** The layers captured that were not there when the set was made. */
	public Set<CELayer> difference() {
		Set<CELayer> result = new LinkedHashSet<>(after);
		result.removeAll(before);
		return result;
	}
}
