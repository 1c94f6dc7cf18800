/*
 * Tests the inspector adapter for a selected CGA rule file and holds two helpers that the other
 * inspector tests share. write creates a workspace file from UTF-8 text, and workspace prepares
 * the test workspace and a preference store before any project is made. The first test expects a
 * preview derivable on the file's Lot start rule. The second expects no preview for a file without
 * a start rule and deletes a file that the first test writes into the lib project.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.lang.cga.CEProjectNature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.corebounce.inspectors.Inspector;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CGAInspectorTest {

	/**
	 * create fails on an existing file rather than overwriting it, so each path may be written
	 * once per workspace.
	 */
	static IFile write(IProject project, String path, String text) throws Exception {
		IFile file = project.getFile(path);
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** The test workspace, and the plug-in's preferences kept in memory (it runs without its bundle here). */
	static void workspace() throws Exception {
		java.lang.reflect.Method workspace = com.talmetra.ceui.wizards.TestWorkspace.class.getDeclaredMethod("get");
		workspace.setAccessible(true);
		workspace.invoke(null);
		java.lang.reflect.Field store = org.eclipse.ui.plugin.AbstractUIPlugin.class.getDeclaredField("preferenceStore");
		store.setAccessible(true);
		// The store is set only when there is none, so repeated calls across tests keep the first
		// one.
		if (store.get(com.talmetra.ceui.Activator.getDefault()) == null)
			store.set(com.talmetra.ceui.Activator.getDefault(), new org.eclipse.ui.preferences.ScopedPreferenceStore(org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE, com.talmetra.ceui.Activator.ID));
	}

	@Test
	void selectedRuleFileShowsItsPreviewOnTheLotStartRule() throws Exception {
		workspace();
		// A start rule in another project; the assertions below show the preview still takes the
		// selected file's rule.
		write(CEProjectNature.createProject(null, null, "lib"), "rules/shapes.cga", "@StartRule\nSquare -->\n  X.\n");
		IFile rules = write(CEProjectNature.createProject(null, null, "city"), "rules/houses.cga",
				"attr height = 10\n@StartRule\nBuilding -->\n  X.\n@StartRule\nLot -->\n  extrude(height)\n");
		Shell shell = new Shell(Display.getDefault());
		try {
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(rules));
			assertEquals(List.of(CGAInspector.class), inspector.getAdapters().stream().map(Object::getClass).toList());
			CGAInspector cga = (CGAInspector) inspector.getAdapters().get(0);
			// with two start rules and none picked before, the "$lot" rule is guessed
			assertEquals("Lot", cga.derivable.getStartRule());
			// The rule base is the file's workspace path, project first.
			assertEquals("/city/rules/houses.cga", cga.derivable.getRuleBase());
			// A preview has a style manager here, unlike the file without a start rule in the next
			// test.
			assertEquals(false, cga.styleManager == null);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void aRuleFileWithoutStartRuleShowsNoPreviewAndTakesTheFocus() throws Exception {
		workspace();
		IFile rules = write(CEProjectNature.createProject(null, null, "city"), "rules/plain.cga", "attr height = 10\nBuilding -->\n  X.\n");
		Shell shell = new Shell(Display.getDefault());
		try {
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(rules));
			CGAInspector cga = (CGAInspector) inspector.getAdapters().get(0);
			assertEquals(true, cga.styleManager == null);
			// setFocus must work with no preview built.
			cga.setFocus();
		} finally {
			shell.dispose();
			// the shape library made on the way is left for the other test to write
			rules.getProject().getWorkspace().getRoot().getProject("lib").getFile("rules/shapes.cga").delete(true, null);
		}
	}
}
