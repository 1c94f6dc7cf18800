/*
 * Adds the inherited Go Into action to the navigator context menu under group.goto. It gets the
 * action by reading the superclass's private goIntoAction field through reflection.
 */
package com.talmetra.ceui.actions;

import com.talmetra.ceui.Activator;

import java.lang.reflect.Field;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;

public class GoIntoActionProvider extends org.eclipse.ui.navigator.resources.GoIntoActionProvider
{
   @Override
   public void fillContextMenu(IMenuManager menu)
   {
      try
      {
         Field field = org.eclipse.ui.navigator.resources.GoIntoActionProvider.class.getDeclaredField("goIntoAction");

         field.setAccessible(true);
         menu.appendToGroup("group.goto", (IAction)field.get(this));
      }
      catch (Exception exception)
      {
         // Any reflection or menu failure is only logged, and the menu is left without the entry.
         Activator.getDefault().log.warning("Couldn't add Go Into action to RMB menu of Navigator.", exception);
      }
   }
}
