// Stand-in for the host framework's I/O helpers, written from the plug-in's calls.
package org.corebounce.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public final class IOUtilitiesWorkspace {
	private IOUtilitiesWorkspace() {}

	/** Copies the stream into the file, one unit of work per byte; a cancel stops the copy. */
	public static void copy(InputStream in, File file, IProgressMonitor monitor) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		try (OutputStream out = new FileOutputStream(file)) {
			for (int n; (n = in.read(buffer)) >= 0;) {
				if (monitor != null && monitor.isCanceled())
					throw new OperationCanceledException();
				out.write(buffer, 0, n);
				if (monitor != null)
					monitor.worked(n);
			}
		}
	}
}
