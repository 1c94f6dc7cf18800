/*
 * Publishes the selection of whichever model is active as a workbench source variable. The
 * constructor subscribes to active-model changes and attaches to the current model.
 * activeModelChanged then moves the selection listener from the old model to the new one, so
 * selection events come only from the active model.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

public class CESelectionSourceProvider extends AbstractSourceProvider
		implements ICEActiveCEModelChangeListener, ISelectionChangedListener {

	public static final String CE_MODEL_SELECTION = "com.talmetra.ceui.modelSelection";
	
	private CEModel currentModel;
	
	public CESelectionSourceProvider() {
		CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
		// Passing null as the old model means there is nothing to detach; this attaches to the
		// current model and fires the initial state.
		activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
	}

	@Override
	public void dispose() {
		CEModelProvider.getDefault().removeActiveCEModelChangedListener(this);
		if(currentModel != null)
			currentModel.getSelectionProvider().removeSelectionChangedListener(this);
	}
	
	@Override
	public Map<String,ISelection> getCurrentState() {
		// With no active model this reports an empty selection rather than null; the cast gives
		// the conditional the type ISelection.
		return Collections.singletonMap(CE_MODEL_SELECTION,
				currentModel == null ? (ISelection)StructuredSelection.EMPTY : 
					currentModel.getSelectionProvider().getSelection());
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { CE_MODEL_SELECTION };
	}
	
	@Override
	public void activeModelChanged(CEModel oldModel, CEModel newModel) {
		if(oldModel != null)
			oldModel.getSelectionProvider().removeSelectionChangedListener(this);
		this.currentModel = newModel;
		if(newModel != null)
			newModel.getSelectionProvider().addSelectionChangedListener(this);
		// This fires after currentModel is updated, so the value read reflects the new model.
		fireSourceChanged(ISources.WORKBENCH, CE_MODEL_SELECTION, getCurrentState().get(CE_MODEL_SELECTION));
	}
	
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// This forwards the event's selection directly instead of re-reading it from the model.
		fireSourceChanged(ISources.WORKBENCH, CE_MODEL_SELECTION, event.getSelection());
	}
}
