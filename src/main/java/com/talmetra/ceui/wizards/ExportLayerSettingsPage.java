package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.ceui.I18N;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * The second settings page of a format with per-layer settings: it lists the layers of the objects to export, which
 * the format's context validates and exports one by one. Its previous page is the main settings page.
 */
public class ExportLayerSettingsPage extends WizardPage {

	private final Set<CELayer> layers = new LinkedHashSet<>();
	private List layerList;

	public ExportLayerSettingsPage(ExportSettingsPage settingsPage) {
		super(I18N.EXPORT.value());
		setPreviousPage(settingsPage);
	}

	@Override
	public AbstractExportWizard getWizard() {
		return (AbstractExportWizard) super.getWizard();
	}

	/** Collects the layers of the objects to export. */
	public void init() {
		layers.clear();
		if (getWizard().getSelection() != null) {
			for (Object o : getWizard().getSelection()) {
				CELayer layer = CEModelUtilities.getCELayerFor(o instanceof com.esri.prt.clients.ce.IDerivable
						? ((com.esri.prt.clients.ce.IDerivable) o).getDerivableSource() : o);
				if (layer != null) {
					layers.add(layer);
				}
			}
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		new Label(composite, SWT.NONE).setText(I18N.EXPORT.value());
		layerList = new List(composite, SWT.BORDER | SWT.V_SCROLL);
		layerList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		update();
		setControl(composite);
	}

	/** Shows the layers of the current selection again. */
	public void update() {
		init();
		if (layerList != null && !layerList.isDisposed()) {
			layerList.removeAll();
			for (CELayer layer : layers) {
				layerList.add(layer.getLabel());
			}
		}
	}

	public Set<CELayer> getLayers() {
		return layers;
	}

	public boolean validate() {
		try {
			return getWizard().getContext().validate(this);
		} catch (ExecutionException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
	}

	/** Commits the page's last values to the context. */
	public void finish() {
		getWizard().getContext().applyOptionStates();
	}
}
