// Stand-in for the host framework's base of editors that read and write a workspace file, written from the plug-in's calls.
package org.corebounce.editors;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * An editor of one workspace file. setFileInput reads the file through deserializeModel; doSave and
 * doSaveAs write it through setContents / create (by default the stream of serializeModel). A load
 * failure is kept in {@link #error} and shown in place of the editor's controls. Outside changes of the
 * file go to handleFileChange, a move of the file becomes a new input with the same content.
 */
public abstract class AbstractFileEditorRW extends EditorPart implements IResourceChangeListener {

	/** The failure of the last load, or null. */
	protected Throwable error;

	private boolean dirty;
	private boolean saving;
	private boolean loading;
	private boolean moving;
	private long contentStamp = IFile.NULL_STAMP;

	protected abstract InputStream serializeModel() throws IOException;

	public abstract void deserializeModel(IFile file, IProgressMonitor monitor) throws IOException;

	public abstract String[] getFileExtensions();

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		setFileInput(input);
	}

	/** Takes the input and reads its file. */
	protected void setFileInput(IEditorInput input) {
		setInputWithNotify(input);
		error = null;
		IFile file = EditorUtilities.getIFile(input);
		try {
			if (file == null)
				throw new IOException("Not a workspace file: " + input.getName());
			deserializeModel(file, new NullProgressMonitor());
			updateContentState(file);
		} catch (Throwable e) {
			error = e;
		}
		setPartName(input.getName());
		setDirty(false);
	}

	/** True when the input shows the content this editor already holds: the same file, or the file it was moved to. */
	protected boolean sameContent(IEditorInput input) {
		return getEditorInput() != null && (moving || input.equals(getEditorInput()));
	}

	public boolean hasError() {
		return error != null;
	}

	public boolean isSaving() {
		return saving;
	}

	public boolean isLoading() {
		return loading;
	}

	protected void setIsLoading(boolean loading) {
		this.loading = loading;
	}

	/** Records the file's state as written or read by this editor, so only outside changes reach handleFileChange. */
	protected void updateContentState(IFile file) {
		contentStamp = file.getModificationStamp();
	}

	/** Called when the file was changed outside this editor. */
	protected void handleFileChange(IFile newFile) {
	}

	protected void create(IFile file, IProgressMonitor monitor) throws CoreException, IOException {
		file.create(serializeModel(), true, monitor);
		updateContentState(file);
	}

	protected void setContents(IFile file, IProgressMonitor monitor) throws CoreException, IOException {
		file.setContents(serializeModel(), true, true, monitor);
		updateContentState(file);
	}

	private void write(IFile file, IProgressMonitor monitor) throws CoreException, IOException {
		if (file.exists())
			setContents(file, monitor);
		else
			create(file, monitor);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		saving = true;
		try {
			write(EditorUtilities.getIFile(getEditorInput()), monitor);
			setDirty(false);
		} catch (CoreException | IOException e) {
			MessageDialog.openError(getSite().getShell(), getPartName(), String.valueOf(e.getMessage()));
		} finally {
			saving = false;
		}
	}

	/** Writes the content into the file and makes it the editor's input. */
	public void doSaveAs(IFile file) {
		saving = true;
		try {
			write(file, new NullProgressMonitor());
			setFileInput(new FileEditorInput(file));
			setInputWithNotify(new FileEditorInput(file));
			setPartName(file.getName());
			setDirty(false);
		} catch (CoreException | IOException e) {
			MessageDialog.openError(getSite().getShell(), getPartName(), String.valueOf(e.getMessage()));
		} finally {
			saving = false;
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	/** Shows the load failure; subclasses add their controls when there is none. */
	@Override
	public void createPartControl(Composite parent) {
		if (hasError()) {
			Label label = new Label(parent, SWT.WRAP);
			label.setText(String.valueOf(error.getCause() != null ? error.getCause().getMessage() : error.getMessage()));
		}
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IFile file = EditorUtilities.getIFile(getEditorInput());
		IResourceDelta delta = file == null || event.getDelta() == null ? null : event.getDelta().findMember(file.getFullPath());
		if (delta == null)
			return;
		Display.getDefault().asyncExec(() -> {
			if (delta.getKind() == IResourceDelta.REMOVED && (delta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
				moving = true;
				try {
					setFileInput(new FileEditorInput(ResourcesPlugin.getWorkspace().getRoot().getFile(delta.getMovedToPath())));
					setInputWithNotify(new FileEditorInput(ResourcesPlugin.getWorkspace().getRoot().getFile(delta.getMovedToPath())));
					setPartName(delta.getMovedToPath().lastSegment());
				} finally {
					moving = false;
				}
			} else if (delta.getKind() == IResourceDelta.REMOVED) {
				getSite().getPage().closeEditor(this, false);
			} else if ((delta.getFlags() & IResourceDelta.CONTENT) != 0 && file.getModificationStamp() != contentStamp && !saving) {
				handleFileChange(file);
			}
		});
	}

	/** Closes this editor without saving, on the display thread (waiting for it with SYNC). */
	public void closeEditor(org.corebounce.threads.Exec mode) {
		Runnable close = () -> getSite().getPage().closeEditor(this, false);
		if (mode == org.corebounce.threads.Exec.SYNC)
			Display.getDefault().syncExec(close);
		else
			Display.getDefault().asyncExec(close);
	}

	@Override
	public void dispose() {
		if (getSite() != null)
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}
}
