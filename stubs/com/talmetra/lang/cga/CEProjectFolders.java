// Stand-in for the host's project-folder lookup, written from the plug-in's calls.
package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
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
		if (context instanceof IEditorPart) context = org.corebounce.editors.EditorUtilities.getResource((IEditorPart) context);
		IResource resource = context instanceof IResource ? (IResource) context : Adapters.adapt(context, IResource.class);
		if (resource == null || resource.getProject() == null) return null;
		return folder.getFolder(resource, create);
	}

	/**
	 * The folder that a path relative to the standard folder (e.g. "trees/oak.obj" in "assets") lies in (with
	 * parentOfFile; a folder's path names the folder itself), within the project of the context; null when it exists
	 * neither in the workspace nor on disk.
	 */
	public static IContainer resolveContainer(CEFolder folder, IResource context, String shortPath, boolean parentOfFile) {
		IContainer base = base(folder, context, shortPath);
		if (base == null)
			return null;
		org.eclipse.core.runtime.IPath path = new org.eclipse.core.runtime.Path(shortPath);
		if (parentOfFile && !(base.findMember(path) instanceof IContainer))
			path = path.removeLastSegments(1);
		IResource member = base.findMember(path);
		// a folder made on disk that the workspace does not know yet (a refresh brings it in)
		if (member == null && path.segmentCount() > (base.getType() == IResource.ROOT ? 1 : 0) && base.getLocation() != null
				&& base.getLocation().append(path).toFile().isDirectory())
			return base.getFolder(path);
		return member instanceof IContainer ? (IContainer) member : null;
	}

	/**
	 * The file at a workspace path ("/project/scenes/a.cej") or at a path relative to the standard folder (the project
	 * with folder null) of the context's project; null when the path is illegal, or does not exist and mustExist.
	 */
	public static IFile resolveFile(CEFolder folder, Object context, String shortPath, boolean mustExist) {
		if (context instanceof IEditorPart) context = ((IEditorPart) context).getEditorInput();
		IContainer base = base(folder, context instanceof IResource ? (IResource) context : Adapters.adapt(context, IResource.class), shortPath);
		org.eclipse.core.runtime.IPath path = shortPath == null ? null : new org.eclipse.core.runtime.Path(shortPath);
		if (base == null || path.segmentCount() == 0 || path.hasTrailingSeparator()
				|| !org.eclipse.core.resources.ResourcesPlugin.getWorkspace().validatePath(base.getFullPath().append(path).toString(), IResource.FILE).isOK())
			return null;
		IFile file = base.getFile(path.makeRelative());
		return !mustExist || file.exists() ? file : null;
	}

	/** The container a path is looked up in: the workspace root for an absolute path, else the folder of the context's project. */
	private static IContainer base(CEFolder folder, IResource context, String shortPath) {
		if (shortPath == null)
			return null;
		if (shortPath.startsWith("/"))
			return org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot();
		if (context == null || context.getProject() == null)
			return null;
		return folder == null ? context.getProject() : folder.getFolder(context, false);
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
