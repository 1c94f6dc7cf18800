// Stand-in for the host's input-device layer (a tool option row holding its label, shortcut and ids), written from the
// plug-in's calls. Setting a value runs the row's own setter and reports the change to the tools-test recorder.
package org.corebounce.ui.hid;

import java.util.Collection;
import java.util.Collections;

public class ToolOptionRow implements IToolOptionRow {
	/** How numbers are shown in option rows. */
	public static final java.text.DecimalFormat FLOAT_FORMAT = new java.text.DecimalFormat("0.###", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ENGLISH));

	private final String label, shortcut, valueId, toggleId;
	private IToolsTestOptionRecorderProvider recorderProvider;

	public ToolOptionRow() {
		this(null, null, null, null);
	}

	public ToolOptionRow(String label, String valueId, String toggleId) {
		this(label, null, valueId, toggleId);
	}

	public ToolOptionRow(String label, String shortcut, String valueId, String toggleId) {
		this.label = label;
		this.shortcut = shortcut;
		this.valueId = valueId;
		this.toggleId = toggleId;
	}

	@Override public Type getType() { return Type.VALUE; }
	@Override public String getLabel() { return label; }

	/** The label with the shortcut in parentheses when there is one, e.g. "Snapping (Shift)". */
	@Override
	public String getTooltip() {
		if (shortcut == null || shortcut.isEmpty()) return label;
		return label == null ? shortcut : label + " (" + shortcut + ")";
	}

	@Override public String getTextTooltip() { return getTooltip(); }
	@Override public String getToolbarId() { return null; }
	@Override public Object getValue() { return null; }

	@Override
	public String getStringValue() {
		Object v = getValue();
		return v == null ? null : v.toString();
	}

	@Override
	public final void setValue(Object value) {
		setValueImpl(value);
		record(valueId, value);
	}

	@Override
	public final void setStringValue(String value) {
		setStringValueImpl(value);
		record(valueId, value);
	}

	@Override public Object getDefaultValue() { return null; }
	@Override public Collection<Object> getValues() { return Collections.emptyList(); }
	@Override public boolean isTextEditable() { return true; }
	@Override public boolean getToggleValue() { return false; }

	@Override
	public final void setToggleValue(boolean value) {
		setToggleValueImpl(value);
		record(toggleId, value);
	}

	@Override public boolean isEnabled() { return true; }
	@Override public Object getExtraAction() { return null; }
	@Override public String getExtraActionLabel() { return null; }
	@Override public String getExtraActionComment() { return null; }
	@Override public boolean isExtraActionEnabled() { return false; }

	@Override
	public void setToolsTestOptionRecorderProvider(IToolsTestOptionRecorderProvider provider) {
		recorderProvider = provider;
	}

	public String getValueId() { return valueId; }
	public String getToggleId() { return toggleId; }

	protected void setValueImpl(Object value) {}

	/** By default a string value is set as the value. */
	protected void setStringValueImpl(String value) {
		setValueImpl(value);
	}

	protected void setToggleValueImpl(boolean value) {}

	private void record(String id, Object value) {
		if (id != null && recorderProvider != null)
			recorderProvider.getToolsTestOptionRecorder().ifPresent(r -> r.recordOption(id, value));
	}
}
