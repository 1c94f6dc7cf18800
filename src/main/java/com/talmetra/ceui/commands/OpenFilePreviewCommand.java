package com.talmetra.ceui.commands;

import com.talmetra.ceui.views.Navigator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Opens a preview panel of files selected within the {@link Navigator}
 * view.
 */
public class OpenFilePreviewCommand extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event)
	{
		// Does nothing when no navigator view is found; otherwise switches its preview on.
		Navigator nav = Navigator.findNavigator();
		if (nav != null)
		{
			nav.showPreview(true);
		}
		return null;
	}

}
