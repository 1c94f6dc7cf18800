/*
 * A wizard dialog that starts at 800×620 and relabels its Finish button as Update, placed at the
 * end of the button bar.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.ceui.I18N;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class EsriLibUpdateWizardDialog extends WizardDialog 
{
	public EsriLibUpdateWizardDialog(Shell shell,IWizard wizard) 
	{
		super(shell, wizard);
	}

	@Override
	protected Point getInitialSize() 
	{
		return new Point(800, 620);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{
		super.createButtonsForButtonBar(parent);
		Button updateButton = getButton(IDialogConstants.FINISH_ID);
		updateButton.setText(I18N.UPDATE.value());
		// Recomputes the button's width for the new label. moveBelow(null) then makes it the last
		// child, so the bar lays it out after the other buttons.
		this.setButtonLayoutData(updateButton);
		updateButton.moveBelow(null);
	}
}
