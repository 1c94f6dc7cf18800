/*
 * Pastes the CE editor's hierarchy clipboard into the active part. The action starts disabled, and
 * the copy and cut actions enable it once the clipboard holds data.
 */
package com.talmetra.ceui.actions;

import com.talmetra.ceui.editors.CEModelEditor;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class PasteHierarchyAction extends CEAction
{
   public PasteHierarchyAction()
   {
      setEnabled(false);

      setActionDefinitionId(ActionFactory.PASTE.getCommandId());
   }

   @Override
   public void run()
   {
      IWorkbenchPart part = WorkbenchUtilities.getActivePart();

      if (part == null)
         return;

      CEModelEditor editor = CEModelEditor.getCurrentCEEditor();

      if (editor != null)
         editor.pasteHierarchyClipboard(part);
   }
}
