// Stand-in for the host's scene model, written from the plug-in's calls: a layer of geometries (shapes, models).
package com.talmetra.cemodel;

public class CEGeometryLayer<T extends CEGeometry> extends CELayer implements ICEMergeableLayer {
	public static final Class<CEGeometryLayer> TYPE = CEGeometryLayer.class;

	public CEGeometryLayer() {
		super("Shapes");
	}
}
