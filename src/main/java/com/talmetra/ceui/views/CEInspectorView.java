/*
 * Inspector view that follows whichever CE model is active. On each model switch it moves its
 * selection, edit-object and undo/redo hookups from the old model to the new one. It forwards
 * selection and edit-object events to the inspector under the editor's model key. Creation
 * registers with the model provider and wires the current model. Disposal unwires the current
 * model before deregistering and disposing the part.
 */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;

import org.corebounce.inspectors.InspectorView;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.SiteUtilities;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;

public class CEInspectorView extends InspectorView //
		implements ICEActiveCEModelChangeListener, ISelectionChangedListener, IEditObjectsChangedListener {

	public static final int DEFAULT_WIDTH = 350;

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
		// A null old model means only the current model is wired, since nothing is attached yet at
		// creation.
		activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
	}

	protected void initializeSelection() {
		CEModel newCEModel = CEModelProvider.getDefault().getCurrentModel();
		if (newCEModel != null) {
			// Pushes the current selection straight to the inspector so it does not wait for the
			// first change event; does nothing when no model is active.
			getInspector().selectionChanged("com.talmetra.cityengine.editors.editor.cEModel", newCEModel.getSelectionProvider().getSelection());
		}
	}

	@Override
	public void activeModelChanged(CEModel oldCEModel, CEModel newCEModel) {
		if (oldCEModel != null) {
			oldCEModel.getSelectionProvider().removePostSelectionChangedListener(this);
			oldCEModel.getSelectionProvider().removeEditObjectChangedListener(this);
			SiteUtilities.removeUndoRedo(getViewSite());
		}
		if (newCEModel != null) {
			newCEModel.getSelectionProvider().addPostSelectionChangedListener(this);
			newCEModel.getSelectionProvider().addEditObjectChangedListener(this);
			SiteUtilities.addUndoRedo(getViewSite(), newCEModel);
		}
	}

	@Override
	public void dispose() {
		// Unhooking runs before super.dispose, so the view site is still available for removing
		// undo/redo.
		activeModelChanged(CEModelProvider.getDefault().getCurrentModel(), null);
		CEModelProvider.getDefault().removeActiveCEModelChangedListener(this);
		super.dispose();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		getInspector().selectionChanged("com.talmetra.cityengine.editors.editor.cEModel", event.getSelection());
	}

	@Override
	public void editObjectChanged(Object oldObject, EditObjectMode oldMode, Object newObject, EditObjectMode newMode) {
		getInspector().editObjectChanged(oldObject, oldMode, newObject, newMode);
	}
}
