/*
 * Builds the header row of an attribute group. createLabel puts a label in the container's parent
 * composite and gives it a bold copy of its own font. The row has no value control and no text,
 * and it ignores text changes.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Header row of an attribute group: a bold label over the whole row, without value.
 *
 * @param <RT> the row type
 */
public class GroupRowUI<RT extends IAttributesRow<?>> extends AbstractRowUI<Label, RT> {

	private Font boldFont;

	public GroupRowUI(IRowUIContainer<RT> container, RT row) {
		super(container, row);
	}

	@Override
	protected Control createLabel() {
		Label groupLabel = new Label(getContainer().getParentComposite(), SWT.NONE);
		Font base = groupLabel.getFont();
		org.eclipse.swt.graphics.FontData[] data = base.getFontData();
		for (org.eclipse.swt.graphics.FontData d : data) {
			// Only SWT.BOLD is OR-ed into each FontData's style, so other style bits stay as they
			// were. An italic font, for example, becomes bold italic.
			d.setStyle(d.getStyle() | SWT.BOLD);
		}
		boldFont = new Font(groupLabel.getDisplay(), data);
		groupLabel.setFont(boldFont);
		// The row creates the bold font itself, so it must be freed. Disposing it together with
		// the label ties the font's lifetime to the widget.
		groupLabel.addListener(SWT.Dispose, e -> boldFont.dispose());
		return groupLabel;
	}

	@Override
	protected Control createControl() {
		// A group header has no value widget.
		return null;
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	protected void setText(String newText) {
	}
}
