// Stand-in for the host framework's 7z archive reader, written from the plug-in's calls: hands on to
// Apache Commons Compress and shows the archive's entries as a tree (folders from the entry paths).
package org.corebounce.zip7;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;

public class Zip7InputStream extends LabelProvider implements ITreeContentProvider {
	private static final String ROOT = "";

	private final RandomAccessFile file;
	/** Folder path to its children's paths, read when the archive is opened. */
	private final Map<String, List<String>> children = new TreeMap<>();

	public Zip7InputStream(RandomAccessFile file) throws IOException {
		this.file = file;
		SevenZFile archive = new SevenZFile(file.getChannel());
		for (SevenZArchiveEntry entry : archive.getEntries()) {
			add(entry.getName().replace('\\', '/'));
		}
	}

	private void add(String path) {
		int slash = path.lastIndexOf('/');
		String parent = slash < 0 ? ROOT : path.substring(0, slash);
		List<String> siblings = children.computeIfAbsent(parent, k -> new ArrayList<>());
		if (!siblings.contains(path)) {
			siblings.add(path);
			siblings.sort(null);
			if (!parent.equals(ROOT)) add(parent);
		}
	}

	/** Closes the archive file; the entries read from it stay. */
	public void closeFileOnly() throws IOException {
		file.close();
	}

	@Override
	public Object[] getElements(Object input) {
		return getChildren(ROOT);
	}

	@Override
	public Object[] getChildren(Object parent) {
		return children.getOrDefault(parent, List.of()).toArray();
	}

	@Override
	public Object getParent(Object element) {
		int slash = element.toString().lastIndexOf('/');
		return slash < 0 ? null : element.toString().substring(0, slash);
	}

	@Override
	public boolean hasChildren(Object element) {
		return children.containsKey(element);
	}

	@Override
	public String getText(Object element) {
		String path = element.toString();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
