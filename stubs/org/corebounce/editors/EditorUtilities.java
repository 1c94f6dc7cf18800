// Stand-in for the host framework's editor helper, written from the plug-in's calls: hands on to the Eclipse workbench.
package org.corebounce.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public final class EditorUtilities {
	private EditorUtilities() {}

	public static IFile getIFile(IEditorInput input) {
		if (input instanceof IFileEditorInput) return ((IFileEditorInput) input).getFile();
		return input == null ? null : input.getAdapter(IFile.class);
	}

	public static IFile getIFile(IEditorPart editor) {
		return editor == null ? null : getIFile(editor.getEditorInput());
	}

	public static IResource getResource(IEditorInput input) {
		IFile file = getIFile(input);
		return file != null ? file : input == null ? null : input.getAdapter(IResource.class);
	}

	public static IResource getResource(IEditorPart editor) {
		return editor == null ? null : getResource(editor.getEditorInput());
	}

	/** The workspace path of the editor's file, or null. */
	public static IPath getPath(IEditorPart editor) {
		IResource resource = getResource(editor);
		return resource == null ? null : resource.getFullPath();
	}

	public static IEditorPart openEditor(IWorkbenchPage page, IFile file, boolean activate) throws PartInitException {
		return IDE.openEditor(page, file, activate);
	}

	public static boolean closeEditor(IEditorPart editor, boolean save) {
		return editor.getSite().getPage().closeEditor(editor, save);
	}
}
