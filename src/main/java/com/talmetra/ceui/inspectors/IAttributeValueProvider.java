/*
 * Declares how an attribute value of type-T rows is read, written and formatted, plus the tooltip
 * texts and reference file that go with it.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.ceui.I18N;

public interface IAttributeValueProvider<T extends IAttributesRow<?>> {

	public static final int MAX_OBJECTS    = 100;
	public static final String TOOLTIP_LEAD_SELECTION_ONLY = I18N.VALUE_OF_LEAD_SELECTION_SHOWN_ONLY.value();

	public void setValue(T provider, Object value, boolean commit);
	public String getTooltipText(T provider);
	public String getLabelTooltipText(T provider);
	public Object getValue(T provider);
	public String getRefFile();
	public String formatValue(T provider, Object value);

}
