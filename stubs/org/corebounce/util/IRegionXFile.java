// Stand-in for the host framework's region of a file, written from the plug-in's calls.
package org.corebounce.util;

import java.io.File;

public interface IRegionXFile {
	/** The file the region lies in. */
	File getFile();

	/** The offset of the region's first character in the file's text. */
	int getStart();

	int getLength();
}
