/*
 * Base for model actions that can act as editor, view or window action delegates and can also run
 * directly as a JFace action. The delegate callbacks keep the shared model and shell fields set
 * from the active CE editor or from the provider's current model, and they switch the enablement
 * of the delegate proxy. Viewer selection events switch this action's own enablement instead.
 * Subclasses implement run() and usually replace the command id.
 */
package com.talmetra.ceui.actions;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.views.CE3DView;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class CEAction extends Action implements IEditorActionDelegate, IViewActionDelegate, IWorkbenchWindowActionDelegate, ISelectionChangedListener
{
   protected Shell shell;
   protected IAction savedAction;
   /**
    * Null when the active part is neither a model editor nor the 3D view; Delete and SelectAll
    * reassign it before they use it.
    */
   CEModel model;

   public CEAction()
   {
      // The id is derived from the class, so each subclass gets its own id without passing one.
      setId(IDUtilities.id(getClass()));

      // The command definition id equals the action id
      setActionDefinitionId(getId());
   }

   @Override
   public void init(IWorkbenchWindow window)
   {
   }

   public final void init(IViewPart view)
   {
      model = CEModelProvider.getDefault().getCurrentModel();
      shell = view.getSite().getShell();
   }

   @Override
   public void dispose()
   {
   }

   public final void setActiveEditor(IAction action, IEditorPart activeEditor)
   {
      // A null editor keeps the previous shell, but it still clears the model below, which
      // disables the proxy.
      if (activeEditor != null)
         shell = activeEditor.getSite().getShell();

      if (activeEditor instanceof CEModelEditor)
         model = ((CEModelEditor)activeEditor).getModel();
      else
         model = null;

      action.setEnabled(model != null);
   }

   @Override
   public void selectionChanged(SelectionChangedEvent event)
   {
		// Enable if there is a selection
		setEnabled(!event.getSelection().isEmpty());
   }

   @Override
   public final void selectionChanged(IAction action, ISelection selection)
   {
      // The selection argument is ignored, and enablement depends only on the type of the active
      // part.
      IWorkbenchPart part = WorkbenchUtilities.getActivePart();

      if (part instanceof IEditorPart)
         setActiveEditor(action, (IEditorPart)part);
      else if (part instanceof CE3DView)
      {
         init((IViewPart)part);
         action.setEnabled(true);
      }
      else
         action.setEnabled(false);
   }

   public void run(IAction action)
   {
      // Delegate proxies call this, which routes into the subclass's run().
      this.run();
   }
}
