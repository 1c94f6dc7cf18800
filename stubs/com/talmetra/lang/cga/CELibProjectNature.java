// Stand-in for the host's library project nature, written from the plug-in's calls: the library project of the
// workspace (named by the setting "ceui.libProject", default "lib") that holds the shape library rule file.
package com.talmetra.lang.cga;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public final class CELibProjectNature {
	private CELibProjectNature() {}

	/** The shape library rule file (rules/shapes.cga of the library project, made if missing; the file itself may not exist). */
	public static File getShapeLibFile() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(System.getProperty("ceui.libProject", "lib"));
		if (!project.isOpen()) CEProjectNature.createProject(null, null, project.getName());
		return project.getFile("rules/shapes.cga").getLocation().toFile();
	}
}
