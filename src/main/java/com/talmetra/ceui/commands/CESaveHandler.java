/*
 * Chooses which part the workbench Save command saves. Both overrides turn their execution event
 * or evaluation context into the active part and the active editor. They then share one private
 * rule: use the active editor when it is also the active part, otherwise use the current model
 * editor, and fall back to the active editor.
 */
package com.talmetra.ceui.commands;

import com.talmetra.ceui.editors.CEModelEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.InternalHandlerUtil;
import org.eclipse.ui.internal.handlers.SaveHandler;

@SuppressWarnings("restriction")
public class CESaveHandler extends
    SaveHandler {
    @Override
    protected ISaveablePart getSaveablePart(final ExecutionEvent event) {
        return getSaveablePartInternal(event);
    }

    @Override
    protected ISaveablePart getSaveablePart(final IEvaluationContext context) {
        return getSaveablePartInternal(context);
    }

    /**
     * This is package-visible so that CESaveAsHandler resolves the same target as Save.
     */
    static ISaveablePart getSaveablePartInternal(final ExecutionEvent event) {
        return getSaveablePartInternal(HandlerUtil.getActivePart(event),
            HandlerUtil.getActiveEditor(event));
    }

    static ISaveablePart getSaveablePartInternal(final IEvaluationContext context) {
        return getSaveablePartInternal(InternalHandlerUtil.getActivePart(context),
            InternalHandlerUtil.getActiveEditor(context));
    }

    private static ISaveablePart getSaveablePartInternal(
        final IWorkbenchPart activePart,
        final IEditorPart activeEditor) {
        // With focus in a view, the model editor that getCurrentCEEditor returns is chosen if
        // there is one, otherwise the active editor, which may be null.
        if (activeEditor == activePart) {
            return activeEditor;
        }
        // otherwise prefer the current model editor, if any
        final CEModelEditor editor = CEModelEditor.getCurrentCEEditor(false);
        return editor != null
            ? editor
            : activeEditor;
    }
}
