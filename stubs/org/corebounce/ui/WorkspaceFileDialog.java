// Stand-in for the host's UI framework, written from the plug-in's calls: choose a workspace file (or, with SWT.SAVE,
// enter a new one).
package org.corebounce.ui;

import java.util.Arrays;
import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/** Shows the workspace below root with the files of the given extensions ("cga", "*.obj" or "*.*"); initial is preselected. */
public class WorkspaceFileDialog {
	private final Shell shell;
	private final int style;
	private final String title;
	private final IContainer root;
	private final IResource initial;
	private final String[] extensions;
	private Object[] result;
	private IPath resultPath;

	public WorkspaceFileDialog(Shell shell, int style, String title, IContainer root, IResource initial, String... extensions) {
		this.shell = shell;
		this.style = style;
		this.title = title;
		this.root = root;
		this.initial = initial;
		this.extensions = extensions == null ? new String[0] : extensions;
	}

	private boolean accepts(IFile file) {
		if (extensions.length == 0)
			return true;
		String ext = file.getFileExtension() == null ? "" : file.getFileExtension().toLowerCase(Locale.ROOT);
		return Arrays.stream(extensions).map(e -> e.replaceFirst("^\\*?\\.", "").toLowerCase(Locale.ROOT))
				.anyMatch(e -> e.equals("*") || e.equals(ext));
	}

	public int open() {
		if ((style & SWT.SAVE) != 0) {
			SaveAsDialog dialog = new SaveAsDialog(shell);
			if (initial instanceof IFile)
				dialog.setOriginalFile((IFile) initial);
			dialog.setTitle(title);
			int rc = dialog.open();
			resultPath = rc == Window.OK ? dialog.getResult() : null;
			result = resultPath == null ? null : new Object[] { root.getWorkspace().getRoot().getFile(resultPath) };
			return rc;
		}
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, new WorkbenchLabelProvider(),
				new BaseWorkbenchContentProvider());
		dialog.setTitle(title);
		dialog.setInput(root);
		dialog.setAllowMultiple((style & SWT.MULTI) != 0);
		dialog.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				return !(element instanceof IFile) || accepts((IFile) element);
			}
		});
		dialog.setValidator(selection -> {
			boolean ok = selection.length > 0 && Arrays.stream(selection).allMatch(o -> o instanceof IFile);
			return new org.eclipse.core.runtime.Status(ok ? org.eclipse.core.runtime.IStatus.OK : org.eclipse.core.runtime.IStatus.ERROR,
					"org.corebounce.ui", "");
		});
		if (initial != null)
			dialog.setInitialSelection(initial);
		int rc = dialog.open();
		result = rc == Window.OK ? dialog.getResult() : null;
		resultPath = result != null && result.length > 0 ? ((IResource) result[0]).getFullPath() : null;
		return rc;
	}

	/** The chosen file's workspace path, null when cancelled. */
	public IPath getResult() {
		return resultPath;
	}

	public Object getSingleResult() {
		return result != null && result.length > 0 ? result[0] : null;
	}

	public Object[] getResults() {
		return result;
	}

	/** Opens the dialog; the chosen file's workspace path as text, null when cancelled. */
	public String openAndGetResult() {
		open();
		return resultPath == null ? null : resultPath.toString();
	}
}
