/*
 * Handler that asks every CE3DView returned by WorkbenchUtilities.getViews to frame its own
 * current selection through its frame actions, so all open viewports update in one command.
 */
package com.talmetra.ceui.commands;

import com.talmetra.ceui.views.CE3DView;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Frame the selected elements in all viewports.
 * 
 */
public class FrameViewports extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    for (CE3DView view : WorkbenchUtilities.getViews(CE3DView.class, false)) {
      view.getFrameActions().frameSelection();
    }
    // Handlers without a result return null.
    return null;
  }

}
