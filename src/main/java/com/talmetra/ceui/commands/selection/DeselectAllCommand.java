/*
 * Clears the model selection by handing the UI selector an empty list, so no object stays selected
 * afterwards.
 */
package com.talmetra.ceui.commands.selection;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.CEAbstractCommand;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Event;

public class DeselectAllCommand extends CEAbstractCommand
{
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        ceModel.getUI().getSelector().setModelSelection(new ArrayList<Object>());
    }
}
