/*
 * Cuts the active part's selection through the current CE editor. It then sets the shared paste
 * action's enablement from the editor's clipboard state, so paste becomes available right after a
 * cut.
 */
package com.talmetra.ceui.actions;

import com.talmetra.ceui.editors.CEModelEditor;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class CutHierarchyAction extends CEAction
{
   private PasteHierarchyAction pasteAction;

   public CutHierarchyAction(PasteHierarchyAction pasteAction)
   {
      this.pasteAction = pasteAction;

      // Replaces the id set by the base constructor, which binds this action to the standard Cut
      // command.
      setActionDefinitionId(ActionFactory.CUT.getCommandId());
   }

   @Override
   public void run()
   {
      IWorkbenchPart part = WorkbenchUtilities.getActivePart();

      if (part == null)
         return;

      CEModelEditor editor = CEModelEditor.getCurrentCEEditor();

      if (editor != null)
      {
         editor.cutSelection(part);

         pasteAction.setEnabled(CEModelEditor.hasClipboardData());
      }
   }
}
