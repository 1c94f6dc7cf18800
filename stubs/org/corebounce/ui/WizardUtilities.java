// Stand-in for the host framework's wizard helpers, written from the plug-in's calls: hands on to the workbench's import wizard.
package org.corebounce.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.ImportExportWizard;

@SuppressWarnings("restriction")
public final class WizardUtilities {
	private WizardUtilities() {}

	/**
	 * The first import wizard that imports the selection's resource (the workbench's import wizard, listing all, when none does) on the
	 * selection, in a dialog made (showing the wizard's first page) but not yet opened.
	 */
	public static WizardDialog newImportDialog(Shell shell, IStructuredSelection selection) {
		final org.eclipse.core.resources.IResource resource = SelectionUtilities.firstElement(selection, org.eclipse.core.resources.IResource.class);
		final java.util.List<org.eclipse.ui.wizards.IWizardDescriptor> wizards = resource == null ? java.util.List.of() : findImportWizards(resource);
		org.eclipse.jface.wizard.IWizard wizard = null;
		try {
			if (!wizards.isEmpty()) {
				final org.eclipse.ui.IWorkbenchWizard found = wizards.get(0).createWizard();
				found.init(PlatformUI.getWorkbench(), selection);
				wizard = found;
			}
		} catch (org.eclipse.core.runtime.CoreException e) {
			// the workbench's import wizard then
		}
		if (wizard == null) {
			final ImportExportWizard all = new ImportExportWizard(ImportExportWizard.IMPORT);
			all.init(PlatformUI.getWorkbench(), selection);
			all.setDialogSettings(new org.eclipse.jface.dialogs.DialogSettings("ImportExportAction"));
			all.setForcePreviousAndNextButtons(true);
			wizard = all;
		}
		final WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		return dialog;
	}

	/** The registered import wizards that import the resource (by its location). */
	public static java.util.List<org.eclipse.ui.wizards.IWizardDescriptor> findImportWizards(org.eclipse.core.resources.IResource resource) {
		final java.util.List<org.eclipse.ui.wizards.IWizardDescriptor> result = new java.util.ArrayList<>();
		if (resource.getLocation() == null || !PlatformUI.isWorkbenchRunning())
			return result;
		final java.util.Deque<org.eclipse.ui.wizards.IWizardCategory> categories = new java.util.ArrayDeque<>();
		categories.add(PlatformUI.getWorkbench().getImportWizardRegistry().getRootCategory());
		while (!categories.isEmpty()) {
			final org.eclipse.ui.wizards.IWizardCategory category = categories.poll();
			java.util.Collections.addAll(categories, category.getCategories());
			for (org.eclipse.ui.wizards.IWizardDescriptor descriptor : category.getWizards()) {
				try {
					final Object wizard = descriptor.createWizard();
					if (wizard instanceof org.corebounce.script.IScriptableImportWizard
							&& ((org.corebounce.script.IScriptableImportWizard) wizard).canHandle(resource.getLocation().toOSString()))
						result.add(descriptor);
				} catch (org.eclipse.core.runtime.CoreException e) {
					// a wizard that cannot be made imports nothing
				}
			}
		}
		return result;
	}

	/** Runs the verifiers on the file's path; the first to refuse it sets the page's error (prefix + reason). */
	public static boolean validatorCheck(org.eclipse.jface.wizard.WizardPage page, String prefix, java.io.File file, org.eclipse.swt.events.VerifyListener[] verifiers) {
		final org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
		event.text = file == null ? "" : file.getPath();
		event.widget = page.getControl() != null ? page.getControl() : page.getWizard().getContainer().getShell(); // a page checks while making its control too
		for (org.eclipse.swt.events.VerifyListener verifier : verifiers) {
			final org.eclipse.swt.events.VerifyEvent e = new org.eclipse.swt.events.VerifyEvent(event);
			e.doit = true;
			verifier.verifyText(e);
			if (!e.doit) {
				page.setErrorMessage(prefix + "'" + event.text + "' is not a valid input.");
				return false;
			}
		}
		page.setErrorMessage(null);
		return true;
	}

	public static void updateStatus(org.eclipse.jface.wizard.WizardPage page, boolean valid) {
		page.setPageComplete(valid);
	}

	/** Commits the value being typed in a wizard page's field (its focused control gets default selection and focus out). */
	public static void commitFields(org.eclipse.jface.wizard.IWizard wizard) {
		final org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
		final org.eclipse.swt.widgets.Control focus = display == null ? null : display.getFocusControl();
		if (focus == null)
			return;
		for (org.eclipse.jface.wizard.IWizardPage page : wizard.getPages()) {
			final org.eclipse.swt.widgets.Control control = page.getControl();
			if (control != null && !control.isDisposed() && SWTUtilities.isParentOf(control, focus)) {
				focus.notifyListeners(org.eclipse.swt.SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
				focus.notifyListeners(org.eclipse.swt.SWT.FocusOut, new org.eclipse.swt.widgets.Event());
				return;
			}
		}
	}

	/**
	 * Runs a wizard for a script on the selection (an element, or the elements of an array): interactive opens its dialog
	 * for the user to finish; otherwise its pages are made and it finishes at once. Runs on the display thread; a failure
	 * of the wizard is thrown on to the caller. A wizard that cannot finish, or refuses to, throws an
	 * IllegalStateException with the error of its current page (else of the first page that shows one).
	 */
	public static void runScriptable(org.corebounce.script.IScriptableWizard scriptable, boolean interactive, Object selection) {
		final org.eclipse.jface.wizard.Wizard wizard = (org.eclipse.jface.wizard.Wizard) scriptable;
		final org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getDefault();
		final Runnable run = () -> {
			if (wizard instanceof org.eclipse.ui.IWorkbenchWizard)
				((org.eclipse.ui.IWorkbenchWizard) wizard).init(PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench() : null,
						selection instanceof Object[] ? new org.eclipse.jface.viewers.StructuredSelection((Object[]) selection)
								: new org.eclipse.jface.viewers.StructuredSelection(selection));
			final Shell shell = display.getActiveShell() != null ? display.getActiveShell() : new Shell(display);
			final WizardDialog dialog = new WizardDialog(shell, wizard);
			if (interactive) {
				dialog.open();
			} else {
				dialog.create();
				try {
					if (!wizard.canFinish() || !wizard.performFinish()) {
						String error = dialog.getCurrentPage() == null ? null : dialog.getCurrentPage().getErrorMessage();
						for (org.eclipse.jface.wizard.IWizardPage page : wizard.getPages())
							if (error == null)
								error = page.getErrorMessage();
						throw new IllegalStateException(error != null ? error : wizard.getWindowTitle() + " cannot finish.");
					}
				} finally {
					dialog.close();
				}
			}
		};
		final RuntimeException[] failure = new RuntimeException[1];
		display.syncExec(() -> {
			try {
				run.run();
			} catch (RuntimeException e) {
				failure[0] = e; // the display would only log it
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** Layout data for a control taking a whole row of a wizard page's three-column grid. */
	public static org.eclipse.swt.layout.GridData rowLayoutData() {
		return new org.eclipse.swt.layout.GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.TOP, true, false, 3, 1);
	}
}
