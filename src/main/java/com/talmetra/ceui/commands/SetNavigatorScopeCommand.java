/*
 * Handles the radio-style navigator scope command by passing the chosen radio state to the open
 * navigator as its new scope.
 */
package com.talmetra.ceui.commands;

import com.talmetra.ceui.views.Navigator;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class SetNavigatorScopeCommand extends AbstractHandler
{
	public static String ID = IDUtilities.id(SetNavigatorScopeCommand.class);

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// Selecting the radio item that is already active does nothing.
		if (HandlerUtil.matchesRadioState(event))
			return null;

		String currentState = event.getParameter("org.eclipse.ui.commands.radioStateParameter");
		Navigator view = Navigator.findNavigator();
		if (view != null)
		{
			// The radio state changes only when a navigator exists, so the checked menu item stays
			// as it was when there is no navigator to update.
			HandlerUtil.updateRadioState(event.getCommand(), currentState);
			view.setScope(currentState);
		}
		return null;
	}
}
