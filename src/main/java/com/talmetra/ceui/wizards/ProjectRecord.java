package com.talmetra.ceui.wizards;

import java.io.InputStream;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;

/**
 * A project found in an archive: its ".project" entry, the folder that holds it (at the given depth below the
 * archive's root) and the description read from it. The project is named by the description, or by its folder when
 * the description cannot be read.
 */
class ProjectRecord {

	final IImportStructureProvider structureProvider;
	final Object projectArchiveFile;
	final Object parent;
	final int level;
	IProjectDescription description;
	private String projectName;

	ProjectRecord(IImportStructureProvider structureProvider, Object projectArchiveFile, Object parent, int level) {
		this.structureProvider = structureProvider;
		this.projectArchiveFile = projectArchiveFile;
		this.parent = parent;
		this.level = level;
		try (InputStream in = structureProvider.getContents(projectArchiveFile)) {
			this.description = ResourcesPlugin.getWorkspace().loadProjectDescription(in);
			this.projectName = this.description.getName();
		} catch (Exception e) {
			this.description = null;
		}
		if (this.projectName == null || this.projectName.isEmpty()) {
			// e.g. "examples/city/" gives "city"
			String path = structureProvider.getFullPath(parent);
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			this.projectName = path.substring(path.lastIndexOf('/') + 1);
		}
	}

	String getProjectName() {
		return projectName;
	}
}
