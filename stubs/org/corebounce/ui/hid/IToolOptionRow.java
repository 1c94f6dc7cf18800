// Stand-in for the host's input-device layer (one row of a tool's options), written from the plug-in's calls.
package org.corebounce.ui.hid;

import java.util.Collection;

public interface IToolOptionRow {
	enum Type { VALUE, TOGGLE, TOGGLE_AND_VALUE, LENGTH_CONSTRAINT, PICKER, TOOLBAR, TOOLBAR_WITH_LOCK, COORDINATES, COORDINATES_WITH_LINK, SEPARATOR, BUTTON, COMBO }

	Type getType();

	String getLabel();

	String getTooltip();

	String getTextTooltip();

	String getToolbarId();

	Object getValue();

	String getStringValue();

	void setValue(Object value);

	void setStringValue(String value);

	Object getDefaultValue();

	Collection<Object> getValues();

	boolean isTextEditable();

	boolean getToggleValue();

	void setToggleValue(boolean value);

	boolean isEnabled();

	Object getExtraAction();

	String getExtraActionLabel();

	String getExtraActionComment();

	boolean isExtraActionEnabled();

	void setToolsTestOptionRecorderProvider(IToolsTestOptionRecorderProvider provider);
}
