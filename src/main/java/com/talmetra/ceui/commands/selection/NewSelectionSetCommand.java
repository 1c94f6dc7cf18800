/*
 * Saves the current selection as a named selection set of the model. When the selection holds
 * C3DBufferGeometry.Component objects, a confirmation dialog with a remember toggle comes first
 * unless the preference KEY holds "always", and cancelling there aborts. An add/update dialog then
 * supplies either a new name or an existing set, which is replaced by a fresh CESelectionSet built
 * from the selection. ResetAskSelectionDialog clears the preference so that the warning shows
 * again.
 */
package com.talmetra.ceui.commands.selection;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CESelectionSet;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.AddUpdateObjectSetDialog;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.preferences.IPreferenceResetter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Event;

public class NewSelectionSetCommand extends CEAbstractCommand
{
    /**
     * Preference key that MessageDialogWithToggle writes: it stores "always" when the toggle is
     * checked and OK is pressed, and that value suppresses the warning later.
     */
    private static final String KEY = "NEW_SEL_SET_TOGGLE"; //$NON-NLS-1$

    /**
     * The dialog texts are resolved from I18N once, when the class is initialised, not on each
     * call.
     */
    private static final String TITLE = I18N.WARNING.value();

    private static final String MESSAGE = I18N.THE_CURRENT_SELECTION_CONTAINS_COMPONENTS_WHICH_WILL_NOT_BE_INCLUDED_IN_THE_SELECTION_SET_NOTE_THAT_SELECTION_SETS_ONLY_CONSIST_OF_GRAPH_OBJECTS_SHAPES_AND_MODELS_DO_YOU_WANT_TO_OMIT_THE_COMPONENTS_AND_SAVE_THE_SELECTION_SET_ANYWAY.value();

    private static final String TOGGLE_MESSAGE = I18N.DON_T_SHOW_THIS_MESSAGE_AGAIN_SAVE_ANYWAY_IN_FUTURE.value();

    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        execute(ceModel); // delegate to static method
    }

    /**
     * Usable without an Event. The selection is read twice: once to check for components, and
     * again after the set dialog to build the set.
     */
    public static void execute(final CEModel ceModel)
    {
        {
            // warn about components if necessary
            Object[] selection = ceModel.getSelectionProvider().getSelectedObjects();

            // The preference is read only when components are present; any stored value other than
            // "always", or no value at all, leads to the warning.
            if (containsComponents(selection)
                    && !"always".equals(Activator.getDefault().getPreferenceStore().getString(KEY)))
            {
                MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(WorkbenchUtilities.getActiveShell(true),
                        TITLE, MESSAGE, TOGGLE_MESSAGE, false, Activator.getDefault().getPreferenceStore(), KEY);

                // Only CANCEL_ID stops here; any other return code goes on to the set dialog.
                if (dialog.getReturnCode() == IDialogConstants.CANCEL_ID)
                    return; // canceled
            }
        }

        AddUpdateObjectSetDialog dialog = new AddUpdateObjectSetDialog(WorkbenchUtilities.getActiveShell(true),
                ceModel.getSelectionSets());

        // Only return code ADD_UPDATE_BUTTON_CODE stores a set; any other result leaves the selection sets
        // unchanged.
        if (dialog.open() == AddUpdateObjectSetDialog.ADD_UPDATE_BUTTON_CODE)
        {
            String setName = null;

            // For UPDATE, the chosen set is removed and recreated under the same name rather than
            // edited in place, so its contents become exactly the current selection.
            if (AddUpdateObjectSetDialog.SetAction.UPDATE == dialog.getSetAction())
            {
                setName = dialog.getSelectedObjectSet().getName();
                
                ceModel.getSelectionSets().remove(dialog.getSelectedObjectSet());
            }
            else
            {
                // For any other action, the name entered in the dialog is used.
                setName = dialog.getNewSetName();
            }
            
            // store selected objects as selection set
            ceModel.getSelectionSets().add(new CESelectionSet(ceModel, setName, ceModel.getSelectionProvider()
                    .getSelectedObjects()));
        }
    }

    /**
     * Returns true at the first Component found; an empty array gives false, so no warning
     * appears.
     */
    private static boolean containsComponents(final Object[] objects)
    {
        for (Object object : objects)
            if (object instanceof C3DBufferGeometry.Component)
                return true;

        return false;
    }

    /**
     * Overwrites KEY with an empty value, so the "always" check fails and the component warning is
     * shown again.
     */
    public static class ResetAskSelectionDialog implements IPreferenceResetter
    {
        @Override public void resetPreferences()
        {
            Activator.getDefault().getPreferenceStore().setValue(KEY, "");
        }
    }
}
