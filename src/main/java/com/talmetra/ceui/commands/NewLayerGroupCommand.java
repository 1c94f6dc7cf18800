package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CEModelEditor;

import org.corebounce.adapters.ChangeCore;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Creates a new layer group and adds it to the model. If no
 * item is selected, the layer group is inserted at the root level.
 * 
 * 
 */
public class NewLayerGroupCommand extends CEAbstractCommand
{
    @Override
    protected void execute(Event event, CEModel model)
    {
        CEModelEditor editor = CEModelEditor.getCurrentCEEditor();

        // get handle for model tree adapter
        CEModelTreeAdapter treeAdapter = CEModel.getCEModelTreeAdapter(model);

        // if a CELayer or CELayerGroup is selected, insert new group after
        // the last selected one within its parent group
        Object selection = null;
        CELayerGroup parent = null;
        TreeItem[] selectedItems = editor.getTree().getTree().getSelection();
        // Same placement rule as NewLayerCommand: the last selected layer or group decides where
        // the new group goes.
        for (TreeItem item : selectedItems) {
            Object data = item.getData();
            if (data instanceof CELayer || data instanceof CELayerGroup) {
                selection = data;
                parent = treeAdapter.findParent(data);
            }
        }

        // Unlike a new layer, the group is not passed to model.addLayer; it enters the model only
        // through the tree adapter.
        CELayerGroup newCGGroup = new CELayerGroup(model, I18N.NEW_GROUP.value());
        // Groups always take the variant selected in the editor.
        newCGGroup.setVariant(editor.getSelectedVariant().getExclusiveValue());

        // adjust tree layout and update data
        if (selection == null) {
            treeAdapter.addElementAt(treeAdapter.getRoot(), newCGGroup);
        }
        else {
            parent.addChildAfter(newCGGroup, selection);
        }
        // Writes the tree layout back into the model data before the change is committed.
        treeAdapter.updateCEModelData();

        // update editor
        editor.addChange(ChangeCore.Change.ADDED, null, null, null);
        editor.commitChanges();
        editor.editEntry(newCGGroup);
    }
}
