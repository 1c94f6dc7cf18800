/*
 * Handler that opens a file through ScriptInterface.openFile, passing null, and returns null as a
 * handler with no result.
 */
package com.talmetra.ceui.commands;

import com.talmetra.ceui.ScriptInterface;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Activator;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Opens a file.
 * 
 */
public class OpenCommand extends AbstractHandler
{
    /**
     * Command id derived from this class by IDUtilities.id.
     */
    public static final String ID = IDUtilities.id(OpenCommand.class);

    static final Log log = Activator.getDefault().log;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ScriptInterface.openFile(null);
        return null;
    }
}
