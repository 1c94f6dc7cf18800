/*
 * Batch export wizard for models. It reduces the selection to derivable objects followed by
 * terrain layers and adds the model export pages. On finish it runs the export through the
 * context. The outcome is logged, and outside scripting mode a failure or an exception also opens
 * a warning box.
 */
package com.talmetra.ceui.wizards;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.ExportResult;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.ceexport.IExportFormatsPage;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.CGAUtilities;

import java.util.Set;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class ModelExportWizard extends AbstractExportWizard {
	
	private static final Log log = Activator.getDefault().log;
	/**
	 * Key returned as the selection key, under which the previously chosen batch format is stored.
	 */
	private static final String PP_BATCH_FORMAT_PREVIOUS = "ce.cemodelexport.previousformat";
	private static final String EXPORT_MSG_SUCCESS = I18N.THE_BATCH_EXPORT_WAS_SUCCESSFULLY_FINALIZED.value();
	private static final String EXPORT_MSG_ERROR = I18N.THE_BATCH_EXPORT_COMPLETED_BUT_AT_LEAST_ONE_ERROR_OCCURRED_SEE_EXPORT_LOGFILE_FOR_DETAILED_ERROR_INFORMATION.value();
	
	@Override
	public String getSelectionKey() {
		return PP_BATCH_FORMAT_PREVIOUS;
	}
	// collect the sorted derivables and the terrain layers of the selection
	@Override
	protected ExportSelection resolveSelection(Set<Object> result,
			IProgressMonitor mon) {
		ExportSelection objs = new ExportSelection();
		mon.setTaskName(I18N.FILTERING_SELECTION_FOR_MODELS_.value());
		// Derivables are added first, in sorted order, and terrain layers follow them in the
		// selection.
		IDerivable[] derivables = CGAUtilities.findDerivables(result.toArray(), true);
		CEModelUtilities.sort(derivables);
		CollectionUtilities.addAll(objs, derivables);
		mon.setTaskName(I18N.FILTERING_SELECTION_FOR_TERRAIN_LAYERS_.value());
		CollectionUtilities.addAll(objs, CGAUtilities.findTerrainLayers(result.toArray()));
		return objs;
	}
	
	public void addPages() {
		// The base pages are added first, and then the pages for model export formats.
		super.addPages();
		addExportPages(IExportFormatsPage.Type.MODELS);
	}
	
	@Override
	protected void handleExportException(AbstractExportContext ctx, Throwable t, ExportResult result) {
		log.warning(EXPORT_MSG_ERROR, t);
		if (!ctx.isScripting()) {
			MessageBox mbox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
			mbox.setMessage(EXPORT_MSG_ERROR);
			mbox.open();
		}
	}

	@Override
	public boolean performFinish() {
		boolean res = super.performFinish();
		// The settings page's callback is removed no matter what the base finish returned, so no
		// value sets reach this wizard once finishing starts.
		AbstractAdapter.removeSetCallback(getSettingsPage().getSetCallback());
		if (!res) {
			return true;
		}
		AbstractExportContext ctx = getContext();
		// The result stays null if `doExport` throws, so the exception handler receives null.
		ExportResult result = null;
		try {
			result = ctx.doExport(getContainer(), getSelection());
		} catch (Throwable t) {
			handleExportException(ctx, t, result);
			return true;
		}
		// A null result counts as a failure, the same as an unsuccessful one.
		if (result != null && result.isSuccessful()) {
			log.info(EXPORT_MSG_SUCCESS);
		} else {
			log.warning(EXPORT_MSG_ERROR);
			if (!ctx.isScripting()) {
				MessageBox mbox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
				mbox.setMessage(EXPORT_MSG_ERROR);
				mbox.open();
			}
		}
		// Returning true closes the wizard in every case; errors have already been reported above.
		return true;
	}
	
	@Override
	public boolean needsPreviousAndNextButtons() {
		return true;
	}
}
