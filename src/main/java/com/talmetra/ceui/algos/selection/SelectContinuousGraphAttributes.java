/*
 * Holds one tunable parameter for continuous-graph selection: a maximum angle in degrees, 22.5 by
 * default. MaxAngleGroup holds it, and the constructor registers it with the attribute framework
 * as an open, named property group.
 */
package com.talmetra.ceui.algos.selection;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;

public class SelectContinuousGraphAttributes extends CEAbstractAlgoAttributes {
	
	private static final String F_MAX_ANGLE_GROUP = "Max. Angle Attributes";
	public MaxAngleGroup maxAngleGroup;
	
	public static class MaxAngleGroup {
		@AdaptableField(name = "Max. Angle", tooltip = "Connected Graph edges which are parallel or have an angle lower than this value are said to be continuous and are therefore selected (in degrees).", prefix = "a00")
		public float MAX_ANGLE = 22.5f;
	}
	
	public SelectContinuousGraphAttributes() {
		maxAngleGroup = new MaxAngleGroup();
		
		// Registration uses the F_MAX_ANGLE_GROUP label and the PSHELF_OPEN style.
		add(maxAngleGroup, this, F_MAX_ANGLE_GROUP, Flags.Style.PSHELF_OPEN);
	}

}
