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

class AssetInspectorTest {

	private static IFile write(IProject project, String path, String text) throws Exception {
		IFile file = project.getFile(path);
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	@Test
	void selectedModelAndMaterialFilesShowTheirAssetPreviews() throws Exception {
		java.lang.reflect.Method workspace = com.talmetra.ceui.wizards.TestWorkspace.class.getDeclaredMethod("get");
		workspace.setAccessible(true);
		workspace.invoke(null);
		// the plug-in runs without its bundle here: its preferences are kept in memory
		java.lang.reflect.Field store = org.eclipse.ui.plugin.AbstractUIPlugin.class.getDeclaredField("preferenceStore");
		store.setAccessible(true);
		if (store.get(com.talmetra.ceui.Activator.getDefault()) == null)
			store.set(com.talmetra.ceui.Activator.getDefault(), new org.eclipse.ui.preferences.ScopedPreferenceStore(org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE, com.talmetra.ceui.Activator.ID));
		IProject project = CEProjectNature.createProject(null, null, "models");
		IFile box = write(project, "assets/box.obj", "mtllib box.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nusemtl red\nf 1 2 3\n");
		IFile red = write(project, "assets/box.mtl", "newmtl red\nKd 1 0 0\n");
		Shell shell = new Shell(Display.getDefault());
		try {
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(box));
			assertEquals(List.of(AssetInspector.class), inspector.getAdapters().stream().map(Object::getClass).toList());
			AssetInspector asset = (AssetInspector) inspector.getAdapters().get(0);
			// its preview is the navigator preview scripts get
			assertEquals(asset.styleManager.canvas, com.talmetra.ceui.ScriptInterfaceSecondaryViewport.getNavigatorPreview());
			inspector.selectionChanged("test", new StructuredSelection(red));
			assertEquals(List.of(MatAssetInspector.class), inspector.getAdapters().stream().map(Object::getClass).toList());
			MatAssetInspector material = (MatAssetInspector) inspector.getAdapters().get(0);
			assertEquals(material.styleManager.canvas, com.talmetra.ceui.ScriptInterfaceSecondaryViewport.getNavigatorPreview());
		} finally {
			shell.dispose();
		}
	}
}
