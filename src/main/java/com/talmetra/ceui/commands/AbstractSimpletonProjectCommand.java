/*
 * Opens the workbench project-import wizard and drives it into archive import or directory import.
 * execute builds a WizardProjectsImportPage, wraps it in ImportZippedWizard and opens the dialog
 * without blocking. It then posts a runnable to the UI thread, which uses reflection on the page's
 * private fields and methods to check one radio button, clear the other, call the radio handler
 * and press the browse button. The two nested subclasses fix isArchive and the command label. The
 * reflective steps depend on the page's private member names; any failure is only printed, and the
 * dialog stays open in whatever state it reached.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.eclipse.ui.internal.wizards.datatransfer.WizardProjectsImportPage;

public abstract class AbstractSimpletonProjectCommand extends CEAbstractCommand {
	

	/**
	 * This decides the mode: true chooses archive import, and false chooses directory import.
	 */
	public abstract boolean isArchive();
	
	
	@Override
	protected boolean executeWithNullModel() {
		return true;
	}
	
	@Override
	protected void execute(final Event triggerEvent, final CEModel model) {
		try {
			
			// The page name is the subclass's localized toString label.
			final WizardProjectsImportPage wpip = new WizardProjectsImportPage(this.toString());
			final ImportZippedWizard wizard = new ImportZippedWizard(wpip);
			wizard.init(PlatformUI.getWorkbench(), LeadStructuredSelection.EMPTY_SELECTION);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			// Without blocking, open returns at once, so the runnable below can adjust the page
			// after it has appeared. With blocking, open would return only after the dialog had
			// closed.
			dialog.setBlockOnOpen(false);
			dialog.open();
			
			// select the source type and open the browse dialog of the import page via reflection
			Display.getDefault().asyncExec(new Runnable() {
				
				public void run() {
					
					try {
						
						// For archive mode this builds the names projectFromArchiveRadio,
						// projectFromDirectoryRadio, archiveRadioSelected and
						// handleLocationArchiveButtonPressed. For directory mode the two words
						// swap.
						final String currentCheckedTypeStringDependentOnSubclass = isArchive() ? "Archive" : "Directory";
						final String currentUnCheckedTypeStringDependentOnSubclass = isArchive() ? "Directory" : "Archive";
						
						Field currentCheckedRadioButtonDependentOnSubclass = WizardProjectsImportPage.class.getDeclaredField("projectFrom"+currentCheckedTypeStringDependentOnSubclass+"Radio");
						currentCheckedRadioButtonDependentOnSubclass.setAccessible(true);
						Button tempButton = (Button)currentCheckedRadioButtonDependentOnSubclass.get(wpip);
						tempButton.setSelection(true);
						
						Field currentUnCheckedRadioButtonDependentOnSubclass = WizardProjectsImportPage.class.getDeclaredField("projectFrom"+currentUnCheckedTypeStringDependentOnSubclass+"Radio");
						currentUnCheckedRadioButtonDependentOnSubclass.setAccessible(true);
						tempButton = (Button)currentUnCheckedRadioButtonDependentOnSubclass.get(wpip);
						tempButton.setSelection(false);
						
						// Button.setSelection sends no selection event, so the page's own handler
						// is called directly to update its state to match the buttons.
						Method radioSelectionChangedMethodDependentOnSubclass = wpip.getClass().getDeclaredMethod(currentCheckedTypeStringDependentOnSubclass.toLowerCase()+"RadioSelected");
						radioSelectionChangedMethodDependentOnSubclass.setAccessible(true);
						radioSelectionChangedMethodDependentOnSubclass.invoke(wpip);
						
						// This opens the file or folder browser straight away, so the user can
						// choose the source.
						Method browseButtonPressedMethodDependentOnSubclass = wpip.getClass().getDeclaredMethod("handleLocation"+currentCheckedTypeStringDependentOnSubclass+"ButtonPressed");
						browseButtonPressedMethodDependentOnSubclass.setAccessible(true);
						browseButtonPressedMethodDependentOnSubclass.invoke(wpip);
						
					}
					catch (Throwable e) {
						// Reflection failures are printed only; the wizard stays usable by hand.
						e.printStackTrace();
					}
					
				}
				
			});
			
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * An inner class holding the one import page. Finish and cancel are both passed on to that
	 * page.
	 */
	public class ImportZippedWizard extends Wizard implements IImportWizard { 
		
		private WizardProjectsImportPage mainPage;
		
		public ImportZippedWizard(WizardProjectsImportPage mainPage) {
			this.mainPage = mainPage;
			// Gets or creates the ZipFileExportWizard settings section and puts true under the
			// STORE_COPY_PROJECT_ID key before the page reads its settings.
			IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
			IDialogSettings section = workbenchSettings.getSection("ZipFileExportWizard");
			if (section == null)
				section = workbenchSettings.addNewSection("ZipFileExportWizard");
			section.put("WizardProjectsImportPage.STORE_COPY_PROJECT_ID", true);
			setDialogSettings(section);
		}
		
		@Override
		public void addPages() {
			super.addPages();
			addPage(mainPage);
		}
		
		@Override
		public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
			List<IResource> selectedResources = IDE.computeSelectedResources(currentSelection);
			if (!selectedResources.isEmpty())
				currentSelection = new StructuredSelection(selectedResources);
		
			// Sets the import title, banner image and progress support for project creation.
			setWindowTitle(DataTransferMessages.DataTransfer_importTitle);
			setDefaultPageImageDescriptor(IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/importzip_wiz.png"));//$NON-NLS-1$
			setNeedsProgressMonitor(true);
		}
		
		@Override
		public boolean performCancel() {
			// Cancel always closes the dialog after the page has cleaned up.
			mainPage.performCancel();
			return true;
		}
		
		@Override
		public boolean performFinish() {
			// The page's createProjects result decides whether the dialog closes.
			return mainPage.createProjects();
		}
		
	}
	
	
	/**
	 * Archive variant, with its own import-archive label.
	 */
	public static class ArchiveSimpletonProjectCommand extends AbstractSimpletonProjectCommand {

		@Override
		public boolean isArchive() {
			return true;
		}
		
		@Override
		public String toString() {
			return I18N.IMPORT_ZIPPED_PROJECT_INTO_WORKSPACE.value();
		}
		
	}
	
	
	/**
	 * Directory variant, with its own import-folder label.
	 */
	public static class DirectorySimpletonProjectCommand extends AbstractSimpletonProjectCommand {

		@Override
		public boolean isArchive() {
			return false;
		}
		
		@Override
		public String toString() {
			return I18N.IMPORT_LINK_PROJECT_FOLDER_INTO_WORKSPACE.value();
		}
		
	}

}
