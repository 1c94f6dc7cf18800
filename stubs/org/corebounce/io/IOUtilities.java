// Stand-in for the host framework's file helpers, written from the plug-in's calls.
package org.corebounce.io;

import java.io.File;

public final class IOUtilities {
	private IOUtilities() {}

	/** The first of name.ext, name_1.ext, name_2.ext ... that does not exist yet. */
	public static File incrementFileName(File file) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		File result = file;
		for (int i = 1; result.exists(); i++)
			result = new File(file.getParentFile(), base + "_" + i + ext);
		return result;
	}

	/** Deletes the files in the temp folder whose names start with prefix and end with suffix. */
	public static void deleteTempFiles(String prefix, String suffix) {
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
		if (files != null)
			for (File f : files)
				f.delete();
	}
}
