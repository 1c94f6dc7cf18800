// Stand-in for the host framework's input verifiers, written from the plug-in's calls: checks of a typed path
// (the event's text); a failed check sets doit to false.
package org.corebounce.ui;

import java.io.File;
import java.util.Locale;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public final class ResourceInputVerifiers {
	private ResourceInputVerifiers() {}

	public static final VerifyListener VALID_FOLDER = e -> e.doit = e.text != null && new File(e.text).isDirectory();

	public static final VerifyListener VALID_FILE = e -> e.doit = e.text != null && new File(e.text).isFile();

	/** Accepts a path ending in one of the extensions (without dot, any case). */
	public static VerifyListener validFileExtensions(String... extensions) {
		return (VerifyEvent e) -> {
			final String text = e.text == null ? "" : e.text.toLowerCase(Locale.ROOT);
			e.doit = false;
			for (String ext : extensions)
				if (!ext.trim().isEmpty() && text.endsWith("." + ext.trim().toLowerCase(Locale.ROOT)))
					e.doit = true;
		};
	}
}
