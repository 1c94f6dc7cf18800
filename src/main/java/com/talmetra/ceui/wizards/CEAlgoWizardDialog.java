/*
 * Hosts a CEAlgoWizard, adding an optional Undo button and remembered bounds. The Undo button is
 * enabled only while the current model's latest undoable operation carries the label passed in. A
 * history listener refreshes that state and is removed when the button is disposed. Every move or
 * resize of the shell writes its bounds into a dialog-settings section named after the attributes'
 * class. getInitialLocation and getInitialSize read that section back, clamped to the display's
 * client area.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public final class CEAlgoWizardDialog extends WizardDialog {

	/**
	 * Keys inside each bounds section; all four are stored and read as ints.
	 */
	private final static String X      = "x";//$NON-NLS-1$
	private final static String Y      = "y";//$NON-NLS-1$
	private final static String WIDTH  = "width";//$NON-NLS-1$
	private final static String HEIGHT = "height";//$NON-NLS-1$

	private Button undoButton;

	private String undoLabel;

	/**
	 * Wizards editing the same attribute class share one remembered position and size.
	 */
	private String boundsKey;


	/**
	 * Static, so the text is taken from I18N once, when the class is initialised.
	 */
	private static String UNDO_LABEL = I18N.UNDO.value();


	/**
	 * Creates a dialog for the given wizard; non-modal wizards get a resizable
	 * shell with title, close, minimize and maximize trim.
	 */
	public CEAlgoWizardDialog(final Shell parentShell, final CEAlgoWizard<?, ?> newWizard, final String undoLabel) {
		super(parentShell, newWizard);

		// the shape of the wizard depends on its needs
		boundsKey = newWizard.getAttributes().getClass().getName(); 
		// runModal is the same flag CEAlgoWizard returns from performFinish, so a non-modal dialog
		// also stays open after Finish.
		if (newWizard.runModal() == false) 
			setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);

		this.undoLabel = undoLabel;
	}


	/**
	 * Widens getButton from protected to public so code outside the dialog can reach its buttons.
	 */
	@Override
	public Button getButton(final int id) {
		return super.getButton(id);
	}


	@Override
	protected void createButtonsForButtonBar(final Composite parent) {

		// Without an undo label no Undo button is created.
		if (this.undoLabel != null) {

			// create undo button
			undoButton = createButton(parent, IDialogConstants.CLIENT_ID, UNDO_LABEL, true);
			// The initial state comes from the history as it is now; later changes arrive through
			// opListener.
			undoButton.setEnabled(getUndoOperation() != null);

			final DefaultSelectionListener undoListener = new DefaultSelectionListener() {
				@Override
				public void widgetSelected(final SelectionEvent event) {
					// Re-checked at click time, because the history may have changed since the
					// button was last enabled.
					final IUndoableOperation operation = getUndoOperation();

					// get undo operation, use same label 
					if (operation == null) {
						// operation already executed by someone else
						return;				
					}

					// remove from history and execute
					try	{
						// Undoes exactly this operation, with no progress monitor and no UI info.
						WorkbenchUtilities.getOperationHistory().undoOperation(operation, null, null);
					}
					catch (ExecutionException e) {
						// The failure is logged to the plug-in log and shown to the user; the
						// dialog stays open.
						Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
								Activator.getDefault().getBundle().getSymbolicName(), e.getLocalizedMessage(), e));
						MessageDialog.openError(getShell(), UNDO_LABEL, e.getLocalizedMessage());
					}
				}
			};

			final IOperationHistoryListener opListener = new IOperationHistoryListener() {
				public void historyNotification(OperationHistoryEvent event) {
					// Runs for every history event, not only undo ones, and just recomputes the
					// enabled state.
					undoButton.setEnabled(getUndoOperation() != null);
				}
			};

			// The listener lives on the shared history. Without the dispose hook below, later
			// history events would call setEnabled on a disposed button.
			WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(opListener);
			undoButton.addSelectionListener(undoListener);
			undoButton.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					WorkbenchUtilities.getOperationHistory().removeOperationHistoryListener(opListener);
					undoButton.removeSelectionListener(undoListener);										
				}
			});
		}

		// Fire default
		super.createButtonsForButtonBar(parent);
	}


	/* package-private */ IUndoableOperation getUndoOperation() {

		// No open model means no operation, which disables the button.
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();

		if (model == null) {
			return null;
		}

		// test if last one is correct
		final IUndoableOperation lastop = WorkbenchUtilities.getOperationHistory().getUndoOperation(model);
		// Only a matching label counts. With undoLabel "Generate", a latest operation labelled
		// "Delete" hides an older "Generate" and the button stays disabled.
		if (lastop == null) {
			// no last undo operation at all
			return null;
		}
		else if (lastop.getLabel().equals(undoLabel) == false) {
			// last undo operation not interesting for us, pass
			return null;
		}

		return lastop;		
	}


	@Override
	protected Point getInitialLocation(final Point initialSize) {
		// Starts from the WizardDialog default. Each stored coordinate replaces it separately, so
		// a missing or unparseable x, which getInt reports as NumberFormatException, keeps the
		// default x while y may still be restored.
		Point value = super.getInitialLocation(initialSize);

		// restore dialog position
		IDialogSettings settings = getDialogSettings();
		// Missing settings or a missing section keep the default location.
		settings = settings == null ? null : settings.getSection(boundsKey);

		if (settings != null) {

			try {
				value.x = settings.getInt(X);
			}
			catch (final NumberFormatException e) { /* better than nothing */ }

			try {
				value.y = settings.getInt(Y);
			}
			catch (final NumberFormatException e) { /* better than nothing */ }
		}

		// make sure that the dialog is within the visible space
		Rectangle clientSize = getShell().getDisplay().getClientArea();

		// Only the upper bound is clamped, keeping at least 16 pixels of the left and top edge
		// inside the client area. A saved x of 3000 on a 1920-wide area becomes 1904. Negative
		// values pass through unchanged.
		value.x = Math.min(value.x, clientSize.width - 16);
		value.y = Math.min(value.y, clientSize.height - 16);

		return  value;			
	}


	@Override
	protected Point getInitialSize() {
		Point value = super.getInitialSize();

		int width  = value.x;
		int height = value.y;

		// restore dialog size
		IDialogSettings settings = getDialogSettings();
		settings = settings == null ? null : settings.getSection(boundsKey);

		if (settings != null) {

			try {
				width = settings.getInt(WIDTH);
			}
			catch (final NumberFormatException e) { /* better than nothing */ }

			try {
				height = settings.getInt(HEIGHT);
			}
			catch (final NumberFormatException e) { /* better than nothing */ }
		}

		// make sure that the dialog is within the visible space
		Rectangle clientSize = getShell().getDisplay().getClientArea();

		// Size is capped at the client area but given no minimum, so stored sizes smaller than the
		// default are used as they are.
		width  = Math.min(width, clientSize.width);
		height = Math.min(height, clientSize.height);

		return new Point(width, height);
	}


	@Override
	protected Control createContents(final Composite parent) {

		final Control result = super.createContents(parent);

		// save dialog position
		final ControlListener listener = new ControlListener() {

			@Override
			public void controlMoved(final ControlEvent e) {
				// Moves and resizes both save the full shell bounds, so the section always holds
				// the latest position and size together.
				saveBounds(((Control) e.widget).getBounds());
			}

			@Override
			public void controlResized(final ControlEvent e) {
				saveBounds(((Control) e.widget).getBounds());
			}			
		};

		// attach & dispose
		getShell().addControlListener(listener);

		getShell().addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent disposeEvent) {
				getShell().removeControlListener(listener);				
			}
		});

		return result;
	}


	/**
	 * A null result from this hook disables both restoring and saving bounds.
	 */
	protected IDialogSettings getDialogSettings() {
		return Activator.getDefault().getDialogSettings();
	}


	/* package-private */ void saveBounds(final Rectangle bounds) {

		// Writes into the section named by boundsKey, creating it on first save. A shell at (200,
		// 150) sized 640x480 stores x=200, y=150, width=640, height=480.
		IDialogSettings settings = getDialogSettings();
		if (settings == null) {
			return;
		}

		IDialogSettings section = settings.getSection(boundsKey);
		if (section == null) {
			section = new DialogSettings(boundsKey);
			settings.addSection(section);
		}

		section.put(X, bounds.x);
		section.put(Y, bounds.y);

		section.put(WIDTH, bounds.width);
		section.put(HEIGHT, bounds.height);
	}
}
