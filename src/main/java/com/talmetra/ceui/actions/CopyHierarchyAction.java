/*
 * Copies the active part's hierarchy selection through the current CE editor. It then enables the
 * shared paste action if the editor reports clipboard data.
 */
package com.talmetra.ceui.actions;

import com.talmetra.ceui.editors.CEModelEditor;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class CopyHierarchyAction extends CEAction
{
   private PasteHierarchyAction pasteAction;

   public CopyHierarchyAction(PasteHierarchyAction pasteAction)
   {
      this.pasteAction = pasteAction;

      setActionDefinitionId(ActionFactory.COPY.getCommandId());
   }

   @Override
   public void run()
   {
      IWorkbenchPart part = WorkbenchUtilities.getActivePart();

      // With no active part there is no selection to copy, so nothing happens.
      if (part == null)
         return;

      CEModelEditor editor = CEModelEditor.getCurrentCEEditor();

      if (editor != null)
      {
         editor.copyHierarchySelection(part);

         pasteAction.setEnabled(CEModelEditor.hasClipboardData());
      }
   }
}
