/*
 * Collects the export-format contributions of one type and sorts them. It shows them as a
 * single-selection table, and turning a row into the wizard's format and context is done by
 * select. The page is complete only while the last select succeeded. storeLastSettings saves the
 * chosen format's ID under the wizard's selection key, and createControl reads that ID back to
 * preselect the row. createSettingsPage depends on that earlier successful choice.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.IExportFormatsPage;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.wizards.exportconfig.IExportConfigElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the export formats of one type (the contributions to the plug-in's exportFormats extension point, best merit
 * first) and makes the chosen one the wizard's format configuration. The last format chosen is preselected next time.
 */
public class ExportFormatsPage extends WizardPage implements IExportFormatsPage {

	private static final Log log = Activator.getDefault().log;

	/** The extension point of the plug-in the formats are contributed to. */
	public static final String EXTENSION_POINT = "exportFormats";

	private final Type type;
	private final List<ExportConfigElement> formats = new ArrayList<>();
	private Table table;

	public ExportFormatsPage(Type type) {
		super(I18N.EXPORT.value());
		this.type = type;
		setTitle(I18N.EXPORT.value());
		// Each contribution is wrapped and kept only when its type matches this page's type.
		for (IConfigurationElement ce : Platform.getExtensionRegistry().getConfigurationElementsFor(Activator.ID, EXTENSION_POINT)) {
			try {
				ExportConfigElement format = new ExportConfigElement(ce);
				if (format.getType() == type) {
					formats.add(format);
				}
			} catch (RuntimeException e) {
				// A contribution that fails to load is logged and skipped, and the remaining
				// formats still load.
				log.warning("Invalid export format " + ce.getAttribute("id"), e);
			}
		}
		// The order comes from ExportConfigElement's natural ordering, and table rows follow it
		// index for index.
		Collections.sort(formats);
		setPageComplete(false);
	}

	public Type getType() {
		return type;
	}

	public List<ExportConfigElement> getFormats() {
		return formats;
	}

	@Override
	public AbstractExportWizard getWizard() {
		return (AbstractExportWizard) super.getWizard();
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		new Label(composite, SWT.NONE).setText(I18N.EXPORT.value() + ": " + type.getExportName());
		table = new Table(composite, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (ExportConfigElement format : formats) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(format.getName() + (format.getDescription() == null ? "" : " - " + format.getDescription()));
			item.setImage(ImageRegistry.getImageDescriptorImage(ImageRegistry.getImageSetImageDescriptor(format.getIconSet(), 16)));
		}
		// getSelectionIndex returns -1 when nothing is selected, and select treats that as no
		// choice.
		table.addListener(SWT.Selection, e -> select(table.getSelectionIndex()));
		// Double-click or Enter moves to the next page, but only after select has succeeded.
		table.addListener(SWT.DefaultSelection, e -> {
			if (isPageComplete()) {
				getContainer().showPage(getNextPage());
			}
		});
		// The saved ID is null when there are no settings or nothing was stored; it then matches
		// no format.
		String last = getSettings() == null ? null : getSettings().get(getWizard().getSelectionKey());
		for (int i = 0; i < formats.size(); i++) {
			// A match both highlights the row and runs select, so the wizard receives the format
			// exactly as if the user had clicked it.
			if (formats.get(i).getID().equals(last)) {
				table.select(i);
				select(i);
			}
		}
		if (formats.isEmpty()) {
			setErrorMessage("No " + type.getExportName() + " export format is installed.");
		}
		setControl(composite);
	}

	/** Makes the format at the index the wizard's format and context; -1 chooses none. */
	public void select(int index) {
		// An index out of range makes the page incomplete. It leaves the wizard's earlier format
		// and context untouched.
		if (index < 0 || index >= formats.size()) {
			setPageComplete(false);
			return;
		}
		IExportConfigElement format = formats.get(index);
		// The context is created and described before the wizard is changed. If newContext or
		// fetchUserDescription throws, the wizard keeps its previous format and context.
		try {
			AbstractExportContext context = format.newContext();
			context.fetchUserDescription(format.getName());
			getWizard().setFormatConfiguration(format);
			getWizard().setContext(context);
			// Clears the message left by an earlier failed choice.
			setErrorMessage(null);
			setPageComplete(true);
		} catch (Throwable e) {
			log.severeNoDialog(e);
			setErrorMessage("Cannot use the format " + format.getName() + ": " + e);
			setPageComplete(false);
		}
	}

	/** The settings page of the chosen format (its own page class, or the common one), ready to be added. */
	public ExportSettingsPage createSettingsPage() {
		ExportSettingsPage page = null;
		IExportConfigElement format = getWizard().getFormatConfiguration();
		// Only an ExportConfigElement can supply its own settings page. If creating that page
		// throws, the error is logged and the common page is used instead.
		if (format instanceof ExportConfigElement) {
			try {
				page = ((ExportConfigElement) format).newSettingsPage();
			} catch (Exception e) {
				log.severeNoDialog(e);
			}
		}
		if (page == null) {
			page = new ExportSettingsPage();
		}
		// format is dereferenced here, so this method needs a format chosen through a successful
		// select.
		page.setWizard(getWizard());
		page.setTitle(format.getName());
		page.setImageDescriptor(ImageRegistry.getImageSetImageDescriptor(format.getIconSet(), 64));
		page.init(CEModelProvider.getDefault().getCurrentModel());
		return page;
	}

	private IDialogSettings getSettings() {
		try {
			// The dialog settings are looked up on each call. Any failure yields null, and every
			// caller checks for null before use.
			return Activator.getDefault().getDialogSettings();
		} catch (Throwable e) {
			// no settings outside the workbench
			return null;
		}
	}

	@Override
	public void storeLastSettings() {
		IExportConfigElement format = getWizard().getFormatConfiguration();
		// The ID is saved only when a format was chosen and settings exist.
		if (format != null && getSettings() != null) {
			getSettings().put(getWizard().getSelectionKey(), format.getID());
		}
	}
}
