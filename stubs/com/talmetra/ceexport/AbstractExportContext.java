// Stand-in for the host's export framework, written from the plug-in's calls.
package com.talmetra.ceexport;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * The settings of one export format (its fields are the {@link org.corebounce.caf.AdaptableField} getters of the
 * subclass) and the export itself. Presets of the settings are stored under keys that start with the export id.
 */
public abstract class AbstractExportContext implements IStorableAdaptableObject, Cloneable {
	/** The id of the format this context exports to (the export id). */
	public String ID;
	private String key;
	private String userDescription;
	protected boolean scripting;
	private Map<String, Object> userData = new LinkedHashMap<>();
	private AdaptableHelper fields;

	protected AbstractExportContext() {
		ID = getClass().getName();
	}

	public String getExportID() {
		return ID;
	}

	/** Takes the id of the configured format. */
	public void patchExportID(String exportID) {
		ID = exportID;
	}

	/** Takes the format's name as the user's description of this export. */
	public void fetchUserDescription(String name) {
		userDescription = name;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public boolean isScripting() {
		return scripting;
	}

	public boolean isInteractive() {
		return true;
	}

	public boolean hasPerLayerSettings() {
		return false;
	}

	/** Extra values stored with each preset beside the fields. */
	public Map<String, Object> getUserData() {
		return userData;
	}

	/** Built-in presets of the format, null for none. */
	public AbstractExportContext[] getDefaultPresets() {
		return null;
	}

	/** Enables or disables fields that depend on others. */
	public void applyOptionStates() {
	}

	/** Called for each field change while the settings page is shown. */
	public void processSetCallback(AbstractAdapter<?> adapter, Object context, Object value) {
		applyOptionStates();
	}

	/** Whether the settings are complete; a page is told what is wrong. */
	public boolean validate(IWizardPage page) throws ExecutionException {
		return true;
	}

	public boolean canFlipToNextPage(IWizardPage page) throws ExecutionException {
		return hasPerLayerSettings() && validate(page);
	}

	/** Exports the selection, in the container's progress area when it is shown. */
	public ExportResult doExport(IWizardContainer container, ExportSelection selection) throws InvocationTargetException, InterruptedException {
		final ExportResult result = new ExportResult();
		IRunnableWithProgress op = monitor -> {
			try {
				export(selection, result, monitor);
			} catch (Exception e) {
				throw new InvocationTargetException(e);
			}
		};
		if (container != null && container.getShell() != null && !container.getShell().isDisposed())
			container.run(true, false, op);
		else
			op.run(new NullProgressMonitor());
		return result;
	}

	protected abstract void export(ExportSelection selection, ExportResult result, IProgressMonitor monitor) throws Exception;

	@Override
	public FieldInfo[] getFieldInfos() {
		if (fields == null)
			fields = new AdaptableHelper(this);
		return fields.getFieldInfos();
	}

	@Override
	public FieldInfo getFieldInfo(String field) {
		if (fields == null)
			fields = new AdaptableHelper(this);
		return fields.getFieldInfo(field);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	/** The key without the export id in front ("id;name" shows as "name"). */
	@Override
	public String getPresetLabel() {
		return key == null ? "" : key.substring(key.indexOf(';') + 1);
	}

	@Override
	public IStorableAdaptableObject copy() {
		return clone();
	}

	@Override
	public AbstractExportContext clone() {
		try {
			AbstractExportContext copy = (AbstractExportContext) super.clone();
			copy.fields = null;
			copy.userData = new LinkedHashMap<>(userData);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
