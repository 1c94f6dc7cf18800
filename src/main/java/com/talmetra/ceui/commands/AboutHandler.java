/*
 * Opens the about dialog on the active shell. getActiveShellChecked throws ExecutionException when
 * no shell is active, and the handler returns null.
 */
package com.talmetra.ceui.commands;

import com.talmetra.ceui.CEAboutDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class AboutHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		new CEAboutDialog(HandlerUtil.getActiveShellChecked(event)).open();
		return null;
	}

}
