// Stand-in for the host's library project nature, written from the plug-in's calls: the library project of the
// workspace (named by the setting "ceui.libProject", default "lib") that holds the shape library rule file (one initial shape when the library is new), and the system library "ce.lib".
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

	/** The system library project "ce.lib" with the loader rules the runtime applies to an asset file (its attribute Asset_File), made on first use. */
	public static IProject getSystemLibrary() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ce.lib");
		if (!project.isOpen()) CEProjectNature.createProject(null, null, project.getName());
		for (String[] rule : new String[][] { { "_asset_loader_.cga", "LoadAsset" }, { "_material_loader_.cga", "LoadMaterial" } }) {
			org.eclipse.core.resources.IFile file = project.getFile("rules/" + rule[0]);
			if (!file.exists() && file.getParent().exists()) {
				try {
					file.create(new java.io.ByteArrayInputStream(("attr Asset_File = \"\"\n@StartRule\n" + rule[1] + " -->\n  X.\n").getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, null);
				} catch (org.eclipse.core.runtime.CoreException e) {
					// no loader rule: the asset previews show nothing
				}
			}
		}
		return project;
	}
}
