/*
 * Toggles a fullscreen copy of the active 3D view. When fullscreen views are already open, all of
 * them are closed and fullscreen mode ends. Otherwise a new secondary fullscreen view takes over
 * the active view's camera, selected variant and view flags. That view is then detached into its
 * own shell, every control in the shell except the onscreen canvas is hidden, and the shell fills
 * the monitor. Pressing Escape in that shell closes it again.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.ceui.views.CE3DView;

import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.ViewReference;

public class ToggleFullscreenCommand  extends CEAbstractCommand
{
	/**
	 * Returns early, with no change, when the trigger is not an SWT event, when no fullscreen view
	 * exists and the active part is not a CE3DView, or when the new view cannot be created or
	 * found.
	 */
	private void createViewAndDecouple(ExecutionEvent event)
	{
		if (event == null || !(event.getTrigger() instanceof Event))
			return;
		
		Event trigger = (Event) event.getTrigger();
		// A menu item's shell, or else the active workbench window's shell, is the one that
		// leaves fullscreen.
		Shell zeShell = trigger.widget instanceof MenuItem ? ((MenuItem)trigger.widget).getParent().getShell()
				: HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		
		//if there already is a fullscreen view, close it and leave fullscreen mode.
		IViewReference[] views = WorkbenchUtilities.getViews("com.talmetra.cityengine.views.view.cE3DFullscreen");
		// The toggle-off path: each open fullscreen view is hidden on its page, the source shell
		// leaves fullscreen and the recorded fullscreen pairing is cleared.
		if (views.length > 0)
		{
			for (int i=0; i<views.length; i++)
			{
				IWorkbenchPage page = views[i].getPage();
				page.hideView(views[i]);
			}
			zeShell.setFullScreen(false);
			C3DUtilities.clearFullScreenView();
			return;
		}
		
		//take camera and variant from the active 3D view
		C3DCameras.Camera cam = null;
		CEVariant selectedVariant = null;
		IWorkbenchPartSite site = (IWorkbenchPartSite) HandlerUtil.getActiveSite(event);
		IWorkbenchPage page = site.getPage();
		IWorkbenchPart viewPart =  page.getActivePart();
		C3DOnscreen fromOnscreen = null;
		C3DContext fromContext = null;
		// Only an active CE3DView supplies a camera. Any other active part leaves cam null, so
		// nothing opens.
		if (viewPart instanceof CE3DView)
		{
			CE3DView part3dview = (CE3DView) viewPart;
			fromOnscreen =  part3dview.getOnscreen();
			fromContext = part3dview.getOnscreen().getC3DContext();
			cam  = fromContext.getCamera();	
			selectedVariant = part3dview.getSelectedVariant();
		}
		if(cam== null)
			return;
			
		IViewPart fullscreenpart = null;
		try
		{
			IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
			// A new secondary instance is opened, so it exists alongside the view it copies.
			fullscreenpart = WorkbenchUtilities.openNewSecondaryView(window, "com.talmetra.cityengine.views.view.cE3DFullscreen",false);
		}
		catch (PartInitException ex)
		{
			//unable to create the view.
			return;
		}
		
		CE3DView ceFullscreenPart = (CE3DView)fullscreenpart;
		C3DContext c3dContext = ceFullscreenPart.getOnscreen().getC3DContext();
		// The camera object from the source context is set on the fullscreen context, together
		// with the source view's selected variant.
		c3dContext.setCamera(cam);
		// set CEVariant
		ceFullscreenPart.setSelectedVariant(selectedVariant);
		IViewSite viewSite = fullscreenpart.getViewSite();
		IWorkbenchPage ipage = viewSite.getPage();
		IViewReference viewref = ipage.findViewReference("com.talmetra.cityengine.views.view.cE3DFullscreen");
		if (viewref==null)
		{
			return;
		}
		// Pairs the source onscreen with the fullscreen one. Both the toggle-off path and the
		// Escape handler clear this pairing.
		C3DUtilities.recordFullScreenView(fromOnscreen, ceFullscreenPart.getOnscreen());
		initFlags(fromContext, c3dContext);
		Object ref = ((ViewReference)viewref).getModel();
		IWorkbenchWindow workbenchWindow = viewref.getPage().getWorkbenchWindow();
		EModelService modelService = workbenchWindow.getService(EModelService.class);
		// detach the view into a shell of its own
		modelService.detach((MPart) ref , 0, 0, 0, 0);
		IViewPart viewpart = viewref.getView(false);
		IViewSite site2 = viewpart.getViewSite();
		Shell fullscreenShell = site2.getShell();
		setFullscreen(fullscreenShell);
		// Focusing the originating shell first and the fullscreen shell last leaves the fullscreen
		// shell with keyboard focus, so the Escape listener receives key traversals.
		zeShell.setFocus();
		fullscreenShell.setFocus();
		// traverse listener: leave fullscreen on escape
		fullscreenShell.addListener(SWT.Traverse, new Listener(){
			public void handleEvent(Event event) 
			{
				// Escape leaves fullscreen and closes the shell. Setting detail to TRAVERSE_NONE
				// and doit to false consumes the event so no further traversal happens, and the
				// fullscreen record is then cleared.
				switch(event.detail)
				{ 
					case SWT.TRAVERSE_ESCAPE: /*esc key */
						fullscreenShell.setFullScreen(false);
						fullscreenShell.close();
						event.detail = SWT.TRAVERSE_NONE;
						event.doit = false;
						C3DUtilities.clearFullScreenView();
						break;
				}
			}
		});
	}
	

	
	@SuppressWarnings("unchecked")
	private void initFlags(C3DContext from, C3DContext to)
	{
		// Copies every view flag from the source preferences to the target. Flags that already
		// match are skipped; for each changed flag the stored value and the matching action's
		// checked state are updated together.
		for (String flag: (Set<String>) (Set) C3DViewFlag.getViewFlagIds())
		{
			 boolean value = (from.getPreferences().getStore(from).getBoolean("viewFlag." + flag));
			 if ((to.getPreferences().getStore(to).getBoolean("viewFlag." + flag)) != value)
			 {
				 to.getPreferences().getStore(to).setValue("viewFlag." + flag,value); 
				 C3DViewFlag.getViewFlagAction(to, flag).setChecked(value);
			 }	 
		}
	}
	
	private void setFullscreen(Shell shell) 
	{
		// Controls are hidden and the onscreen is sized before fullscreen mode is switched on; the
		// final layout applies the changes.
		hideExceptOnscreen(shell, shell);
		shell.setFullScreen(true);
		shell.layout();
	}

	/**
	 * Walks the whole control tree below parent. Each CE3DView.CEOnscreen found is reparented
	 * directly to the shell and sized to the monitor, and every other control is made invisible.
	 */
	private void hideExceptOnscreen(Composite parent, Shell shell) 
	{
		Control[] kids = parent.getChildren();
		for (int i= 0; i<kids.length; ++i) 
		{
			Control kid= kids[i];
			if (kid instanceof CE3DView.CEOnscreen)
			{
				kid.setParent(shell);

				
				Monitor[] monitors = shell.getDisplay().getMonitors();
				Monitor winmonitor = null;
				// The monitor is the one containing the parent shell's top-left corner in display
				// coordinates. If several contain it, the last one wins, and if none does, the
				// parent shell's own monitor is used.
				Point dspPt = shell.getParent().getShell().toDisplay(new Point(0, 0));

				for (int j = 0; j < monitors.length; j++) 
				{
				    if (monitors[j].getBounds().contains(dspPt)) 
				    {
				        winmonitor = monitors[j];
				    }
				}
				Rectangle rec = (winmonitor != null ? winmonitor : shell.getParent().getShell().getMonitor()).getBounds();
				// The canvas is two pixels taller than the monitor; a 1920x1080 monitor gives a
				// 1920x1082 canvas, while the shell takes the exact bounds.
				final Point dimensions = new Point(rec.width, rec.height+2);
				kid.setSize(dimensions);
				shell.setBounds(rec);
				shell.setMaximized(true);
				kid.forceFocus();
			}
			else
				kid.setVisible(false);
			// Recursion continues into every composite, whether or not it was just hidden or
			// reparented.
			if (kid instanceof Composite)
				hideExceptOnscreen((Composite) kid, shell);
		}
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		createViewAndDecouple(event);
		return null;
	}
	
	/**
	 * Empty: all of the work runs through the ExecutionEvent overload above.
	 */
	@Override
	public void execute(Event trigger, CEModel model)
	{
	}
}
