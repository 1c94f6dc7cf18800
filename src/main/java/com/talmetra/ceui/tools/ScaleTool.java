/*
 * A scale transform tool whose option row shows scale factors as percentages. On read the
 * transform's scale is multiplied by 100, and on write it is divided by 100, so 150 becomes a
 * factor of 1.5. executeInternal accepts one value for uniform scaling or three for per-axis
 * scaling. The link toggle for uniform scaling follows the selected handle whenever one is
 * selected.
 */
package com.talmetra.ceui.tools;

import com.talmetra.ceui.I18N;

import java.util.Arrays;
import java.util.Collection;

import org.corebounce.lib3d2.ui3d.UI3DMoveAxis;
import org.corebounce.lib3d2.ui3d.UI3DScaleComponent;
import org.corebounce.lib3d2.ui3d.UI3DScaleHandle;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;

public class ScaleTool extends CEAbstractTransformTool {

	public static final String SCALE_FACTORS_VALUE_TOOL_OPTION_ID = "scaleFactorsValue";
	public static final String SCALE_FACTORS_TOGGLE_TOOL_OPTION_ID = "scaleFactorsToggle";
	
	public ScaleTool() {
		super(new UI3DScaleComponent());
	}
	
	protected boolean executeInternal(float[] coordinates) {
		// {2} scales all axes by (2, 2, 2), {1, 2, 3} scales each axis separately, and any other
		// count throws.
		switch (coordinates.length) {
		case 1:
			td.getUIRoot().getTransform().s(new Vector3Df(coordinates[0], coordinates[0], coordinates[0]));
			return true;
		case 3:
			td.getUIRoot().getTransform().s(new Vector3Df(coordinates[0], coordinates[1], coordinates[2]));
			return true;
		default:
			throw new IllegalArgumentException("One or three number arguments required for scale transformation");
		}
	}
	
	@Override
	protected IToolOptionRow getCoordinatesToolOption() {
		return new ToolOptionRow(I18N.SCALE.value(), SCALE_FACTORS_VALUE_TOOL_OPTION_ID, SCALE_FACTORS_TOGGLE_TOOL_OPTION_ID) {
			private static final float SCALE_FACTOR = 100f;
			// A scratch vector shared by both conversions, in place of a new allocation for each
			// read or write.
			private Vector3Df tmpValue = new Vector3Df();
			private boolean isLinked = true;
						
			@Override
			public Type getType() {
				return Type.COORDINATES_WITH_LINK;
			}
			
			@Override
			public Object getValue() {
				tmpValue.set(td.getUIRoot().getTransform().s());
				// A scale of 0.5 is shown as 50.
				tmpValue.mulEq(SCALE_FACTOR);
				return tmpValue.c;
			}
			
			protected void setValueImpl(Object coordinates) {
				tmpValue.set(((float[]) coordinates));
				// An entered 200 is divided down to a factor of 2.0 before it is executed.
				tmpValue.divEq(SCALE_FACTOR);
				execute(tmpValue.c);
			}

			@Override
			public Object getDefaultValue() {
				// The default of 100 corresponds to an unscaled factor of 1.
				return SCALE_FACTOR;
			}

			@Override
			public String getTextTooltip() {
				return I18N.ACTIVATE_UNIFORM_SCALING.value();
			};
			
			@Override
			public boolean getToggleValue() {
				// When a handle is selected, the link state is recomputed: it is linked only for
				// the FREE-axis handle. Otherwise the last stored value is returned.
				if (isHandleSelected()) {
					isLinked = ((UI3DScaleHandle) getCurrentHandle()).getAxis() == UI3DMoveAxis.FREE;
				}
				return isLinked;
			}
			
			protected void setToggleValueImpl(boolean toggleValue) {
				isLinked = toggleValue;
			}

			@Override
			public boolean isEnabled() {
				// The same disabling rule as the rotate tool: reposition mode, no UI component, or
				// a disabled component.
				if (repositionMode || ui == null || !ui.isEnabled()) {
					return false;
				}
				return true;
			}

			@Override
			public Collection<Object> getValues() {
				return Arrays.asList(
					new Object[]{UI3DMoveAxis.X.color.getSWTColor(), I18N.X_VALUE.value()},
					new Object[]{UI3DMoveAxis.Y.color.getSWTColor(), I18N.Y_VALUE.value()},
					new Object[]{UI3DMoveAxis.Z.color.getSWTColor(), I18N.Z_VALUE.value()});
			};	
		};
	}
}
