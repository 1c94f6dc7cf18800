/*
 * Shape alignment offering PROJECT_ALL through TRANSLATE_TO_MIN, defaulting to PROJECT_ALL.
 */
package com.talmetra.ceui.algos;

public class ShapeAlignAttributes extends AbstractAlignAttributesWithFunction {

	public ShapeAlignAttributes() {
		super(Align.EAlignType.SHAPE);
	}

}
