// Stand-in for the host framework's io helper, written from the plug-in's calls:
// bytes written to the output end are read from the input end.
package org.corebounce.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PipedInputOuputStream {
	private final ByteArrayOutputStream out;

	/** @param size expected byte count, or -1 when unknown */
	public PipedInputOuputStream(int size) {
		out = new ByteArrayOutputStream(size < 0 ? 8192 : size);
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/** The input end; it holds what was written until now. */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(out.toByteArray());
	}
}
