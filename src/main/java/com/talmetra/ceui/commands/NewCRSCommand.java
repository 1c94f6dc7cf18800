/*
 * Adds a named custom reference system entry to the model's CRS set, taken from the current
 * reference system. The static execute asks for a name through a dialog, either reusing and
 * removing an existing entry or taking a new name. It then copies basis and origin of the current
 * system into a new CustomReferenceSystem unless that system is temporary, and stores the result
 * as a CRSEntry.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CRSEntry;
import com.talmetra.cemodel.CustomReferenceSystem;
import com.talmetra.cemodel.ReferenceSystem;
import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.ceui.AddUpdateObjectSetDialog;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Event;

/**
 * Creates a new {@link CustomReferenceSystem}
 * 
 */
public class NewCRSCommand extends CEAbstractCommand
{
    @Override
    public void execute(Event e, CEModel model)
    {
        // The reference system returned by the static variant is not used here.
        execute(model);

    }

    public static ReferenceSystem execute(CEModel model)
    {
        // Dialog asks for the name of the new reference system
        AddUpdateObjectSetDialog dialog = new AddUpdateObjectSetDialog(WorkbenchUtilities.getActiveShell(true), model.getCRSSet());

        // Any return code other than ADD_UPDATE_BUTTON_CODE leaves the CRS set unchanged.
        if (dialog.open() != AddUpdateObjectSetDialog.ADD_UPDATE_BUTTON_CODE) {
            // Null means the dialog closed without an add or update, and the CRS set is unchanged.
            return null;
        }

        String name = null;

        if (AddUpdateObjectSetDialog.SetAction.UPDATE == dialog.getSetAction()) {
            // use name of existing crs
            name = dialog.getSelectedObjectSet().getName();
            // The old entry is removed before the new one is added, so the new entry replaces it
            // under the same name.
            model.getCRSSet().remove(dialog.getSelectedObjectSet());
        }
        else {
            // use name of new crs
            name = dialog.getNewSetName();
        }

        ReferenceSystem referenceSystem = ReferenceSystemProvider.getCurrentReferenceSystem();

        // A non-temporary system is copied by basis and origin into a new CustomReferenceSystem; a
        // temporary one is used as it is, which the assertion below expects to be a
        // CustomReferenceSystem already.
        if (!referenceSystem.isTemporary()) {
            CustomReferenceSystem customSystem = new CustomReferenceSystem();
            customSystem.setBasis(referenceSystem.getBasis()).setOrigin(referenceSystem.getOrigin());
            referenceSystem = customSystem;
        }
        assert (referenceSystem instanceof CustomReferenceSystem);

        model.getCRSSet().add(new CRSEntry(model, name, (CustomReferenceSystem) referenceSystem));

        // Returns the same system object that the new entry holds.
        return referenceSystem;

    }
}
