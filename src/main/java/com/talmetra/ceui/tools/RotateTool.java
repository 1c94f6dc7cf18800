/*
 * A rotation transform tool built on a rotate UI component. Typed values go through
 * executeInternal, which sets them as the rotation of the UI root's transform. The tool adds a
 * coordinates row that reads and writes that rotation, and a toggle for snapping to discrete
 * angles. Both rows are disabled while reposition mode is active.
 */
package com.talmetra.ceui.tools;

import com.talmetra.ceui.I18N;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.ui3d.UI3DRotateAxis;
import org.corebounce.lib3d2.ui3d.UI3DRotateComponent;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;

public class RotateTool extends CEAbstractTransformTool {
	
	public static final String DISCRETE_ANGLES_TOGGLE_TOOL_OPTION_ID = "discreteAnglesToggle";
	
	public RotateTool() {
		super(new UI3DRotateComponent());
	}
	
	protected boolean executeInternal(float[] coordinates) {
		// Exactly three values are accepted: {0, 90, 0} becomes the rotation vector (0, 90, 0),
		// and one or two values throw.
		switch (coordinates.length) {
		case 3:
			td.getUIRoot().getTransform().r(new Vector3Df(coordinates[0], coordinates[1], coordinates[2]));
			return true;
		default:
			throw new IllegalArgumentException("Three number arguments required for rotate transformation");
		}
	}
	
	protected UI3DRotateComponent getUIComponent() {
		// Narrows ui to the rotate component type for the discrete-angle calls below.
		return (UI3DRotateComponent) ui;
	}
	
	@Override
	protected IToolOptionRow getCoordinatesToolOption() {
		return new ToolOptionRow(I18N.ROTATION.value(), "coordinatesValue", null) {
			@Override
			public Type getType() {
				return Type.COORDINATES;
			}
			
			@Override
			public Object getValue() {
				// Returns the component array of the current rotation vector.
				return td.getUIRoot().getTransform().r().c;
			}
			
			protected void setValueImpl(Object coordinates) {
				execute((float[]) coordinates);
			}

			@Override
			public Object getDefaultValue() {
				return 0f;
			}

			@Override
			public boolean isEnabled() {
				// The row is disabled in reposition mode, when there is no UI component, or when
				// that component is disabled.
				if (repositionMode || ui == null || !ui.isEnabled()) {
					return false;
				}
				return true;
			}

			@Override
			public Collection<Object> getValues() {
				// One entry per axis in X, Y, Z order, each pairing the axis color with its label.
				return Arrays.asList(
					new Object[]{UI3DRotateAxis.X.color.getSWTColor(), I18N.X_VALUE.value()},
					new Object[]{UI3DRotateAxis.Y.color.getSWTColor(), I18N.Y_VALUE.value()},
					new Object[]{UI3DRotateAxis.Z.color.getSWTColor(), I18N.Z_VALUE.value()});
			};	
		};
	}
	
	@Override
	public List<IToolOptionRow> getToolOptions() {
		List<IToolOptionRow> result;
		
		// The base tool's rows come first, and the discrete-angles toggle is appended after them.
		result = super.getToolOptions();
		
		ToolOptionRow discreteAnglesToolOption = new ToolOptionRow(I18N.SNAP_TO_DISCRETE_ANGLES.value(), null, DISCRETE_ANGLES_TOGGLE_TOOL_OPTION_ID) {
			@Override
			public Type getType() {
				return Type.TOGGLE;
			}

			@Override
			public boolean getToggleValue() {
				// The toggle state is read from the component, evaluated against the tool
				// descriptor's options.
				return getUIComponent().isDiscreteAnglesEnabled(td.getOptions());
			}

			protected void setToggleValueImpl(boolean enabled) {
				getUIComponent().setDiscreteAnglesEnabled(enabled);
			}								

			@Override
			public boolean isEnabled() {
				return !repositionMode;
			}				
		};
		result.add(discreteAnglesToolOption);
		// Besides being returned, the row is registered in toolOptionsToUpdate.
		toolOptionsToUpdate.add(discreteAnglesToolOption);
		
		return result;
	}
}
