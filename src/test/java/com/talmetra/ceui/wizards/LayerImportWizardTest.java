package com.talmetra.ceui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.*;
import com.talmetra.ceshape.CEMeshLayer;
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

/** The script call importFile runs the layer import wizard an importer plug-in contributes, into the open scene. */
class LayerImportWizardTest {
	/** Reads a .blk file into one layer named after the file and its first line. */
	static final CEAbstractLayerImporter IMPORTER = new CEAbstractLayerImporter("blk") {
		@Override
		protected List<ICEModelProvider> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws java.io.IOException {
			CELayer layer = new CEMeshLayer();
			layer.setLabel(params.getFile().getName() + ":" + Files.readAllLines(params.getFile().toPath()).get(0));
			model.addLayer(layer);
			return List.of(layer);
		}
	};

	public static class Wizard extends CELayerImportWizard<ImportPresetsTest.Params> {
		public Wizard() {
			super(IMPORTER, ImportPresetsTest.Params.class);
		}

		@Override
		protected CELayerImportWizardPage<ImportPresetsTest.Params> newImportPage() throws Exception {
			return new CELayerImportWizardPage<>(extensions, "Blocks", null, getParams()) {
			};
		}
	}

	private CEModelEditor editor;

	@AfterEach
	void tearDown() {
		editor.dispose();
	}

	/** The file in a project whose scene is open; the wizard contributed and its importer registered as the host does. */
	private File open(String name) throws Exception {
		Display.getDefault(); // scripts run on the display thread
		IProject project = TestWorkspace.get().getRoot().getProject("imports");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IExtensionRegistry registry = TestWorkspace.registry();
			if (registry.getExtensionPoint("org.eclipse.ui.importWizards") == null) // the workbench's point, outside OSGi
				contribute(registry, "org.eclipse.ui", "<extension-point id=\"importWizards\" name=\"Import\"/>");
			contribute(registry, "test", "<extension point=\"org.eclipse.ui.importWizards\"><wizard id=\"blk\" name=\"Blocks\" class=\""
					+ Wizard.class.getName() + "\"/></extension>");
			CELayerFactory.registerImporter(IMPORTER);
		}
		IFile scene = CEFolder.SCENES.getFolder(project, true).getFile("town.cej");
		Files.writeString(scene.getLocation().toFile().toPath(), "CEJ 1 0\nscene Town\nlayer com.talmetra.cemodel.guides.CEGuideLayer "
				+ "00000000-0000-0000-0000-00000000000c Guides true false false - 1\n");
		File file = project.getLocation().append(name).toFile();
		Files.writeString(file.toPath(), "harbour\n");
		project.refreshLocal(2, null);
		editor = new CEModelEditor();
		editor.deserializeModel(scene, new NullProgressMonitor());
		Method input = EditorPart.class.getDeclaredMethod("setInput", IEditorInput.class); // as init does
		input.setAccessible(true);
		input.invoke(editor, new FileEditorInput(scene));
		return file;
	}

	private static void contribute(IExtensionRegistry registry, String id, String xml) {
		assertTrue(registry.addContribution(new ByteArrayInputStream(("<plugin>" + xml + "</plugin>").getBytes()),
				ContributorFactorySimple.createContributor(id), false, id, null, null));
	}

	@Test
	void importFileAddsTheReadLayersToTheOpenScene() throws Exception {
		List<?> layers = List.copyOf((java.util.Collection<?>) ScriptTypesRegistry.call("importFile", open("docks.blk").getPath()));
		assertEquals("docks.blk:harbour", ((CELayer) layers.get(0)).getLabel());
		assertEquals(1, layers.size());
		assertTrue(editor.getModel().getLayers().containsAll(layers));
	}

	@Test
	void importFileRejectsMissingFilesAndFilesNoWizardHandles() throws Exception {
		String other = open("notes.txt").getPath();
		assertTrue(assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("importFile", other + ".blk")).getMessage().contains("not exist"));
		assertTrue(assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("importFile", other)).getMessage().startsWith("Failed to find"));
	}
}
