package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CEModelEditor;

import org.corebounce.adapters.ChangeCore;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Creates a new layer of a specified type and adds it to the C. Engine model. The
 * type the command will operate on is given by the command id. If no
 * item is selected, the layer is inserted at the root level.
 * 
 */
public class NewLayerCommand extends CEAbstractCommand
{
    @Override
    public void execute(Event e, CEModel model)
    {
        // create new layer
        String layerId = getId();
        // The command id selects the layer type to create.
        CELayer layer = CELayerFactory.createLayer(layerId);

        // set specific name depending on layer type
        if (layerId.equals("com.talmetra.cestreet.CEStreetLayer")) {
            layer.getFieldInfo("Name").trySet(I18N.NEW_GRAPH.value());
        }
        else if (layerId.equals("com.talmetra.ceshape.CEMeshLayer")) {
            layer.getFieldInfo("Name").trySet(I18N.NEW_SHAPES.value());
        }
        else if (layerId.equals("com.talmetra.ceshape.CEStaticModelLayer")) {
            layer.getFieldInfo("Name").trySet(I18N.NEW_STATIC_MODELS.value());
        }
        else if (layerId.equals("com.talmetra.ceanalysis.CEAnalysisLayer")) {
            layer.getFieldInfo("Name").trySet(I18N.NEW_ANALYSES.value());
        }
        TreeItem[] selectedItems;
        // handle variants
        CEModelEditor editor = CEModelEditor.getCurrentCEEditor();

        // Analysis layers get no variant; every other type takes the variant selected in the
        // editor.
        if (!layerId.equals("com.talmetra.ceanalysis.CEAnalysisLayer")) {
            layer.setVariant(editor.getSelectedVariant().getExclusiveValue());
        }

        // get handle for model tree adapter
        CEModelTreeAdapter treeAdapter = CEModel.getCEModelTreeAdapter(model);

        // if a CELayer or CELayerGroup is selected, insert new layer after
        // the last selected one within its parent group
        selectedItems = editor.getTree().getTree().getSelection();
        Object selection = null;
        CELayerGroup parent = null;
        // With several items selected, the last layer or group in the selection decides the
        // position. Other tree items are ignored.
        for (TreeItem item : selectedItems) {
            Object data = item.getData();
            if (data instanceof CELayer || data instanceof CELayerGroup) {
                selection = data;
                parent = treeAdapter.findParent(data);
            }
        }

        // add layer to model
        model.addLayer(layer);

        // adjust tree layout and update data
        if (selection == null) {
            // With no layer or group selected, the new layer is placed at the root of the tree.
            treeAdapter.addElementAt(treeAdapter.getRoot(), layer);
        }
        else {
            parent.addChildAfter(layer, selection);
        }
        // Tree changes are written back to the model before the change is committed and the new
        // layer is opened for editing.
        treeAdapter.updateCEModelData();

        // update editor
        editor.addChange(ChangeCore.Change.ADDED, null, null, null);
        editor.commitChanges();

        editor.editEntry(layer);
    }
}
