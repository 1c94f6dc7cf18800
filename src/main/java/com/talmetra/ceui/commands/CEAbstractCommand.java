/*
 * Base handler for the application's commands. On each execution it records the command's name,
 * description, id and event, captures the active shell and current model, then calls the
 * subclass's execute with the SWT trigger event. By default subclasses run only when a model is
 * open, unless they override executeWithNullModel. Toggle commands override isToggle and
 * isChecked, so updateElement can show the checked state.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.Activator;

import java.util.Map;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public abstract class CEAbstractCommand extends AbstractHandler implements IElementUpdater {

	private final static Log log = Activator.getDefault().log;

	
	private Shell shell;
	/**
	 * The name defaults to "?" and the id comes from the class until the first execution replaces
	 * both with the command definition's values.
	 */
	private String name = "?", description, id = IDUtilities.id(getClass());
	private ExecutionEvent event;
	

	protected final Shell getShell() {
		return shell;
	}
	
	protected final String getName() {
		return name;
	}
	
	protected final String getDescription() {
		return description;
	}
	
	protected final String getId() {
		return id;
	}

	protected final Object getParameter(final String parameterName) {
		// Parameters are unavailable before the first execution with an event.
		if (event == null) return null;
		return event.getParameter(parameterName);
	}
	
	protected final static CEModel getModel() {
		return CEModelProvider.getDefault().getCurrentModel();
	}
	
	protected boolean isToggle() {
		return false;
	}
	
	protected boolean executeWithNullModel() {
		return false;
	}
	
	protected abstract void execute(Event triggerEvent, CEModel model);

	protected boolean isChecked() {
		return false;
	}
	
	/**
	 * This asks the command service to refresh the UI elements bound to this command's id, which
	 * calls updateElement on them.
	 */
	protected final void refreshUIElements() {
		((ICommandService)WorkbenchUtilities.getService(PlatformUI.getWorkbench(), ICommandService.class)).refreshElements(getId(), null);
	}

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		
		try {
			if (event != null) {
				name = event.getCommand().getName();
				description = event.getCommand().getDescription();
				id = event.getCommand().getId();
				this.event = event;
			}
		}
		catch (NotDefinedException e) {
			// A missing definition is logged, and execution continues with whichever values were
			// already set.
			log.severe("No definition for command " + name, e);
		}
		
		shell = WorkbenchUtilities.getActiveShell();
		// Only an SWT Event trigger is passed on; any other trigger becomes null.
		final Object trigger = event == null ? null : event.getTrigger();

		final CEModel model = getModel();
		// With no model and no permission to run without one, nothing happens; the handler always
		// returns null.
		if (model != null || executeWithNullModel())
			execute(
					trigger instanceof Event ? (Event)trigger : null,
					model
			);

		return null;
	}
	
	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {
		// Non-toggle commands leave the element's checked state untouched.
		if (isToggle()) element.setChecked(isChecked());
	}
	
}
