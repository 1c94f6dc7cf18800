/*
 * Checks that the navigator preview survives a selection that moves from a file it can preview, an
 * OBJ model, to a text file it cannot, and can still compute its size afterwards. The workbench
 * site and the selection provider are JDK dynamic proxies that return null for every method except
 * getSelectionProvider, so the preview is built outside a running workbench.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.ceui.views.NavigatorPreview;
import com.talmetra.lang.cga.CEProjectNature;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.Test;

class NavigatorPreviewTest {

	@Test
	void fileWithoutPreviewAfterOneWithPreviewLeavesThePreviewLaidOut() throws Exception {
		CGAInspectorTest.workspace();
		IProject project = CEProjectNature.createProject(null, null, "preview");
		IFile box = CGAInspectorTest.write(project, "assets/box.obj", "v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n");
		IFile notes = CGAInspectorTest.write(project, "data/notes.txt", "no preview\n");
		// Every method returns null; the events below use it only as their source.
		ISelectionProvider provider = (ISelectionProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISelectionProvider.class }, (p, m, a) -> null);
		IWorkbenchPartSite site = (IWorkbenchPartSite) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchPartSite.class }, (p, m, a) -> m.getName().equals("getSelectionProvider") ? provider : null);
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			NavigatorPreview preview = new NavigatorPreview(shell, SWT.NONE, site);
			// The shell is sized and laid out first, so the preview has bounds before the first
			// selection arrives.
			shell.setSize(300, 300);
			shell.layout();
			// No assertions follow: the test passes when these selections and the size request
			// raise no exception.
			preview.selectionChanged(new SelectionChangedEvent(provider, new StructuredSelection(box)));
			preview.selectionChanged(new SelectionChangedEvent(provider, new StructuredSelection(notes)));
			// what the navigator's container asks of the preview when the sash is laid out again (closing the preview)
			preview.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		} finally {
			shell.dispose();
		}
	}
}
