/*
 * Graph-node alignment offering PROJECT_ALL through PROJECT_BELOW, defaulting to PROJECT_ALL.
 */
package com.talmetra.ceui.algos;

public class GraphAlignAttributes extends AbstractAlignAttributesWithFunction {

	public GraphAlignAttributes() {
		super(Align.EAlignType.GRAPH);
	}
}
