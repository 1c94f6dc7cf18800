// Stand-in for the host's standard project folders, written from the plug-in's calls: each constant names a folder
// directly under a project ("scenes", "rules", ...).
package com.talmetra.cityengine.version;

import java.util.Locale;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public enum CEFolder {
	ASSETS, BIN, DATA, IMAGES, MAPS, MODELS, RULES, SCENES, SCRIPTS;

	private static org.eclipse.core.resources.IProject currentProject;

	/** Makes the resource's project the current one: the project of the open scene. */
	public static void setCurrentProject(IResource resource) {
		currentProject = resource == null ? null : resource.getProject();
	}

	public static org.eclipse.core.resources.IProject getCurrentProject() {
		return currentProject;
	}

	/** The folder's name, e.g. "scenes". */
	@Override
	public String toString() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** This folder in the resource's project; made (with create) when it does not exist yet. */
	public IFolder getFolder(IResource resource, boolean create) {
		IFolder folder = resource.getProject().getFolder(toString());
		if (create && !folder.exists()) {
			try {
				folder.create(true, true, null);
			} catch (CoreException e) {
				throw new RuntimeException(e);
			}
		}
		return folder;
	}
}
