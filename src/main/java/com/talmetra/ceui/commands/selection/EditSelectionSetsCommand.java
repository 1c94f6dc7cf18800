/*
 * Opens a selection-set dialog on the active shell for the current model's selection sets; the
 * command ignores the dialog's return code.
 */
package com.talmetra.ceui.commands.selection;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.CEObjectSetDialog;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Event;

public class EditSelectionSetsCommand extends CEAbstractCommand
{
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        CEObjectSetDialog dialog = new CEObjectSetDialog(WorkbenchUtilities.getActiveShell(true), ceModel.getSelectionSets());

        dialog.open();
    }
}
