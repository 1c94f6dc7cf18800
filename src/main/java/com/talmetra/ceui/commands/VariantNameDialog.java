package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.I18N;

import org.corebounce.rcp.ColorRegistry;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for setting a variant's name, id and color.
 */
public class VariantNameDialog extends Dialog {

	private String title, message;

	private String name, id;

	private Text nameText, idText;

	private StyledText colorLabel;

	private RGB color;

	private Label errorMessage;

	private final CEVariant currVariant;

	private final CEVariants variants;
	
	/**
	 * Create a name dialog for creating a new variant.
	 * 
	 * @param parentShell The parent shell.
	 * @param title       The dialog's title.
	 * @param variants    The variants container.
	 */
	public VariantNameDialog(Shell parentShell, String title, CEVariants variants) {
		// The proposal becomes currVariant, so it is the variant passed to the id uniqueness
		// check.
		this(parentShell, title, I18N.ENTER_THE_NAME_OF_THE_NEW_VARIANT.value(), variants, variants.getNewVariantProposal());
	}

	/**
	 * Create a name dialog
	 * 
	 * @param parentShell The parent shell.
	 * @param title       The dialog's title.
	 * @param name        The initial name.
	 * @param id          The initial id.
	 * @param variants    The variants container.
	 */
	public VariantNameDialog(Shell parentShell, String title, String name, String id, CEVariants variants) {
		// currVariant is null here, so the id is checked against all variants. The message is
		// always the new-variant prompt, and the color starts from the container's proposal.
		this(parentShell, title, I18N.ENTER_THE_NAME_OF_THE_NEW_VARIANT.value(), name, id, variants.getColorProposal(), variants, null);
	}

	/**
	 * Create a name dialog
	 * 
	 * @param parentShell The parent shell.
	 * @param title       The dialog's title.
	 * @param message     The message at the top of the dialog, above the text field.
	 * @param variants    The variants container.
	 * @param currVariant The current variant.
	 */
	public VariantNameDialog(Shell parentShell, String title, String message, CEVariants variants, CEVariant currVariant) {
		this(parentShell, title, message, currVariant.getName(), currVariant.getId(), currVariant.getColor(), variants, currVariant);
	}

	private VariantNameDialog(Shell parentShell, String title, String message, String name, String id, RGB color,
			CEVariants variants, CEVariant currVariant) {
		super(parentShell);
		this.title = title;
		this.message = message;
		// Null name or id become empty strings so the text fields never receive null.
		this.name = (name != null) ? name : "";
		this.id = (id != null) ? id : "";
		this.color = color;
		this.variants = variants;
		this.currVariant = currVariant;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The fields are read only on OK, and trimmed. After cancel the getters return the
			// initial values.
			name = nameText.getText().trim();
			id = idText.getText().trim();
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;

		Label label = new Label(composite, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		nameText = createInputField(composite, I18N.NAME.value(), name, Text.LIMIT);
		// The id field accepts at most 4 characters. The name is capped only by the platform
		// maximum Text.LIMIT.
		idText = createInputField(composite, I18N.ID.value(), id, 4);

		Label colorLabelTitle = new Label(composite, SWT.NONE);
		colorLabelTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		colorLabelTitle.setText(I18N.COLOR.value());

		colorLabel = new StyledText(composite, SWT.BORDER);
		colorLabel.setEditable(false);
		colorLabel.setCaret(null);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		colorLabel.setLayoutData(layoutData);
		colorLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				ColorDialog colorDialog = new ColorDialog(getShell());
				colorDialog.setRGB(color);
				RGB newColor = colorDialog.open();
				// A cancelled color dialog returns null, which keeps the previous color.
				if (newColor != null) {
					color = newColor;
				}
				updateColorLabel();
			}
		});
		
		// Paints the initial color before the dialog is shown.
		updateColorLabel();

		errorMessage = new Label(composite, SWT.WRAP);
		errorMessage.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		applyDialogFont(composite);
		return composite;
	}

	private Text createInputField(Composite parent, String labelText, String text, int textlimit) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		label.setText(labelText);

		Text textField = new Text(parent, SWT.BORDER | SWT.SINGLE);
		textField.setText(text);
		textField.setTextLimit(textlimit);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// A fixed width hint of 200 dialog units keeps the field width independent of the initial
		// text.
		layoutData.widthHint = convertHorizontalDLUsToPixels(200);
		textField.setLayoutData(layoutData);
		// The listener is added after setText, so filling in the initial text does not trigger
		// validation before errorMessage and the OK button exist.
		textField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				validateInput();
			}
		});
		
		return textField;
	}
	
	@Override
	public void create() {
		super.create();
		// Validation must wait until super.create has built the button bar, because it enables or
		// disables the OK button.
		validateInput();
		((GridData) colorLabel.getLayoutData()).heightHint = nameText.getSize().y;
		colorLabel.getParent().layout();
	}

	/**
	 * Get the name currently set in the dialog.
	 * @return The name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Get the id currently set in the dialog.
	 * @return The id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get the color currently set in the dialog.
	 * @return The color.
	 */
	public RGB getColor() {
		return color;
	}

	/**
	 * Get a new variant constructed with the currently set name, id and color.
	 * @return The new variant.
	 */
	public CEVariant getNewVariant() {
		// Built from the values accepted on OK. Before OK these are the initial values.
		return new CEVariant(name, id, color);
	}

	protected void validateInput() {
		String message = "";
		boolean valid = true;

		if (nameText.getText().trim().length() == 0) {
			valid = false;
			message = I18N.ENTER_AT_LEAST_ONE_CHARACTER.value();
		}

		// When both checks fail, this message replaces the empty-name message because it is set
		// last. OK stays disabled either way.
		if (!variants.isIdUnique(idText.getText().trim(), currVariant)) {
			valid = false;
			message = I18N.ID_ALREADY_TAKEN_BY_VARIANT.value();
		}

		errorMessage.setText(message);
		getButton(IDialogConstants.OK_ID).setEnabled(valid);
	}

	void updateColorLabel() {
		colorLabel.setBackground(ColorRegistry.getSWTColor(color));
	}
}
