/*
 * Static helpers that turn the current mouse scheme's commands and the workbench key bindings into
 * display strings for shortcuts. Every method returns an empty string when no command or binding
 * is found, so callers never get null.
 */
package com.talmetra.ceui.tools;

import org.corebounce.driver.mouse.MouseCommand;
import org.corebounce.driver.mouse.MouseCommand.ModifierType;
import org.corebounce.driver.mouse.MouseScheme;
import org.corebounce.driver.mouse.MouseScheme.Command;
import org.corebounce.ui.hid.ITarget.SelectionMode;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

public final class ShortcutUtilities {
	
	public static String getSnappingShortcut() {
		MouseCommand snapCommand = MouseScheme.getScheme().getCommand(MouseScheme.Command.TOOL_ALTERNATIVE);
		// Formats the key mask of the tool-alternative command, with ", " between the keys.
		return snapCommand == null ? "" : snapCommand.getKeyMaskString(", ");
	}
	
	public static String getCtrlShortcut() {
		// Same format as above, but for the second tool-alternative command.
		MouseCommand snapCommand = MouseScheme.getScheme().getCommand(MouseScheme.Command.TOOL_ALTERNATIVE2);
		return snapCommand == null ? "" : snapCommand.getKeyMaskString(", ");
	}
	
	public static String getSelectionModeShortcut(SelectionMode selectionMode) {
		Command selectionModeCommand = null;
		// Each selection mode maps to its own mouse command; any other mode returns an empty
		// string at once.
		switch (selectionMode) {
		case REPLACE:
			selectionModeCommand = Command.SELECTION_REPLACE;
			break;
		case ADD:
			selectionModeCommand = Command.SELECTION_ADD;
			break;
		case SUBTRACT:
			selectionModeCommand = Command.SELECTION_SUBTRACT;
			break;
		case INVERT:
			selectionModeCommand = Command.SELECTION_INVERT;
			break;
		default:
			return "";
		}
		
		MouseCommand mouseCommand = selectionModeCommand == null ? null
				: MouseScheme.getScheme().getCommand(selectionModeCommand);
		if (mouseCommand != null) {
			// Only the key-type modifiers in the command's bit mask are formatted.
			return MouseCommand.maskToString(
				mouseCommand.getBits(), ModifierType.KEY,
					"", "", "+");
		} else {
			return "";
		}			
	}	
	
	public static String getShortCut(String id) {
		String result = null;
		// The binding service is obtained through the workbench adapter and may be null; the id is
		// looked up among the currently active bindings.
		IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		if (bindingService != null) {
			result = bindingService.getBestActiveBindingFormattedFor(id);
		}
		return result == null ? "" : result;
	}

}
