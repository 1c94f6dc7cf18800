/*
 * Refuses to merge when any selected object is a terrain, showing an error dialog. Otherwise
 * commits a merge of the model's layers through LayerOperations, starting from a new MergeState
 * built from the model.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.LayerOperations;

import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.ErrorDialog;
import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

/**
 * Merges the layers of the model, unless a terrain layer is selected.
 */
public class MergeLayersCommand extends CEAbstractCommand
{
    private static final Log log = Activator.getDefault().log;

    @Override
    public void execute(Event trigger, CEModel model)
    {
        for (Object obj : model.getSelectionProvider().getSelectedObjectsSet()) {

            if (obj instanceof IC3DTerrain) {
                // One terrain anywhere in the selection cancels the whole merge.
                ErrorDialog.openError(getShell(), I18N.MERGE_LAYERS.value(), I18N.CANNOT_MERGE_TERRAIN_LAYERS.value());
                return;
            }
        }

        try {
            LayerOperations.mergeLayers(OperationManager.OP.COMMIT, model, new LayerOperations.MergeState(model));
        }
        catch (Exception e) {
            // A failing merge is only logged as a warning; no dialog reports it.
            log.warning(e);
        }
    }
}
