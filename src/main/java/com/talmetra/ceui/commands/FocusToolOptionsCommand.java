package com.talmetra.ceui.commands;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;

public class FocusToolOptionsCommand extends
    AbstractHandler {
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final IViewReference[] viewRefs =
            WorkbenchUtilities.getViews("com.talmetra.ceui.tools.ToolOptionsView");
        if (viewRefs.length > 0) {
            // getView(false) does not restore the view. Focus moves only if the first reference is
            // already instantiated.
            final IViewPart base = viewRefs[0].getView(false);
            if (base != null) {
                base.setFocus();
            }
        }
        return null;
    }
}
