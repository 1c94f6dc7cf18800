// Stand-in for the host framework's workspace helpers, written from the plug-in's calls: hands on to the workspace.
package org.corebounce.io;

import org.corebounce.threads.Exec;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class WorkspaceResources {
	private WorkspaceResources() {}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/** Refreshes the resource and everything below it from the file system, now (SYNC) or in a job (ASYNC). */
	public static void refresh(IResource resource, Exec mode) throws CoreException {
		if (mode == Exec.SYNC) {
			resource.refreshLocal(IResource.DEPTH_INFINITE, null);
			return;
		}
		Job job = new Job("Refresh " + resource.getName()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					return e.getStatus();
				}
			}
		};
		job.setRule(resource);
		job.schedule();
	}

	/** The file system location of a workspace path (e.g. "/project/rules/a.cga"); null if the path is unknown and mustExist. */
	public static java.io.File toFile(String workspacePath, boolean mustExist) {
		if (workspacePath == null)
			return null;
		IResource r = toIResource(workspacePath, mustExist);
		return r == null || r.getLocation() == null ? null : r.getLocation().toFile();
	}

	/** The resource at a workspace path (a file unless a folder or project is there); null if mustExist and nothing is there. */
	public static IResource toIResource(String workspacePath, boolean mustExist) {
		if (workspacePath == null)
			return null;
		org.eclipse.core.runtime.IPath path = new org.eclipse.core.runtime.Path(workspacePath);
		IResource member = getWorkspaceRoot().findMember(path);
		if (member != null || mustExist)
			return member;
		return path.segmentCount() < 2 ? null : getWorkspaceRoot().getFile(path);
	}

	/** The workspace file at a workspace path; null if it is no file (or does not exist and mustExist). */
	public static org.eclipse.core.resources.IFile toIFile(String workspacePath, boolean mustExist) {
		IResource r = toIResource(workspacePath, mustExist);
		return r instanceof org.eclipse.core.resources.IFile ? (org.eclipse.core.resources.IFile) r : null;
	}

	/** The workspace folder at a workspace path; null if it is no folder (or does not exist and mustExist). */
	public static org.eclipse.core.resources.IFolder toIFolder(String workspacePath, boolean mustExist) {
		if (workspacePath == null)
			return null;
		org.eclipse.core.runtime.IPath path = new org.eclipse.core.runtime.Path(workspacePath);
		IResource member = getWorkspaceRoot().findMember(path);
		if (member != null || mustExist)
			return member instanceof org.eclipse.core.resources.IFolder ? (org.eclipse.core.resources.IFolder) member : null;
		return path.segmentCount() < 2 ? null : getWorkspaceRoot().getFolder(path);
	}

	/** Deletes the resource (kept in the local history). */
	public static void deleteResource(IResource resource) throws org.eclipse.core.runtime.CoreException {
		resource.delete(IResource.KEEP_HISTORY, null);
	}

	/** Creates the folder and the folders above it that are missing. */
	public static void createFolder(org.eclipse.core.resources.IFolder folder) throws org.eclipse.core.runtime.CoreException {
		if (folder.exists())
			return;
		if (folder.getParent() instanceof org.eclipse.core.resources.IFolder)
			createFolder((org.eclipse.core.resources.IFolder) folder.getParent());
		folder.create(true, true, null);
	}

	/** The workspace files at a file system location (none if it is outside the workspace). */
	public static org.eclipse.core.resources.IFile[] toIFile(java.io.File file) {
		return getWorkspaceRoot().findFilesForLocationURI(file.getAbsoluteFile().toURI());
	}

	/** The workspace files at a file system location URI. */
	public static org.eclipse.core.resources.IFile[] toIFile(java.net.URI location) {
		return getWorkspaceRoot().findFilesForLocationURI(location);
	}

	/** The workspace folders or projects at a file system location. */
	public static org.eclipse.core.resources.IContainer[] toIContainer(java.io.File dir) {
		return getWorkspaceRoot().findContainersForLocationURI(dir.getAbsoluteFile().toURI());
	}

	/** The resource's file in the file system (in a project that does not exist: where it would lie). */
	public static java.io.File toFile(IResource resource) {
		if (resource != null && resource.getLocation() == null)
			return getWorkspaceRoot().getLocation().append(resource.getFullPath()).toFile();
		return resource == null ? null : resource.getLocation().toFile();
	}
}
