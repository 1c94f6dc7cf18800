// Stand-in for the host's library project nature, written from the plug-in's calls: the library project of the
// workspace (named by the setting "ceui.libProject", default "lib") that holds the shape library rule file (one initial shape when the library is new).
package com.talmetra.lang.cga;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public final class CELibProjectNature {
	private CELibProjectNature() {}

	/** The shape library rule file (rules/shapes.cga of the library project, project and file made if missing). */
	public static File getShapeLibFile() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(System.getProperty("ceui.libProject", "lib"));
		if (!project.isOpen()) CEProjectNature.createProject(null, null, project.getName());
		org.eclipse.core.resources.IFile shapes = project.getFile("rules/shapes.cga");
		if (!shapes.exists() && shapes.getParent().exists()) {
			// a new library holds one initial shape: the unit square as it is
			try {
				shapes.create(new java.io.ByteArrayInputStream("@StartRule\nSquare -->\n  X.\n".getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, null);
			} catch (org.eclipse.core.runtime.CoreException e) {
				// no library file: the rule previews show nothing
			}
		}
		return shapes.getLocation().toFile();
	}
}
