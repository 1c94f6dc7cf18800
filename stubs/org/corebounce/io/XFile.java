// Stand-in for the host framework's file helpers, written from the plug-in's calls: hands on to the workspace.
package org.corebounce.io;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

public final class XFile extends File {
	private static final long serialVersionUID = 1L;

	public XFile(String pathname) {
		super(pathname);
	}

	/** The workspace file (or else container) at the file's location; null if the location is outside the workspace. */
	public static IResource getIResource(File file) {
		if (file == null) return null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		Path path = new Path(file.getAbsolutePath());
		IResource resource = file.isDirectory() ? null : root.getFileForLocation(path);
		return resource != null ? resource : root.getContainerForLocation(path);
	}

	public static XFile get(File file) {
		return file == null ? null : new XFile(file.getPath());
	}

	public static XFile get(String pathname) {
		return new XFile(pathname);
	}

	/** The file at the resource's location; null for none. */
	public static XFile get(IResource resource) {
		return resource == null || resource.getLocation() == null ? null : new XFile(resource.getLocation().toOSString());
	}
}
