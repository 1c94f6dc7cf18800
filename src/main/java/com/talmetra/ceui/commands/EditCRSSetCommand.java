/*
 * Opens a CEObjectSetDialog on the active shell for editing the model's CRS set.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.CEObjectSetDialog;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Event;

public class EditCRSSetCommand extends
    CEAbstractCommand {
    @Override
    public void execute(final Event event, final CEModel model) {
        new CEObjectSetDialog(WorkbenchUtilities.getActiveShell(true), model.getCRSSet()).open();
    }
}
