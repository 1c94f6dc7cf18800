/*
 * Handles drops on the 3D view by opening an import wizard for the dropped resource and placing
 * the import at the drop point. dragOver accepts only a single workspace resource with at least
 * one import wizard. drop converts the drop's render position to world coordinates and appends it
 * to the selection given to the wizard. For layer import pages the offset is set so the bounding
 * box's bottom center lands at the drop point. If the wizard can finish without its dialog, the
 * new layers are passed with a selected existing layer to CETree.mergeLayers and the move tool may
 * be turned on. layerSetBeforeImport is written in handleLayerWizard and read in handleNoDialog,
 * so those run in that order.
 */
package com.talmetra.ceui.views.dnd;

import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerSet;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CETree;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.ceui.wizards.CEImportParams;
import com.talmetra.ceui.wizards.CELayerImportWizard;
import com.talmetra.ceui.wizards.CELayerImportWizardPage;
import com.talmetra.ceui.wizards.GeometryImportParams;
import com.talmetra.ceui.wizards.OffsetParams;
import com.talmetra.cga.CEAbstractSingleDerivableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Cursor;

public final class CE3DViewImportHandler extends CE3DViewTargetHandler {

	/**
	 * Layer state taken just before a layer wizard runs and compared afterwards to find the layers
	 * the import produced.
	 */
	private CELayerSet layerSetBeforeImport;

	public CE3DViewImportHandler(CE3DView view) {
		super(view);
	}
	
	@Override
	public boolean handles(DropTargetEvent event, String[] tree) {
		return true;
	}
	
	@Override
	public void dragOver(DropTargetEvent event) {
		if ((event.data instanceof IStructuredSelection)) {
			IStructuredSelection sel = (IStructuredSelection) event.data;
			if (sel.size() == 1 && sel.getFirstElement() instanceof IResource) {
				if (WizardUtilities.findImportWizards((IResource) sel.getFirstElement()).size() > 0) {
					event.detail = DND.DROP_DEFAULT;
					return;
				}
			}
		} 
		event.detail = DND.DROP_NONE;
	}
	
	@Override
	public void drop(DropTargetEvent event, Object[] data) {
		// The old cursor is restored in finally, so the wait cursor is removed on the early return
		// and on exceptions as well.
		Cursor oldCursor = getOnscreen().getCursor();
		try {
			getOnscreen().setCursor(SWTUtilities.getCursor(SWT.CURSOR_WAIT));
			
			if (getModel() == null) {
				openErrorDialog(I18N.PLEASE_CREATE_A_NEW_SCENE_BEFORE_IMPORTING_RESOURCES.value());
				return;
			}
			
			Vector3Df dropRenderPosition = getDropRenderPosition(event);
			Vector3D dropWorldPosition = null;
			// Without a render position no wizard is opened below, since both the dialog and a
			// world position are required.
			if (dropRenderPosition != null) {
				dropWorldPosition = getOnscreen().getOrigin().render2wc(dropRenderPosition);
			}
			
			// The world position goes after the dropped items, so it reaches the wizard inside the
			// selection.
			final ArrayList<Object> extendedElements = new ArrayList<Object>(Arrays.asList(data));
			extendedElements.add(dropWorldPosition);
			
			WizardDialog wizardDialog = WizardUtilities.newImportDialog(getOnscreen().getShell(), new StructuredSelection(extendedElements));
			if (wizardDialog != null && dropWorldPosition != null) {
				changeDefaultParams(wizardDialog);
				
				// Layer import pages get the drop-aware handling; any other wizard is just opened.
				if (wizardDialog.getCurrentPage() instanceof CELayerImportWizardPage) {
					handleLayerWizard(wizardDialog, extendedElements, dropWorldPosition, event);
				} else { // not a LayerImportWizard 
					wizardDialog.open();
				}
			}
		} finally {
			getOnscreen().setCursor(oldCursor);
		}
	}

	/** Change some default params of wizards automatically. */
	private void changeDefaultParams(WizardDialog wizardDialog) {
		// Only geometry import params get terrain alignment turned off. Any failure is swallowed
		// and trips the assertion only when assertions are enabled.
		try {
			IWizard wizard = wizardDialog.getCurrentPage().getWizard();
			if (wizard instanceof CELayerImportWizard) {
				CELayerImportWizard cew = (CELayerImportWizard) wizard;
				CEImportParams params = cew.getParams();
				if (params instanceof GeometryImportParams) {
					params.put("Align to terrain", false);
				}
			}
		} catch (Exception x) {
			assert false;
		}
	}

