// Stand-in for the host's layer-function language, written from the plug-in's calls.
package com.talmetra.lang.cga;

import org.corebounce.io.XFile;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/** A function file with its text as a document. */
public final class CGAFunctionEnvironment {
	private final XFile file;
	private final IDocument document;

	public CGAFunctionEnvironment(XFile file) {
		if (file == null)
			throw new IllegalArgumentException("no function file");
		this.file = file;
		String text = "";
		try {
			if (file.isFile())
				text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		this.document = new Document(text);
	}

	public XFile getFile() { return file; }

	public IDocument getDocument() { return document; }
}
