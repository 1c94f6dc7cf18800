package com.talmetra.ceui.wizards;

import com.talmetra.ceui.I18N;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ErrorPage extends WizardPage {

	private String message;

	public ErrorPage(String message) {
		super(I18N.ERROR_V2.value());
		this.message = message;
		// Never completes, so the wizard cannot finish while this page is present.
		setPageComplete(false);
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {

		// an empty label as control, the message is shown as error message
		Label label = new Label(parent, SWT.NONE);

		// The text appears in the wizard's error area, not in the page body.
		setErrorMessage(message);

		setControl(label);

	}
}
