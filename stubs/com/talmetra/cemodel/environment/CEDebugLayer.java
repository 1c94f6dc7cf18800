// Stand-in for the host's scene model, written from the plug-in's calls: a layer of debug drawings.
package com.talmetra.cemodel.environment;

import com.talmetra.cemodel.CELayer;

/** Holds debug objects (drawn with the graph flag). */
public class CEDebugLayer extends CELayer {
	public static final Class<CEDebugLayer> TYPE = CEDebugLayer.class;

	public CEDebugLayer() {
		super("Debug");
	}
}
