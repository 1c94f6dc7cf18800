// Stand-in for the host framework's command-running selection listener, written from the plug-in's calls.
package org.corebounce.ui;

import org.corebounce.rcp.Log;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** Runs the command with the given id through the workbench's handler service when its widget is selected. */
public class CommandSelectionListener extends SelectionAdapter {
	private final String commandId;

	public CommandSelectionListener(String commandId) {
		this.commandId = commandId;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		} catch (Exception ex) {
			Log.get(CommandSelectionListener.class).warning(ex);
		}
	}
}
