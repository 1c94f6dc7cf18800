/*
 * Holds the settings for CurveAutoSmooth: a threshold angle in degrees, declared with a range of 0
 * to 180, and a horizontal-optimize flag. Each getter and setter pair shares one field name, so
 * the framework binds them as a single field.
 */
package com.talmetra.ceui.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public class CurveAutoSmoothAttributes extends CEAbstractAlgoAttributes {

	private static final String F_ANGLE = "Threshold angle";
        private static final String F_HORIZONTAL_OPTIMIZE = "Horizontal optimize";

    /**
     * Starts at 30 degrees. CurveAutoSmooth treats 0 as all straight and 180, with optimize off,
     * as all smooth.
     */
    private float thresholdAngle = 30;
    /**
     * Starts as false, so steep-slope handling is off unless enabled.
     */
    private boolean horizontalOptimize;

	@AdaptableField(name = F_ANGLE, prefix="0", tooltip = "Angle in degrees. " +
			"Curves are set to smooth state if node angle is below this value.", min = 0, max = 180)
	public float getThresholdAngle() {
		return thresholdAngle;
	}

	@AdaptableField(name = F_ANGLE)
	public void setThresholdAngle(float thresholdAngle) {
		  this.thresholdAngle = thresholdAngle;
	}

	@AdaptableField(name = F_HORIZONTAL_OPTIMIZE, prefix="1", tooltip = "If enabled, horizontal edges in front of slopes are set to straight state in order to prevent the graph from oscillation.")
	public boolean getHorizontalOptimize() {
            return horizontalOptimize;
        }

	@AdaptableField(name = F_HORIZONTAL_OPTIMIZE)
        public void setHorizontalOptimize(boolean horizontalOptimize) {
            this.horizontalOptimize = horizontalOptimize;
        }

	

}
