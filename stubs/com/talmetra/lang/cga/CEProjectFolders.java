// Stand-in for the host's project-folder lookup, written from the plug-in's calls.
package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.IEditorPart;

public final class CEProjectFolders {
	private CEProjectFolders() {}

	/**
	 * The standard folder of the project that the context (a resource, or an editor on a workspace file) lies in; made
	 * with create. Null when the context has no project.
	 */
	public static IContainer getContainer(CEFolder folder, Object context, boolean create) {
		if (context instanceof IEditorPart) context = ((IEditorPart) context).getEditorInput();
		IResource resource = context instanceof IResource ? (IResource) context : Adapters.adapt(context, IResource.class);
		if (resource == null || resource.getProject() == null) return null;
		return folder.getFolder(resource, create);
	}

	/**
	 * The folder that a path relative to the standard folder (e.g. "trees/oak.obj" in "assets") lies in, within the
	 * project of the context; null when it does not exist.
	 */
	public static IContainer resolveContainer(CEFolder folder, IResource context, String shortPath, boolean parentOfFile) {
		if (context == null || context.getProject() == null || shortPath == null)
			return null;
		org.eclipse.core.runtime.IPath path = new org.eclipse.core.runtime.Path(shortPath);
		if (parentOfFile)
			path = path.removeLastSegments(1);
		IResource member = folder.getFolder(context, false).findMember(path);
		return member instanceof IContainer ? (IContainer) member : null;
	}

	/** The path of the resource relative to the standard folder of the context's project, else its workspace path. */
	public static String toString(CEFolder folder, Object context, IResource resource) {
		if (resource == null)
			return null;
		IContainer container = getContainer(folder, context, false);
		if (container != null && container.getFullPath().isPrefixOf(resource.getFullPath()))
			return resource.getFullPath().makeRelativeTo(container.getFullPath()).toString();
		return resource.getFullPath().toString();
	}
}
