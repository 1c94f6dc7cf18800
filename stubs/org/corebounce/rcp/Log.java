// Stand-in for the host framework's logger, written from the plug-in's calls: hands on to java.util.logging.
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	private Log(String name) {
		logger = Logger.getLogger(name);
	}

	public static Log get(Object owner) {
		return new Log(owner instanceof Class ? ((Class<?>) owner).getName() : owner.getClass().getName());
	}

	/** Logs a message for a plug-in; level 0 info, 1 warning, 2 and above severe. */
	public static void log(int level, String pluginId, String message, boolean showDialog) {
		Logger.getLogger(pluginId).log(level <= 0 ? Level.INFO : level == 1 ? Level.WARNING : Level.SEVERE, message);
	}

	public void info(String message) { logger.info(message); }
	public void info(String message, Throwable t) { logger.log(Level.INFO, message, t); }
	public void warning(String message) { logger.warning(message); }
	public void warning(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
	public void warning(String message, Throwable t) { logger.log(Level.WARNING, message, t); }
	public void severe(String message) { logger.severe(message); }
	public void severe(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
	public void severe(String message, Throwable t) { logger.log(Level.SEVERE, message, t); }
	public void severeNoDialog(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
	public void severeNoDialog(String message, Throwable t) { logger.log(Level.SEVERE, message, t); }
}
