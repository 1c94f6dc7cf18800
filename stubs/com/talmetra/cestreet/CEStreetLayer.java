// Stand-in for the host's street layers, written from the plug-in's calls (layer type id "com.talmetra.cestreet.CEStreetLayer").
package com.talmetra.cestreet;

import com.talmetra.cemodel.CEGraphLayer;

/** A layer of a street network (graph). */
public class CEStreetLayer extends CEGraphLayer {
}
