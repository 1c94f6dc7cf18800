/*
 * Extends the platform coolbar toggle with static helpers that align a workbench window's top trim
 * with its toolbar flag and set coolbar visibility. setVisible applies the new state to the
 * window, stores it in the internal preference store, relays out the shell and refreshes the UI
 * elements bound to this handler's id.
 */
package com.talmetra.ceui.commands;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.util.PrefUtil;

public class ToggleCoolbarHandler extends org.eclipse.ui.internal.handlers.ToggleCoolbarHandler
{
	public static String ID = IDUtilities.id(ToggleCoolbarHandler.class);
	
	/**
	 * Any throwable raised while reading or applying the state is swallowed, so initialization
	 * never fails on its account. Windows that are not WorkbenchWindow instances are left
	 * untouched.
	 */
	public static void initCoolbarVisible(IWorkbenchWindow window)
	{
		if (window instanceof WorkbenchWindow)
		{
			try
			{
				WorkbenchWindow window2 = (WorkbenchWindow)window;
				MTrimBar bar = window2.getTopTrim();
				if (bar != null)
					bar.setVisible(window2.isToolbarVisible());
			}
			catch (Throwable t)
			{
				// ignored
			}
		}
	}
	
	public static void setVisible(IWorkbenchWindow window, boolean visible)
	{
		if (window instanceof WorkbenchWindow)
		{
			((WorkbenchWindow)window).setCoolBarVisible(visible);
			// Stored under "coolBarVisible" in the internal preference store.
			PrefUtil.getInternalPreferenceStore().setValue("coolBarVisible", visible);
			window.getShell().layout();
			
			ICommandService service = window.getService(ICommandService.class);
			
			Map<String,Object> parameters = new HashMap<String,Object>();
			parameters.put("org.eclipse.ui.IWorkbenchWindow", window);
			// The window parameter limits the refresh to elements for this window, for example the
			// checked state of a toggle menu item.
			service.refreshElements(ID, parameters);
		}
	}
}
