package com.talmetra.ceui.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.ExportResult;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.ceexport.IExportFormatsPage;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.wizards.exportconfig.IExportConfigElement;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.corebounce.rcp.Log;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WizardUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * Base for all export wizards.
 */
public abstract class AbstractExportWizard extends Wizard implements IWorkbenchWizard, ISelectionKey {
	private static final Log log = Activator.getDefault().log;


	private ExportFormatsPage formatsPage = null;

	private ExportSettingsPage settingsPage = null;

	protected ExportSelection selection = null;

	private AbstractExportContext context = null;

	private IExportConfigElement exportFormatConfiguration = null;


	/**
	 * Default wizard constructor.
	 */
	public AbstractExportWizard() {
	}


	/**
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public final void init(final IWorkbench workbench, final IStructuredSelection source) {
		// Elements of the incoming selection are resolved first. Only if that leaves no selection
		// are the current model's selected objects used instead.
		try {
			final Set<Object> inputSelection = SelectionUtilities.elements(source);
			if (inputSelection != null && !inputSelection.isEmpty()) {
				runSelectionFilter(inputSelection);
			}

			// no selection
			if (!hasSelection()) {

				final CEModel model = CEModelProvider.getDefault().getCurrentModel();

				if (model != null) {
					runSelectionFilter(model.getSelectionProvider().getSelectedObjectsSet());
				}
			}
		}
		catch (Throwable e) {
			log.severe("Export: could not resolve selection!", e);
			// Any failure leaves the selection null, so hasSelection is false and addExportPages
			// shows an error page.
			this.selection = null;
		}
	}


	/**
	 * Runs resolveSelection forked and not cancelable, and stores the result in the selection
	 * field. Errors from the run propagate to the caller.
	 */
	protected void runSelectionFilter(final Set<Object> inputSelection) throws InvocationTargetException, InterruptedException {
		// The workbench's export dialog initialises the wizard while it is open: it takes the focus back from the
		// progress dialog, or the fields of its pages would never commit what is typed (on focus out).
		final Shell host = Display.getCurrent().getActiveShell();
		new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor) {
				monitor.beginTask(I18N.RESOLVING_SELECTION_FOR_EXPORT.value(), IProgressMonitor.UNKNOWN);
				selection = resolveSelection(inputSelection, monitor);

				monitor.done();
			}
		});
		if (host != null && !host.isDisposed()) {
			host.forceActive();
		}
	}


	/**
	 * Adds an error page, the format page or a settings page, depending on the
	 * current scene, selection and format page.
	 */
	public void addExportPages(final IExportFormatsPage.Type type) {

		if (CEModelProvider.getDefault().getCurrentModel() == null) {
			this.addPage(new ErrorPage(I18N.NO_OPEN_SCENE_PLEASE_OPEN_A_AppName_APP_NAME_SCENE_FIRST.value("CityEngine")));
		}
		else if (!hasSelection()) {
			this.addPage(new ErrorPage(I18N.CURRENT_SELECTION_IS_NOT_VALID_SELECT_SOME_type_getExportName_OBJECTS_FIRST.value(type.getExportName())));
		}
		else {
			
			// Configuration
			if (formatsPage == null) {
				// The first call registers the formats page. Any later call adds a settings page
				// created by the formats page.
				addPage(setFormatPage(new ExportFormatsPage(type)));
			}
			else {
				addPage(setSettingsPage(formatsPage.createSettingsPage()));
			}
			
			
		}
	}

	@Override
	public boolean needsPreviousAndNextButtons() {
		return true;
	}


	@Override
	public boolean canFinish() {
		IWizardPage currentPage = getContainer().getCurrentPage();
		
		if(currentPage == null)
			return false;
		
		// Format Listing Page : Finish is always disabled here
		if (currentPage == formatsPage) {
			return false;
		}
		
		// Main Settings Page : Finish is enabled only if there are no per layer settings to worry about
		if (currentPage == settingsPage) {
			// Without a context, Finish stays enabled on the settings page. Scripting contexts
			// skip validation, and a validation error disables Finish.
			if (context != null) {
				if (!context.isScripting()) {
					try {
						if (!settingsPage.validate()) {
							return false;
						}
					}
					catch (ExecutionException e) {
						return false;
					}
				}

				// When there are per-layer settings, finishing waits for the layer settings page.
				return !context.hasPerLayerSettings();
			}
		}
		// Per Layer Settings Page
		else if (settingsPage != null && currentPage == settingsPage.getLayerSettingsPage()) {
			// Scripting contexts skip validation of the layer settings page.
			if (!context.isScripting() && !settingsPage.getLayerSettingsPage().validate()) {
				return false;
			}
		}
		else {
			// No pages (settings, settings per layer) : finish
			if (!hasSelection()) {
				return false;
			}
		}

		return true;
	}


	protected boolean hasSelection() {

		if (selection == null || selection.isEmpty()) {
			return false;
		}
		return true;
	}

	
	
	/**
	 * returns true if the progress monitor must be shown, else false.
	 */
	public final boolean needsProgressMonitor() {
		return true;
	}


	public final ExportFormatsPage getFormatPage() {
		return formatsPage;
	}


	public final ExportFormatsPage setFormatPage(ExportFormatsPage formatsPage) {
		this.formatsPage = formatsPage;
		return formatsPage;
	}


	public final ExportSettingsPage getSettingsPage() {
		return settingsPage;
	}


	public final ExportSettingsPage setSettingsPage(ExportSettingsPage settingsPage) {
		this.settingsPage = settingsPage;
		return settingsPage;
	}



	/**
	 * Replaces the current context unless the new one is of the same class,
	 * not scripting and has the same ID.
	 */
	public final void setContext(final AbstractExportContext context) {
		if (this.context == null) {
			this.context = context;
		}
		else if (!this.context.getClass().equals(context.getClass()) ||
				context.isScripting() ||
				!this.context.ID.equals(context.ID)) {

			this.context = context;
		}
		else {
			// ignore changes on input configuration
		}
	}


	public void setFormatConfiguration(final IExportConfigElement exportFormatConfiguration) {
		this.exportFormatConfiguration = exportFormatConfiguration;
	}

	public IExportConfigElement getFormatConfiguration() {
		return exportFormatConfiguration;
	}


	/**
	 * Creates the context from the format configuration on first use, once a formats page exists.
	 * Failures are logged without a dialog, and the current context, possibly null, is returned.
	 */
	public final AbstractExportContext getContext() {
		try {
			if (context == null && getFormatPage() != null) {
				context = getFormatConfiguration().newContext();
				context.fetchUserDescription(exportFormatConfiguration.getName());
			}
		}
		catch (Throwable e)	{
			log.severeNoDialog(e);
		}
		return context;
	}


	/**
	 * Keeps one settings page per configuration ID. It is created and added to the wizard on first
	 * request and reused afterwards, so returning to a format shows its earlier page.
	 */
	ExportSettingsPage getSettingsPage(IExportConfigElement configuration) {
		ExportSettingsPage page = settingPages.get(configuration.getID());

		if (page == null) {
			page = formatsPage.createSettingsPage();

			settingPages.put(configuration.getID(), page);
			addPage(page);
		}

		return page;
	}

	
	

	@Override
	public IWizardPage getNextPage(final IWizardPage page) {
		// Only the formats page has a successor. settingsPage is switched to the page of the
		// current format, which canFinish compares against.
		if(page instanceof ExportFormatsPage) {
			settingsPage = getSettingsPage(getFormatConfiguration());
			return settingsPage;			
		}
		return null;
	}
	
	


	public ExportSelection getSelection() {
		return selection;
	}


	// settings pages per format configuration ID
	private Map<String, ExportSettingsPage> settingPages = new HashMap<>();


	protected abstract ExportSelection resolveSelection(Set<Object> inputSelection, IProgressMonitor monitor);


	@Override
	public boolean performFinish() {
		// Field values are committed before the pages store their last settings.
		WizardUtilities.commitFields(this);

		if (formatsPage != null)
			formatsPage.storeLastSettings();

		if(settingsPage != null) {
			settingsPage.finish();
			settingsPage.storeLastSettings();
		}
		return true;
	}


	protected abstract void handleExportException(AbstractExportContext context, Throwable e, ExportResult result);


	/**
	 * Returns false if a format is configured whose context is not interactive.
	 */
	public boolean isInteractive()
	{	
		// getContext may create the context here as a side effect.
		if(getFormatConfiguration() != null && getContext() != null && getContext().isInteractive() == false) {
			return false;
		}
		
		return true;
	}
}
