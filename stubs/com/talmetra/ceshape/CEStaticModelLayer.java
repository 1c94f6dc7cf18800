// Stand-in for the host's shape layers, written from the plug-in's calls (layer type id "com.talmetra.ceshape.CEStaticModelLayer").
package com.talmetra.ceshape;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;

/** A layer of static (imported) models. */
public class CEStaticModelLayer extends CEGeometryLayer<CEGeometry> {
	public CEStaticModelLayer() {
		setLabel("Models");
	}
}
