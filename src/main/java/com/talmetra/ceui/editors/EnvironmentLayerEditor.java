/*
 * Shows a modeless, resizable dialog with one group per layer, each holding a label and a text
 * field for every field of that layer; the shell title joins the group labels. Setting either
 * layer rebuilds the rows through updateFields. That does nothing until createDialogArea has made
 * the fields composite, so layers set before open appear when the area is built. Each text writes
 * its value back through apply when Enter is pressed or focus leaves it.
 */
package com.talmetra.ceui.editors;

import com.talmetra.cemodel.environment.CELightLayer;
import com.talmetra.cemodel.environment.CEPanoramaLayer;

import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modeless dialog editing the scene's light and panorama layers: one row per field of each layer.
 * A value is written back to its layer when the field is left or Enter is pressed.
 */
public class EnvironmentLayerEditor extends Dialog {

	private CELightLayer lightLayer;
	private CEPanoramaLayer panoramaLayer;
	private Composite fields;

	public EnvironmentLayerEditor(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
		// open returns at once instead of waiting for the dialog to close, and with MODELESS the
		// parent shell stays usable.
		setBlockOnOpen(false);
	}

	public CELightLayer getLightLayer() {
		return lightLayer;
	}

	public void setLightLayer(CELightLayer lightLayer) {
		this.lightLayer = lightLayer;
		updateFields();
	}

	public CEPanoramaLayer getPanoramaLayer() {
		return panoramaLayer;
	}

	public void setPanoramaLayer(CEPanoramaLayer panoramaLayer) {
		this.panoramaLayer = panoramaLayer;
		updateFields();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		fields = new Composite(area, SWT.NONE);
		fields.setLayout(new GridLayout(1, false));
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		updateFields();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false); // Enter applies a field, not Close
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Close is the only button made; any other id goes to the default handling.
		if (buttonId == IDialogConstants.CLOSE_ID)
			close();
		else
			super.buttonPressed(buttonId);
	}

	/** Rebuilds the rows from the current layers. */
	private void updateFields() {
		// Before createDialogArea, or after the dialog is closed, there is nothing to rebuild; the
		// layers are shown on the next build.
		if (fields == null || fields.isDisposed())
			return;
		// All old rows are disposed first, so a replaced or removed layer leaves no group behind.
		for (Control c : fields.getChildren())
			c.dispose();
		addLayer(lightLayer);
		addLayer(panoramaLayer);
		String title = "";
		// The cast holds because addLayer adds only Groups to fields. For example, groups labelled
		// "A" and "B" give the title "A / B", and with no layer shown the title stays empty.
		for (Control c : fields.getChildren())
			title += (title.isEmpty() ? "" : " / ") + ((Group) c).getText();
		getShell().setText(title);
		// Lays out again with changed children, so the new rows get their sizes.
		fields.layout(true, true);
	}

	private void addLayer(Object layer) {
		// A null layer, or one that is not an IAdaptableObject, adds no group.
		if (!(layer instanceof IAdaptableObject))
			return;
		IAdaptableObject object = (IAdaptableObject) layer;
		Group group = new Group(fields, SWT.NONE);
		group.setText(object.getLabel());
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		for (FieldInfo info : object.getFieldInfos()) {
			new Label(group, SWT.NONE).setText(info.getField());
			Text text = new Text(group, SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.setText(String.valueOf(info.get()));
			// Both Enter and focus loss apply; the focus loss that follows an Enter finds the text
			// equal to the value and only rewrites it.
			text.addListener(SWT.DefaultSelection, e -> apply(info, text));
			text.addListener(SWT.FocusOut, e -> apply(info, text));
		}
	}

	/** Sets the field from the text (the field's adapter converts it); a value it rejects is replaced by the current one. */
	static void apply(FieldInfo info, Text text) {
		// Only changed text is passed to trySet, trimmed, so leaving an untouched field writes
		// nothing. Either way the text is then reset to whatever value the field holds afterwards.
		if (!text.getText().equals(String.valueOf(info.get())))
			info.trySet(text.getText().trim());
		text.setText(String.valueOf(info.get()));
	}
}
