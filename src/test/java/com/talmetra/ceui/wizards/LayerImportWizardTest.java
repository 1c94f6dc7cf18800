/*
 * Creates a workspace project "imports" with a scene that holds one guide layer and writes the
 * file to import next to it. It loads the scene into a CEModelEditor and gives the editor its
 * input through reflection. Each test then calls the script function importFile through
 * ScriptTypesRegistry and checks the layer it adds, or the ExecutionException message for a
 * missing file, a file no import wizard handles, and an .obj without faces. The project and the
 * extension point are created on the first call only and reused by later tests.
 */
package com.talmetra.ceui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.*;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cityengine.version.CEFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.corebounce.script.ScriptTypesRegistry;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.*;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The script call importFile runs the layer import wizard of .obj files contributed in plugin.xml, into the open scene. */
class LayerImportWizardTest {
	/**
	 * Each test opens its own editor, and tearDown disposes it.
	 */
	private CEModelEditor editor;

	@AfterEach
	void tearDown() {
		editor.dispose();
	}

	/** The file (with the text) in a project whose scene is open. */
	private File open(String name, String text) throws Exception {
		Display.getDefault(); // scripts run on the display thread
		IProject project = TestWorkspace.get().getRoot().getProject("imports");
		// The project persists across tests in the run, so it and the extension point are set up
		// only when the project does not exist yet.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IExtensionRegistry registry = TestWorkspace.registry();
			if (registry.getExtensionPoint("org.eclipse.ui.importWizards") == null) // the workbench's point, outside OSGi
				contribute(registry, "org.eclipse.ui", "<extension-point id=\"importWizards\" name=\"Import\"/>");
		}
		// The scene goes into the project's scenes folder, which is created when missing.
		IFile scene = CEFolder.SCENES.getFolder(project, true).getFile("town.cej");
		// The scene is written through the file system, so the workspace sees it only after the
		// refresh below.
		Files.writeString(scene.getLocation().toFile().toPath(), "CEJ 1 0\nscene Town\nlayer com.talmetra.cemodel.guides.CEGuideLayer "
				+ "00000000-0000-0000-0000-00000000000c Guides true false false - 0\n");
		File file = project.getLocation().append(name).toFile();
		Files.writeString(file.toPath(), text);
		// Depth 2 is IResource.DEPTH_INFINITE, so the whole project, including the scenes folder,
		// is refreshed.
		project.refreshLocal(2, null);
		editor = new CEModelEditor();
		// Loads the model from the scene before the editor gets its input.
		editor.deserializeModel(scene, new NullProgressMonitor());
		// setInput is protected on EditorPart, hence the reflective call.
		Method input = EditorPart.class.getDeclaredMethod("setInput", IEditorInput.class); // as init does
		input.setAccessible(true);
		input.invoke(editor, new FileEditorInput(scene));
		return file;
	}

	private static void contribute(IExtensionRegistry registry, String id, String xml) {
		// The contribution is wrapped in a plugin element and must be accepted, or the assertion
		// fails.
		assertTrue(registry.addContribution(new ByteArrayInputStream(("<plugin>" + xml + "</plugin>").getBytes()),
				ContributorFactorySimple.createContributor(id), false, id, null, null));
	}

	@Test
	void importFileAddsTheFilesFacesAsALayerOfTheOpenScene() throws Exception {
		// Five vertices, a quad "f 1 2 3 4" and a triangle "2/1 5/2 -3/3". Only the part before
		// each slash is the vertex, and -3 counts back from the fifth vertex to the third. With
		// zero-based indices this gives 0,1,2,3 and 1,4,2, face sizes 4 and 3, and a largest y of
		// 6.
		File file = open("docks.obj", "v 0 0 0\nv 4 0 0\nv 4 6 0\nv 0 6 0\nv 4 0 4\nf 1 2 3 4\nf 2/1 5/2 -3/3\n");
		// importFile returns a collection, which is copied into a list so it can be indexed.
		List<?> layers = List.copyOf((java.util.Collection<?>) ScriptTypesRegistry.call("importFile", file.getPath()));
		assertEquals(1, layers.size());
		CELayer layer = (CELayer) layers.get(0);
		// The layer is named after the file without its extension.
		assertEquals("docks", layer.getLabel());
		assertTrue(editor.getModel().getLayers().contains(layer));
		CEGeometry docks = (CEGeometry) layer.getLayerObjects().get(0);
		assertArrayEquals(new int[] { 4, 3 }, docks.getFaces()[0]);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 1, 4, 2 }, docks.getIndices()[0]);
		assertEquals(6, docks.getBoundingBox().getMaxY());
	}

	@Test
	void importFileRejectsMissingFilesAndFilesNoWizardHandles() throws Exception {
		String other = open("notes.txt", "harbour\n").getPath();
		// Appending ".obj" names a file that does not exist, while the existing .txt file has no
		// wizard that handles it.
		assertTrue(assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("importFile", other + ".obj")).getMessage().contains("not exist"));
		assertTrue(assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("importFile", other)).getMessage().startsWith("Failed to find"));
	}

	@Test
	void importFileOfAFileWithoutFacesGivesTheErrorPagesMessage() throws Exception {
		File file = open("empty.obj", "");
		// Records the layer count, so the check below shows the failed import added no layer.
		int layers = editor.getModel().getLayers().size();
		// the wizard shows only its error page and cannot finish (it was finished, a NullPointerException in the log)
		assertTrue(assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("importFile", file.getPath())).getMessage()
				.endsWith(com.talmetra.ceui.I18N.CANNOT_CREATE_IMPORT_WIZARD_PAGE_e_getLocalizedMessage.value("empty.obj has no faces.")));
		assertEquals(layers, editor.getModel().getLayers().size());
	}
}
