// Stand-in for the host's mouse driver (the scheme binding tool and selection commands to modifiers), written from the
// plug-in's calls. The stand-in has one default scheme.
package org.corebounce.driver.mouse;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;

public final class MouseScheme {
	public enum Command { TOOL_ALTERNATIVE, TOOL_ALTERNATIVE2, SELECTION_REPLACE, SELECTION_ADD, SELECTION_SUBTRACT, SELECTION_INVERT }

	private static final MouseScheme DEFAULT = new MouseScheme();

	private final Map<Command, MouseCommand> commands = new EnumMap<>(Command.class);

	private MouseScheme() {
		commands.put(Command.TOOL_ALTERNATIVE, new MouseCommand(SWT.SHIFT));
		commands.put(Command.TOOL_ALTERNATIVE2, new MouseCommand(SWT.CTRL));
		commands.put(Command.SELECTION_REPLACE, new MouseCommand(SWT.BUTTON1));
		commands.put(Command.SELECTION_ADD, new MouseCommand(SWT.BUTTON1 | SWT.SHIFT));
		commands.put(Command.SELECTION_SUBTRACT, new MouseCommand(SWT.BUTTON1 | SWT.CTRL));
		commands.put(Command.SELECTION_INVERT, new MouseCommand(SWT.BUTTON1 | SWT.CTRL | SWT.SHIFT));
	}

	public static MouseScheme getScheme() {
		return DEFAULT;
	}

	/** The binding of command, or null when it has none. */
	public MouseCommand getCommand(Command command) {
		return commands.get(command);
	}
}
