// Stand-in for the host's scene model, written from the plug-in's calls: the dialog for an object attribute's
// name, type and value.
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;

import org.corebounce.ui.InputVerifiers;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for an attribute's name (checked by the verifier), type and value (which must be a value of the type;
 * arrays as comma-separated lists); OK is enabled only for valid input.
 */
public class CEInputDialog extends Dialog {
	private static final CGABackendInfo.Type[] TYPES = { CGABackendInfo.Type.FLOAT, CGABackendInfo.Type.STR, CGABackendInfo.Type.BOOL,
			CGABackendInfo.Type.FLOATA, CGABackendInfo.Type.STRA, CGABackendInfo.Type.BOOLA };

	private final String title;
	private final InputVerifiers.AbstractVerifier verifier;
	private String name = "";
	private String value = "";
	private CGABackendInfo.Type type = CGABackendInfo.Type.FLOAT;
	private Text nameText;
	private Text valueText;
	private Combo typeCombo;
	private Label message;

	public CEInputDialog(Shell shell, String title, InputVerifiers.AbstractVerifier verifier) {
		super(shell);
		this.title = title;
		this.verifier = verifier;
	}

	public void setInitialName(String name) {
		this.name = name == null ? "" : name;
	}

	public void setInitialValue(String value) {
		this.value = value == null ? "" : value;
	}

	public void setType(CGABackendInfo.Type type) {
		if (type != null)
			this.type = type;
	}

	public String getName() {
		return name;
	}

	public CGABackendInfo.Type getType() {
		return type;
	}

	/** The value as a value of the type (Double, String, Boolean, or an Object[] of them); null when it is none. */
	public Object getTypedValue() {
		return toValue(value, type);
	}

	static Object toValue(String text, CGABackendInfo.Type type) {
		if (type.isArray()) {
			String t = text.trim();
			if (t.startsWith("[") && t.endsWith("]"))
				t = t.substring(1, t.length() - 1);
			if (t.trim().isEmpty())
				return new Object[0];
			String[] parts = t.split(",");
			Object[] values = new Object[parts.length];
			for (int i = 0; i < parts.length; i++) {
				values[i] = toValue(parts[i], type.toSimpleType().toType());
				if (values[i] == null)
					return null;
			}
			return values;
		}
		String t = text.trim();
		switch (type) {
		case FLOAT:
			try {
				return Double.valueOf(t);
			} catch (NumberFormatException e) {
				return null;
			}
		case BOOL:
			return t.equalsIgnoreCase("true") ? Boolean.TRUE : t.equalsIgnoreCase("false") ? Boolean.FALSE : null;
		default:
			return text;
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Name");
		nameText = new Text(area, SWT.BORDER);
		nameText.setText(name);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Type");
		typeCombo = new Combo(area, SWT.READ_ONLY);
		for (CGABackendInfo.Type t : TYPES)
			typeCombo.add(t.name());
		typeCombo.setText(type.name());
		new Label(area, SWT.NONE).setText("Value");
		valueText = new Text(area, SWT.BORDER);
		valueText.setText(value);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		message = new Label(area, SWT.WRAP);
		message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		nameText.addModifyListener(e -> validate());
		valueText.addModifyListener(e -> validate());
		typeCombo.addModifyListener(e -> validate());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
	}

	private void validate() {
		name = nameText.getText();
		value = valueText.getText();
		type = CGABackendInfo.Type.valueOf(typeCombo.getText());
		String error = !verifier.isValid(name) ? verifier.getErrorMessage() : getTypedValue() == null ? "Not a value of type " + type : null;
		message.setText(error == null ? "" : error);
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
	}
}
