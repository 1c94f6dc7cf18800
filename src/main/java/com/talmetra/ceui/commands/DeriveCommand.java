/*
 * Regenerates the models of all derivables found in the current selection, starting the busy
 * indicator and handing it to the batch derive call.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CGAUtilities;

import org.eclipse.swt.widgets.Event;

public final class DeriveCommand extends
    CEAbstractCommand {
    @Override
    public void execute(final Event event, final CEModel model) {
        CGAUtilities.deriveMultiple(GenerateSpinningWheel.startSpinningWheelOfDeath(),
            CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects()));
    }
}
