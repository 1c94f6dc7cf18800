package com.talmetra.ceui.commands;

import com.talmetra.ceui.wizards.EsriLibUpdateWizard;
import com.talmetra.ceui.wizards.EsriLibUpdateWizardDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the library update wizard.
 */
public final class EsriLibUpdateCommand extends
    AbstractHandler {
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // Each execution builds a new wizard and dialog. Nothing is kept between runs.
        final EsriLibUpdateWizard wizard = new EsriLibUpdateWizard();
        // The dialog is parented to the active shell of the triggering event.
        final EsriLibUpdateWizardDialog dialog = new EsriLibUpdateWizardDialog(HandlerUtil.getActiveShell(event), wizard);
        dialog.open();
        return null;
    }
}
