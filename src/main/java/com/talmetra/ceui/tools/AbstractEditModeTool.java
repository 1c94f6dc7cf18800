/*
 * Base for tools that work in an edit-object mode on the model's selection provider. On activation
 * it registers itself as an edit-object listener and sets the edit object from the lead selected
 * element according to editMode. On deactivation it clears the edit object and mode, unregisters,
 * and refreshes the selection. In LOCALEDITS mode it also switches off selection-tool dragging
 * while active and restores the earlier setting afterwards. Subclasses choose editMode and
 * override the two hooks run when an edit object of their mode is attached or detached.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cga.UIDerivationContext;

import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.ui.tools.SelectionTool;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.hid.ITool;

public abstract class AbstractEditModeTool extends AbstractTool<CEModel> implements IEditObjectsChangedListener {

    protected IEditObjectsChangedListener.EditObjectMode editMode = IEditObjectsChangedListener.EditObjectMode.NONE;
    /**
     * Holds the drag setting seen at activation so deactivate can restore it; it is only read and
     * written when editMode is LOCALEDITS.
     */
    boolean selectionToolDrag = true;

    public boolean allowPersistent(ITool tool) {
        return true;
    }

    @Override
    public void activate() {
        super.activate();
        if (editMode == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS) {
            selectionToolDrag = SelectionTool.getSelectionToolDrag();
            SelectionTool.setSelectionToolDrag(false);
        }
        td.getModel().getSelectionProvider().addEditObjectChangedListener(this);
        updateEditObjectBasedOnSelection(editMode);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (editMode == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS) {
            SelectionTool.setSelectionToolDrag(selectionToolDrag);
        }
        CESelectionProvider selectionProvider = td.getModel().getSelectionProvider();
        selectionProvider.resetEditObjectAndMode();
        selectionProvider.removeEditObjectChangedListener(this);
        selectionProvider.refreshSelection();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Uses the provider's current mode rather than editMode, so a refresh keeps whatever mode
        // is active at that moment.
        updateEditObjectBasedOnSelection(td.getModel().getSelectionProvider().getEditObjectMode());
    }

    private void updateEditObjectBasedOnSelection(IEditObjectsChangedListener.EditObjectMode mode) {
        CESelectionProvider selectionProvider = td.getModel().getSelectionProvider();
        if (mode == IEditObjectsChangedListener.EditObjectMode.NONE) {
            // reset edit object and mode
            selectionProvider.setEditObject(null, IEditObjectsChangedListener.EditObjectMode.NONE);
        } else {
            UIDerivationContext context = UIDerivationContext.fromObject(selectionProvider.getSelection().getLeadElement());
            if (mode == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS) {
                // local edits take the context of the lead selection, even if it is null
                selectionProvider.setEditObject(context, mode);
            } else {
                // keep the current edit object if the selection yields no context
                selectionProvider.setEditObject(context != null ? context : selectionProvider.getEditObject(), mode);
            }

        }
    }

    @Override
    public void editObjectChanged(Object oldObject, IEditObjectsChangedListener.EditObjectMode oldMode, Object newObject, IEditObjectsChangedListener.EditObjectMode newMode) {
        // A change that leaves no edit object, or that switches to a mode other than this tool's,
        // is treated as a detach.
        if (newObject != null && newMode == editMode) {
            attachedNewEditObject();
        } else {
            detachedEditObject();
        }
    }

    protected void attachedNewEditObject() {
    }

    protected void detachedEditObject() {
    }

}
