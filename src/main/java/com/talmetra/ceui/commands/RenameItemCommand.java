package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.editors.CEModelEditor;

import org.eclipse.swt.widgets.Event;

/**
 * Rename an item in the model tree editor.
 */
public class RenameItemCommand extends CEAbstractCommand
{
    @Override
    protected void execute(Event e, CEModel model)
    {
        // Delegates to editEntry of the current model editor, with no entry given.
        CEModelEditor.getCurrentCEEditor().editEntry();
    }
}
