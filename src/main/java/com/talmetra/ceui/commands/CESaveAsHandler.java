/*
 * Decides whether Save As is enabled and which part it saves, on top of the workbench's own Save
 * As handler. evaluate needs an active window, an active page and a saveable part. Both
 * getSaveablePart overloads hand off to CESaveHandler's shared lookup, so Save As always targets
 * the same part that Save would.
 */
package com.talmetra.ceui.commands;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.InternalHandlerUtil;
import org.eclipse.ui.internal.SaveableHelper;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.handlers.SaveAsHandler;

public class CESaveAsHandler extends
    SaveAsHandler {
    public static final String ID = IDUtilities.id(CESaveAsHandler.class);

    @Override
    protected EvaluationResult evaluate(final IEvaluationContext context) {
        final IWorkbenchWindow window = InternalHandlerUtil.getActiveWorkbenchWindow(context);
        if (window == null) {
            return EvaluationResult.FALSE;
        }
        final WorkbenchPage page = (WorkbenchPage)window.getActivePage();
        if (page == null) {
            return EvaluationResult.FALSE;
        }

        // When the focused part offers no saveable and the window's active model part is dirty,
        // the command is disabled before any saveable lookup is made.
        if (SaveableHelper.getSaveable(InternalHandlerUtil.getActivePart(context)) == null) {
            // If no part is focused, check if we should ignore editors anyway (or not)
            final MPart modelPart = getActivePart(window);
            if (modelPart != null && modelPart.isDirty()) {
                return EvaluationResult.FALSE;
            }
        }

        // This uses the shared lookup, which may return the current model editor rather than the
        // focused part.
        final ISaveablePart saveablePart = getSaveablePart(context);
        if (saveablePart == null) {
            return EvaluationResult.FALSE;
        }

        // The command is enabled only when the chosen part itself allows Save As.
        return saveablePart.isSaveAsAllowed()
            ? EvaluationResult.TRUE
            : EvaluationResult.FALSE;
    }

    @Override
    protected ISaveablePart getSaveablePart(final ExecutionEvent event) {
        return CESaveHandler.getSaveablePartInternal(event);
    }

    @Override
    protected ISaveablePart getSaveablePart(final IEvaluationContext context) {
        return CESaveHandler.getSaveablePartInternal(context);
    }
}
