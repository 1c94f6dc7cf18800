// Stand-in for the host's shape layers, written from the plug-in's calls (layer type id "com.talmetra.ceshape.CEMeshLayer").
package com.talmetra.ceshape;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGeometryLayer;

/** A layer of shapes (polygonal meshes). */
public class CEMeshLayer extends CEGeometryLayer<CEGeometry> {
}
