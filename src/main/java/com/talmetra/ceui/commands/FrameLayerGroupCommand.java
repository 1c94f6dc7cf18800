/*
 * Collects each selected object that is a CELayer, keeping selection order and skipping all other
 * selected objects, and passes that list to FrameLayerCommand.frame, which may receive an empty
 * list.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Event;

/*
 * Frames all selected layers.
 */
public class FrameLayerGroupCommand extends CEAbstractCommand {

  @Override
  protected void execute(Event event, CEModel model) {
    List<CELayer> list = new ArrayList<>();
    for (Object o : model.getSelectionProvider().getSelectedObjects()) {
      if (o instanceof CELayer) {
        list.add((CELayer) o);
      }
    }
    FrameLayerCommand.frame(list);
  }

}
