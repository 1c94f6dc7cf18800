/*
 * Opens a new VariantsManager dialog for the model, parented to the command's shell, each time it
 * runs.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;

import org.eclipse.swt.widgets.Event;

/**
 * Opens the Variants Manager dialog
 * 
 */
public class OpenVariantsManagerCommand extends CEAbstractCommand
{
    /**
     * Fixed command id for opening the manager.
     */
    public static final String ID = "com.talmetra.ceui.variants.openManager";

    @Override
    protected void execute(Event event, CEModel model)
    {
        new VariantsManager(getShell(), model).open();
    }
}