	@SuppressWarnings("unchecked")
	private void handleLayerWizard(WizardDialog wizardDialog, ArrayList<Object> extendedElements, Vector3D dropWorldPosition, DropTargetEvent event) {
		CELayerImportWizardPage<?> page = (CELayerImportWizardPage<?>) wizardDialog.getCurrentPage();
		// Without a file the resource cannot be imported straight into the scene; the message
		// names the first dropped element.
		if (page.params.getFile() == null) {
			openErrorDialog(I18N.THE_FILE_files_get_0_COULD_NOT_BE_DIRECTLY_IMPORTED_INTO_THE_SCENE_PLEASE_IMPORT_IT_INTO_THE_WORKSPACE_FIRST.value(extendedElements.get(0)));
			return;
		}
	
		if (page.params instanceof OffsetParams) {
			OffsetParams params = (OffsetParams) page.params;
			try {
				// Example: a drop at (10, 0, 5) with bottom center (2, 0, 1) gives the offset (8,
				// 0, 4). If reading the box throws, the raw drop position is used as the offset.
				C3DBoundingBox bb = params.getBoundingBoxAndCoordSys().left;
				Vector3Df sourceAlignmentPoint = bb.getBottomCenter();

				// offset = drop position - bottom center of the imported bounding box
				params.put("Offset", dropWorldPosition.sub(sourceAlignmentPoint.toVector3D()).c );
			} catch (Exception x) {
				params.put("Offset", dropWorldPosition.c); // fall back
			}
		}

		CELayerImportWizard<?> wizard = (CELayerImportWizard<?>) page.getWizard();
		// The import targets the variant chosen in the view.
		wizard.setTargetVariant(getView().getSelectedVariant());
		// Must be taken before performFinish so handleNoDialog can tell which layers the import
		// created.
		layerSetBeforeImport = new CELayerSet(getModel());
		// performFinish is tried only when headless execution is supported; if that is unsupported
		// or finishing returns false, the dialog opens for the user to complete.
		boolean gui = !(wizard.supportsHeadlessExecution() && wizard.performFinish());
		if (gui) {
			wizardDialog.open();
		} else {
			handleNoDialog(page, event);
			// The dialog was never shown, so it is closed after the headless import.
			wizardDialog.close();
		}
	}

	private void handleNoDialog(CELayerImportWizardPage<?> page, DropTargetEvent event) {
		// put the import in a layer if necessary
		CEModel model = getModel();
		Set<Object> current = SelectionUtilities.elements(model.getSelectionProvider());
		// Layers found by comparing the model with the snapshot taken before the import.
		Set<CELayer> layersSnapshot = layerSetBeforeImport.capture().difference();
		CEGeometryLayer<?> targetLayer = getTargetLayer(current, layersSnapshot);
		// With no suitable selected layer, the imported layers are left as they are.
		if (targetLayer != null) {
			CETree.mergeLayers(targetLayer, layersSnapshot);
		}
		// View activation and the move tool follow only if the import left something selected.
		if (!model.getSelectionProvider().getSelection().isEmpty()) {
			getView().getSite().getPage().activate(getView());
			
			// activate move tool after drop only for GeometryImportWizard 
			if (page.params instanceof GeometryImportParams) {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("com.talmetra.ceui.commands.setToolCommandParameter", "transformMoveTool");
				WorkbenchUtilities.executeCommand(getView(), "com.talmetra.ceui.commands.setToolCommand", event, parms);
			}
		}		
	}

	/**
	 * Returns the first match in the set's iteration order: a selected geometry layer, or the
	 * layer of a selected derivable source, that is not in layersSnapshot; null if none qualifies.
	 */
	private CEGeometryLayer<?> getTargetLayer(Set<Object> current, Set<CELayer> layersSnapshot) {
		for (Object e: current) {
			CEGeometryLayer<?> l = null;
			if (e instanceof CEGeometryLayer) {
				l = ((CEGeometryLayer<?>) e);
			} else if (e instanceof CEAbstractSingleDerivableSource){
				CEAbstractSingleDerivableSource<?, ?> ds = (CEAbstractSingleDerivableSource<?, ?>) e;
				l = ds.getLayer();
			}
			if (l != null) {
				if (!layersSnapshot.contains(l)) {
					return l;
				}
			}
		}
		return null;
	}

	private void openErrorDialog(String message) {
		MessageDialog.openError(getView().getSite().getShell(), I18N.DRAG_AND_DROP_FAILED.value(), message);
	}

}
