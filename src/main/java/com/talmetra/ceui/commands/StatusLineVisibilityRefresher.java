/*
 * Keeps each registered workbench window's layout in step with its status line and offers a way to
 * set the status line's visibility. addWindow subscribes one event handler per window to UI
 * element visibility changes. When the changed element is the window's status trim, the handler
 * schedules an asynchronous shell relayout on the SWT thread. removeWindow unsubscribes the stored
 * handler, and setStatusBarVisible runs the platform toggle command only when the current state
 * differs from the requested one.
 */
package com.talmetra.ceui.commands;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * helper class that relayouts a window's shell whenever the visibility
 * of its status line changes, and toggles the status line visibility.
 *
 */
public class StatusLineVisibilityRefresher
{
	private static final String BOTTOM_TRIM_ID = "org.eclipse.ui.trim.status";

	/**
	 * Maps each window to its handler so that a window is subscribed only once and its handler can
	 * be found again for unsubscribing.
	 */
	private static final Map<IWorkbenchWindow, EventHandler> WINDOW_MAP = new HashMap<IWorkbenchWindow, EventHandler>();

	public static void addWindow(final IWorkbenchWindow window)
	{
		if (!WINDOW_MAP.containsKey(window))
		{
			final WorkbenchWindow workbenchWindow = (WorkbenchWindow)window;
			final EventHandler handler = new EventHandler()
			{

				public void handleEvent(Event event)
				{
					final Object changedElement = event.getProperty("ChangedElement");
					final EModelService modelService = window
							.getService(EModelService.class);
					// The status trim is looked up again on every event, so events about any other
					// element are ignored.
					final MUIElement statusTrim = modelService.find(BOTTOM_TRIM_ID,
							workbenchWindow.getModel());
					// The relayout runs asynchronously on the SWT thread rather than inside the
					// event callback.
					if (changedElement != null && changedElement == statusTrim)
						ExecDomain.SWT.schedule(new Runnable()
						{

							public void run()
							{
								window.getShell().layout(true);
							}
						}, Exec.ASYNC);
				}
			};
			// The wildcard topic delivers visibility changes for all UI elements; the filtering
			// happens in the handler above.
			window.getService(IEventBroker.class).subscribe("org/eclipse/e4/ui/model/ui/UIElement/visible/*", handler);
			((Map) WINDOW_MAP).put(workbenchWindow, handler);
		}
	}

	public static void removeWindow(final IWorkbenchWindow window)
	{
		// The handler is removed from the map and unsubscribed in one step.
		window.getService(IEventBroker.class).unsubscribe(WINDOW_MAP.remove(window));
	}

	public static void setStatusBarVisible(boolean visible)
	{
		final WorkbenchWindow activeWindow = (WorkbenchWindow) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		final EModelService modelService = activeWindow.getService(EModelService.class);
		final MUIElement element = modelService.find(BOTTOM_TRIM_ID, activeWindow.getModel());
		// The platform command flips the status line rather than setting it, so it runs only when
		// the current state differs from the requested one. Nothing happens if the status trim is
		// not found.
		if(element != null && element.isVisible() != visible)
			toggleStatusBar();
	}

	private static void toggleStatusBar()
	{
		final ICommandService commandService = (ICommandService)WorkbenchUtilities.getService(null, ICommandService.class);
		Command toggleCommand = commandService.getCommand("org.eclipse.ui.window.togglestatusbar");
		// The toggle command is executed with no parameters, and any failure from it is ignored.
		ExecutionEvent event = new ExecutionEvent(toggleCommand, Collections.EMPTY_MAP, null, null);
		try
		{
			toggleCommand.executeWithChecks(event);
		}
		catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException ex)
		{
			/* ignore */
		}
	}
}
