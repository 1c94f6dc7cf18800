/*
 * Command handler that switches which snapping type the edit tools use. The type comes from a
 * string parameter naming a SnapTargets.SnappingType constant. execute writes that type into the
 * shared snapping tool option, but only while snapping is enabled for the current model; otherwise
 * it unchecks the toolbar item that fired it. updateElement checks a menu or toolbar element when
 * its type is enabled and snapping is on. Both methods resolve the type through getSnappingType
 * and the on/off state through isSnappingEnabled.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.tools.AbstractEditTool;

import java.util.Map;

import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/** Toggle snapping types command.  */
public class ToggleSnappingTypeCommand extends AbstractHandler implements IElementUpdater {

	/**
	 * Key read from both the execution parameters and the updateElement map; its value must be the
	 * exact name of a SnappingType constant.
	 */
	private final static String SNAPPING_TYPE_PARAM = "com.talmetra.ceui.commands.toggleSnapping.snappingType";

	public final static String SNAPPING_COMMAND_ID = "com.talmetra.ceui.commands.toggleSnappingType";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		SnapTargets.SnappingType st = getSnappingType(event.getParameters());
		
		// With no type or with snapping off, the tool option is left untouched.
		if (st != null && isSnappingEnabled()) {
			AbstractEditTool.getSnappingToolOption().setValue(st);
		} else {
			// Snapping is off or no type given -> reset toolbar button state (as it changes when clicked)
			if (event.getTrigger() instanceof Event) {
				// SWT has already flipped a checkable ToolItem by the time the handler runs, so
				// the flip is undone here.
				Event t = (Event) event.getTrigger();
				if (t.widget instanceof ToolItem) {
					((ToolItem) t.widget).setSelection(false);
				}
			}
		}
		return null;
	}

	/** Called by Eclipse to determine the correct button state. */
	@SuppressWarnings("rawtypes") @Override
	public void updateElement(UIElement element, Map map) {
		SnapTargets.SnappingType st = getSnappingType(map);
		if (st != null) {
			// Elements without the parameter keep whatever checked state they already had.
			element.setChecked(AbstractEditTool.isSnappingTypeEnabled(st) && isSnappingEnabled());
		}
	}
	
	private boolean isSnappingEnabled() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null) {
			AbstractToolDispatcher dispatcher = model.getUI().getToolDispatcher();
			return dispatcher.getSnapper().isEnabled(dispatcher.getOptions());
		} else {
			// With no current model, snapping counts as enabled, so execute still applies the
			// requested type.
			return true;
		}
	}
	
	@SuppressWarnings("rawtypes")
	private SnapTargets.SnappingType getSnappingType(Map map) {
		Object s = map.get(SNAPPING_TYPE_PARAM);
		if (s instanceof String) {
			// valueOf is case-sensitive and throws IllegalArgumentException for any string that is
			// not a constant name, instead of returning null.
			return SnapTargets.SnappingType.valueOf((String) s );
		}
		return null;
	}
}
