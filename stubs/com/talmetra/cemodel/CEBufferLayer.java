// Stand-in for the host's scene model, written from the plug-in's calls: a layer drawn from GPU buffers.
package com.talmetra.cemodel;

/** A layer whose objects are buffer objects (drawn from the scene's static or dynamic buffers). */
public class CEBufferLayer extends CELayer implements ICEBufferObjectLayer {
	public static final Class<CEBufferLayer> TYPE = CEBufferLayer.class;

	public CEBufferLayer(String label) {
		super(label);
	}
}
