/*
 * Loads the file of a file editor input into a source viewer as UTF-8 text and marks it modified
 * on any document change. It writes the text back through save on focus loss. Focus gain installs
 * text actions as the global handlers of the site's action bars and focus loss removes them, so
 * the six workbench commands act on this viewer only while its text widget has focus. Without a
 * file input the text is empty and save does nothing.
 */
package com.talmetra.ceui.editors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.corebounce.rcp.Log;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Embedded text viewer of a layer's function file. Edits are written back to the file when the
 * viewer loses focus. While active, the viewer owns the site's undo / redo / cut / copy / paste /
 * select-all handlers.
 */
public class FunctionViewer extends SourceViewer implements FocusListener {

	private static final Log log = Log.get(FunctionViewer.class);
	/**
	 * ACTIONS and OPERATIONS are parallel arrays: entry i of ACTIONS is bound to text operation i
	 * of OPERATIONS, so both must keep the same order and length.
	 */
	private static final ActionFactory[] ACTIONS = { ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.CUT,
			ActionFactory.COPY, ActionFactory.PASTE, ActionFactory.SELECT_ALL };
	private static final int[] OPERATIONS = { ITextOperationTarget.UNDO, ITextOperationTarget.REDO, ITextOperationTarget.CUT,
			ITextOperationTarget.COPY, ITextOperationTarget.PASTE, ITextOperationTarget.SELECT_ALL };

	private final IWorkbenchSite site;
	private final IFile file;
	/**
	 * Set by the document listener and cleared only after a successful write, so a failed write is
	 * tried again on the next focus loss.
	 */
	private boolean modified;

	public FunctionViewer(Composite parent, IWorkbenchSite site, IEditorInput input) {
		super(parent, null, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.site = site;
		this.file = input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null;
		configure(new SourceViewerConfiguration());
		Document document = new Document(read(file));
		setDocument(document);
		// Added after the document is filled with the file text, so the loaded text does not count
		// as a change.
		document.addDocumentListener(new IDocumentListener() {
			@Override public void documentAboutToBeChanged(DocumentEvent event) {}
			@Override public void documentChanged(DocumentEvent event) { modified = true; }
		});
		getTextWidget().addFocusListener(this);
	}

	private static String read(IFile file) {
		// A missing file or a failed read gives empty text; the failure is only logged.
		if (file == null || !file.exists())
			return "";
		try (InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (CoreException | IOException e) {
			log.warning(e);
			return "";
		}
	}

	/** Writes the text to the function file if it was changed. */
	public void save() {
		if (!modified || file == null)
			return;
		try {
			// The whole document is written as UTF-8, matching how read decodes it.
			ByteArrayInputStream in = new ByteArrayInputStream(getDocument().get().getBytes(StandardCharsets.UTF_8));
			// A file that does not exist is created instead of updated.
			if (file.exists())
				file.setContents(in, true, true, null);
			else
				file.create(in, true, null);
			modified = false;
		} catch (CoreException e) {
			log.warning(e);
		}
	}

	public void setFocus() {
		getTextWidget().setFocus();
	}

	/** Installs (true) or removes (false) the viewer's text actions as the site's global handlers. */
	public void setActionsActivated(boolean activated) {
		// Only view and editor sites have action bars here; any other site leaves the handlers
		// untouched.
		IActionBars bars = site instanceof IViewSite ? ((IViewSite) site).getActionBars()
				: site instanceof IEditorSite ? ((IEditorSite) site).getActionBars() : null;
		if (bars == null)
			return;
		for (int i = 0; i < ACTIONS.length; i++)
			bars.setGlobalActionHandler(ACTIONS[i].getId(), activated ? textAction(OPERATIONS[i]) : null);
		bars.updateActionBars();
	}

	private IAction textAction(final int operation) {
		return new Action() {
			@Override
			public void run() {
				// Does nothing when the viewer cannot do the operation at that moment, for example
				// undo with no history.
				if (canDoOperation(operation))
					doOperation(operation);
			}
		};
	}

	@Override
	public void focusGained(FocusEvent e) {
		setActionsActivated(true);
	}

	@Override
	public void focusLost(FocusEvent e) {
		setActionsActivated(false);
		// Every focus loss saves, so edits are written without a separate save command.
		save();
	}
}
