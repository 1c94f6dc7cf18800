/*
 * Tests drive ModelExportWizard through a real JFace WizardDialog. setUp builds a scene with three
 * shapes and installs it as the current model, and tearDown clears it again. Each export test
 * starts the wizard on a selection, picks the first contributed format and jumps to that format's
 * settings page before checking finish. The BeforeAll step makes sure an extension registry
 * holding plugin.xml exists, since the format list is read from it.
 */
package com.talmetra.ceui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.ceexport.PlainFileExportContext;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.CESingleDerivableSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The model export wizard on the plain-file export format contributed in plugin.xml. */
class ModelExportWizardTest {

	@TempDir
	Path folder;
	private CEModel model;
	private CESingleDerivableSource north, south;
	private final Shell shell = new Shell(Display.getDefault());

	@BeforeAll
	static void registry() throws Exception {
		TestWorkspace.registry();
	}

	@BeforeEach
	void setUp() {
		model = new CEModel("scene");
		CEModelProvider.getDefault().setCurrentModel(model);
		north = new CESingleDerivableSource(model, "north lot", new float[] { 0, 0, 1, 0, 1, 1 });
		south = new CESingleDerivableSource(model, "south lot", new float[] { 2, 0, 3, 0, 3, 1 });
		// This shape is in the model but never selected, so the two-line result of the export test
		// shows that only the selection is written.
		new CESingleDerivableSource(model, "unselected lot", new float[] { 4, 0, 5, 0, 5, 1 });
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
		// The shell is made with the test instance and disposed here, which also disposes any
		// dialog opened on it.
		shell.dispose();
	}

	/** The wizard on the selection, shown on the plain-file format's settings page. */
	private WizardDialog openOnSettings(ModelExportWizard wizard, Object... selection) {
		wizard.init(null, new StructuredSelection(selection));
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		ExportFormatsPage formats = wizard.getFormatPage();
		// Guards the index: if the contributions came in another order, select(0) would quietly
		// test a different format.
		assertEquals("Object List", formats.getFormats().get(0).getName());
		formats.select(0);
		// Goes straight to the page after the format page without pressing Next.
		dialog.showPage(formats.getNextPage());
		return dialog;
	}

	@Test
	void exportOfTwoSelectedShapesNamesBoth() throws Exception {
		ModelExportWizard wizard = new ModelExportWizard();
		WizardDialog dialog = openOnSettings(wizard, north, south);
		assertSame(wizard.getSettingsPage(), dialog.getCurrentPage());
		PlainFileExportContext context = (PlainFileExportContext) wizard.getContext();
		context.setFolder(folder.toString());
		context.setName("selection");
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		// The file is the context's folder plus its name with ".txt", here folder/selection.txt.
		List<String> lines = Files.readAllLines(folder.resolve("selection.txt"));
		assertEquals(2, lines.size());
		// The two names may come in either order, so only their presence is checked.
		assertTrue(lines.containsAll(List.of("north lot", "south lot")), lines.toString());
		// the settings are kept in the scene as the previous export settings
		assertEquals(1, model.getAOSKeys(PlainFileExportContext.class).length);
	}

	@Test
	void anEmptyFileNameKeepsFinishDisabled() {
		ModelExportWizard wizard = new ModelExportWizard();
		openOnSettings(wizard, north);
		((PlainFileExportContext) wizard.getContext()).setName(" ");
		assertFalse(wizard.canFinish());
		assertNotNull(wizard.getSettingsPage().getErrorMessage());
	}

	@Test
	void nothingSelectedShowsOnlyAnErrorPage() {
		ModelExportWizard wizard = new ModelExportWizard();
		wizard.init(null, StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		assertTrue(dialog.getCurrentPage() instanceof ErrorPage);
		assertFalse(wizard.canFinish());
	}
}
