/*
 * Opens one lighting and panorama editor dialog shared by all runs of the command. The dialog is
 * built and given the model's first CELightLayer and first CEPanoramaLayer only when none exists
 * yet or it has no light layer; later runs reopen the same dialog.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.environment.CELightLayer;
import com.talmetra.cemodel.environment.CEPanoramaLayer;
import com.talmetra.ceui.editors.EnvironmentLayerEditor;

import org.eclipse.swt.widgets.Event;

/**
 * Handles opening the CGA Lighting & Panorama Dialog
 * 
 */
public class LightPanoramaCommand extends CEAbstractCommand
{
    /**
     * Static, so it outlives each command instance and is the value getDialog returns.
     */
    private static EnvironmentLayerEditor dialog;

    @Override
    protected void execute(Event event, CEModel model)
    {
        // A dialog whose light layer is null is thrown away and rebuilt from the current model.
        if (dialog == null || dialog.getLightLayer() == null) {
            dialog = new EnvironmentLayerEditor(getShell());
            CELightLayer light = (CELightLayer) getTypedLayer(CELightLayer.class, model);
            CEPanoramaLayer panorama = (CEPanoramaLayer) getTypedLayer(CEPanoramaLayer.class, model);
            dialog.setLightLayer(light);
            dialog.setPanoramaLayer(panorama);
            dialog.create();
        }
        dialog.open();
        return;
    }

    public static EnvironmentLayerEditor getDialog()
    {
        return dialog;
    }

    /**
     * Returns the first layer of the model that is an instance of the given
     * type, or null if there is none.
     */
    private CELayer getTypedLayer(Class<?> layerInterface, CEModel model)
    {
        for (CELayer l : model.getLayers()) {
            if (layerInterface.isInstance(l)) {
                return l;
            }
        }
        // With assertions enabled a missing layer of the requested type fails here; without them
        // the method returns null.
        assert (false);
        return null;
    }
}
