/*
 * Duplicates groups and layers in the model's tree through a committed layer operation, with state
 * taken from the model and its tree adapter.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.ceui.LayerOperations;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

public class DuplicateCommand extends
    CEAbstractCommand {
    public static final String ID = IDUtilities.id(DuplicateCommand.class);

    /**
     * The logger comes from the journal plug-in's activator.
     */
    private static final Log log = Activator.getDefault().log;

    @Override
    protected void execute(final Event event, final CEModel model) {
        final CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);

        // Any failure is logged as severe and swallowed, so the command still returns normally.
        try {
            LayerOperations.duplicate(OperationManager.OP.COMMIT, model,
                new LayerOperations.DuplicateGroupAndLayerState(model, tree));
        } catch (final Exception error) {
            log.severe("Failed to duplicate", error);
        }
    }
}
