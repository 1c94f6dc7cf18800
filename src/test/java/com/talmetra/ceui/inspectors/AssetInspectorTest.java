/*
 * Checks that selecting a workspace OBJ model and then its MTL material file in an inspector gives
 * one matching adapter each time. It also checks that both adapters draw into the same canvas that
 * the script interface returns as the navigator preview. The test prepares the shared workspace
 * first and writes both files into a fresh project through the helpers of CGAInspectorTest. It
 * disposes its shell in all cases so widgets do not reach later tests.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.lang.cga.CEProjectNature;

import java.util.List;

import org.corebounce.inspectors.Inspector;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class AssetInspectorTest {

	@Test
	void selectedModelAndMaterialFilesShowTheirAssetPreviews() throws Exception {
		// Runs first so the project below is created in the prepared test workspace.
		CGAInspectorTest.workspace();
		IProject project = CEProjectNature.createProject(null, null, "models");
		IFile box = CGAInspectorTest.write(project, "assets/box.obj", "mtllib box.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nusemtl red\nf 1 2 3\n");
		IFile red = CGAInspectorTest.write(project, "assets/box.mtl", "newmtl red\nKd 1 0 0\n");
		Shell shell = new Shell(Display.getDefault());
		try {
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(box));
			// Comparing the list of exact classes fails if a second adapter appears for the file,
			// not only if the wrong one does.
			assertEquals(List.of(AssetInspector.class), inspector.getAdapters().stream().map(Object::getClass).toList());
			AssetInspector asset = (AssetInspector) inspector.getAdapters().get(0);
			// its preview is the navigator preview scripts get
			assertEquals(asset.styleManager.canvas, com.talmetra.ceui.ScriptInterfaceSecondaryViewport.getNavigatorPreview());
			// The same inspector is reused, so this selection must replace the model's adapter
			// rather than add to it.
			inspector.selectionChanged("test", new StructuredSelection(red));
			assertEquals(List.of(MatAssetInspector.class), inspector.getAdapters().stream().map(Object::getClass).toList());
			MatAssetInspector material = (MatAssetInspector) inspector.getAdapters().get(0);
			assertEquals(material.styleManager.canvas, com.talmetra.ceui.ScriptInterfaceSecondaryViewport.getNavigatorPreview());
		} finally {
			shell.dispose();
		}
	}
}
