/*
 * Keeps one tool dispatcher listener attached to the dispatcher of whichever model is active. The
 * constructor registers with the model provider, and init must then be called to pick up a model
 * that is already current. On each active-model change the change-unit registration, for ADDED
 * changes, moves to the new model. Whenever the dispatcher differs, the old one's listener gets an
 * empty tool array and is detached, and the new one gets its prioritized tools. addChange catches
 * a UI that appears after activation.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.IToolDispatcherListener;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolsTestOptionRecorder;
import org.corebounce.ui.hid.IToolsTestOptionRecorderProvider;

/**
 * Simple tracker that sets the tool dispatcher on first load (if any) and updates when the active model changes.
 * Fires {@link IToolDispatcherListener#toolsChanged} events.
 */
public class ToolDispatcherTracker implements ICEActiveCEModelChangeListener, IChangeUnit<CEModel>, IToolsTestOptionRecorderProvider {

	
	private IToolDispatcherListener listener;
	private AbstractToolDispatcher<?> toolDispatcher;

	public ToolDispatcherTracker(IToolDispatcherListener listener) {
		this.listener = listener;
		CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
	}

	public void init() {
		activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
	}

	@Override
	public void activeModelChanged(CEModel oldModel, CEModel newModel) {
		if (oldModel != null) {
			oldModel.getChangeCore().remove(this);
		}
		AbstractToolDispatcher<?> td = null;
		if (newModel != null) {
			newModel.getChangeCore().insert(this, EnumSet.of(ChangeCore.Change.ADDED));
			if (newModel.getUI() != null) {
				td = newModel.getUI().getToolDispatcher();
			}
		}
		toolDispatcherChanged(td);
	}

	@Override
	public boolean addChange(ChangeCore.Change change, CEModel model, Object key, Collection<?> elements) {
		// Reacts only when the added element key is the model itself.
		if (key == model) {
			if (model.getUI() != null) {
				toolDispatcherChanged(model.getUI().getToolDispatcher());
			}
		}
		// Returns false in every case.
		return false;
	}

	public void commitChanges() {
	}

	private void toolDispatcherChanged(AbstractToolDispatcher<?> toolDispatcher) {
		// The same dispatcher, or null replaced by null, causes no events.
		if (toolDispatcher != this.toolDispatcher) {
			if (this.toolDispatcher != null) {
				listener.toolsChanged(new ITool[0]);
				this.toolDispatcher.removeListener(listener);
			}
			this.toolDispatcher = toolDispatcher;
			if (toolDispatcher != null) {
				toolDispatcher.addListener(listener);
				listener.toolsChanged(toolDispatcher.getPrioritizedTools());
			}
		}
	}

	public void dispose() {
		CEModelProvider.getDefault().removeActiveCEModelChangedListener(this);
		// Passing null as the new model detaches the listener after it has been sent an empty tool
		// list.
		activeModelChanged(CEModelProvider.getDefault().getCurrentModel(), null);
	}
	
	/**
	 * Get the current tool dispatcher
	 * 
	 * @return AbstractToolDispatcher<?> or null
	 */
	public AbstractToolDispatcher<?> getToolDispatcher() {
		return toolDispatcher;
	}

	public Optional<IToolsTestOptionRecorder> getToolsTestOptionRecorder() {
		if (toolDispatcher == null)
			return Optional.empty();
		// The map widens the recorder's type; the result is empty when no dispatcher is tracked.
		return toolDispatcher.getToolsTestRecorder().map(ttr -> ttr);
	}

}
