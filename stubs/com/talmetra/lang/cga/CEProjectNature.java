// Stand-in for the host's project nature, written from the plug-in's calls: makes a project with the standard folders.
package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public final class CEProjectNature {
	private CEProjectNature() {}

	/**
	 * Makes and opens the project "name" at location (a new-project page's location: the workspace root's, or null, for
	 * the default place), with the standard folders (assets, rules, scenes ...).
	 */
	public static IProject createProject(IProgressMonitor monitor, IPath location, String name) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		try {
			if (!project.exists()) {
				IProjectDescription description = workspace.newProjectDescription(name);
				if (location != null && !location.equals(workspace.getRoot().getLocation()))
					description.setLocation(location);
				project.create(description, monitor);
			}
			if (!project.isOpen()) project.open(monitor);
			for (CEFolder folder : CEFolder.values())
				if (folder != CEFolder.BIN) folder.getFolder(project, true);
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
		return project;
	}
}
