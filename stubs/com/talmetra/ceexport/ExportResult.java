// Stand-in for the host's export framework, written from the plug-in's calls.
package com.talmetra.ceexport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What an export wrote and whether every object was written. */
public class ExportResult {
	private final List<File> files = new ArrayList<>();
	private boolean successful = true;

	public void addFile(File file) {
		files.add(file);
	}

	public List<File> getFiles() {
		return files;
	}

	public void setFailed() {
		successful = false;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
