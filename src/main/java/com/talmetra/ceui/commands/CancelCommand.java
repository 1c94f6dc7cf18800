/*
 * Stops running work: the generate job and script execution are both told to cancel.
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.GenerateJob;
import com.talmetra.cemodel.CEModel;

import org.corebounce.script.ScriptControl;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;

public final class CancelCommand extends
    CEAbstractCommand {
    @Override
    public void execute(final Event event, final CEModel model) {
        GenerateJob.cancel();
        ScriptControl.performCancel();
    }

    /**
     * The handler entry point passes a null event and model straight to the command body, which
     * uses neither.
     */
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        execute(null, null);
        return null;
    }
}
