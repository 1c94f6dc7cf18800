/*
 * Removes generated models from the derivables in the selection. While a workbench part is active,
 * static models are collected and deleted as one committed, undoable edit. Every other derivable
 * has its derivation context disposed and automatic derivation switched off. The scene is redrawn
 * afterwards.
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.EditOperations;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.CGAUtilities;

import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;

public final class DeleteModelsCommand extends
    CEAbstractCommand {
    @Override
    public void execute(final Event event, final CEModel model) {
        final IWorkbenchPart part = WorkbenchUtilities.getActivePart();
        // This is an identity set, so derivables are collected by reference rather than by equals.
        final Set<IDerivable> deleteDerivables = new IdentityHashSet<IDerivable>();
        for (final IDerivable derivable : CGAUtilities.findDerivables(model.getSelectionProvider()
            .getSelectedObjects())) {
            if (part != null && derivable instanceof CEStaticModel) {
                deleteDerivables.add(derivable);
            } else {
                derivable.disposeDerivationContext();
                derivable.setDeriveAutomatically(false);
            }
        }

        // An edit operation is committed only when at least one static model was collected.
        if (!deleteDerivables.isEmpty()) {
            EditOperations.deleteSelection(OperationManager.OP.COMMIT, model, part,
                new EditOperations.DeleteSelectionState(model, deleteDerivables.toArray()));
        }

        // The redraw runs in every case, so that cleared models also vanish from the views.
        model.getUI().getScene().redrawViews();
    }
}
