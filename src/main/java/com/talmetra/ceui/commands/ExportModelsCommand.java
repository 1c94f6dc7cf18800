package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.wizards.ModelExportWizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class ExportModelsCommand extends
    CEAbstractCommand {
    @Override
    protected void execute(final Event event, final CEModel model) {
        final IWorkbenchWizard wizard = new ModelExportWizard();
        // The wizard is initialised with the selection as it stands when the command runs.
        wizard.init(PlatformUI.getWorkbench(), model.getSelectionProvider().getSelection());
        new WizardDialog(getShell(), wizard).open();
    }
}
