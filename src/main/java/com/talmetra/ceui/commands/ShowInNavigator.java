/*
 * Reveals the active editor's input in the navigator, opening the navigator view on the editor's
 * page first when none is found.
 */
package com.talmetra.ceui.commands;

import com.talmetra.ceui.Activator;
import com.talmetra.ceui.views.Navigator;

import org.corebounce.rcp.Log;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.ShowInContext;

public class ShowInNavigator extends AbstractHandler
{
	private final static Log LOG = Activator.getDefault().log;

	public Object execute(ExecutionEvent event)
	{
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		// Without an active editor there is no input to reveal, so the command does nothing.
		if (editor == null)
			return null;
		IWorkbenchPage page = editor.getSite().getPage();
		IEditorInput input = editor.getEditorInput();
		show(page, input);
		return null;
	}

	public static void show(IWorkbenchPage page, IEditorInput input)
	{
		if (input == null)
			return;

		// open the navigator if not already open:
		Navigator navigator = Navigator.findNavigator();
		// The view is opened only when it is missing and a page is available. The lookup is
		// repeated afterwards to pick up the new instance.
		if (navigator == null && page != null)
		{
			try
			{
				page.showView("com.talmetra.ceui.navigator");
				navigator = Navigator.findNavigator();
			}
			catch (PartInitException e)
			{
				// If opening fails, navigator stays null and nothing is selected.
				LOG.severe("failed to open navigator", e);
			}
		}

		// select currently edited file in navigator:
		if (navigator != null)
			navigator.show(new ShowInContext(input, null));
	}
}
