/*
 * Base for align commands that run the Align algorithm modally, using attributes of a class chosen
 * by the subclass. The command is enabled only while the subclass's compEnabledState accepts the
 * current model selection. It moves its selection listener to each newly active model and fires a
 * handler event on every selection change, so the framework asks isEnabled again.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.ceui.algos.AbstractAlignAttributes;
import com.talmetra.ceui.algos.Align;

import java.util.Set;

import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public abstract class AlignCommand extends CEAlgoCommand<AbstractAlignAttributes, Align> implements ICEActiveCEModelChangeListener, ISelectionChangedListener {

	private final Align.EAlignType type;
	private final Class<? extends AbstractAlignAttributes> attrClass;
	private final AbstractAlignAttributes attr;
	
	
	public AlignCommand(final Align.EAlignType type, final Class<? extends AbstractAlignAttributes> attrClass) {
		super(CEAlgoCommand.Mode.INTERACTIVE_MODAL);
		
		this.type = type;
		this.attrClass = attrClass;
		// The attributes are created once, by reflection, and reused on every run through
		// getInitialAttributes. They are null if the class cannot be instantiated.
		attr = getDefaultAttributes();
		
		CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
		// This covers a model that is already open at construction; later models are handled by
		// activeModelChanged.
		if (getModel() != null) getModel().getSelectionProvider().addSelectionChangedListener(this);
		
		// The command starts disabled until the first selection event asks for the state again.
		setBaseEnabled(false);
	}
	

	protected abstract boolean compEnabledState(Set<Object> selection);
	
	
	@Override
	protected Align createAlgorithm() {
		return new Align(type, false);
	}
	
	@Override
	protected AbstractAlignAttributes getInitialAttributes() {
		return attr;
	}

	@Override
	protected AbstractAlignAttributes getDefaultAttributes() {
		try {
			return attrClass.newInstance();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void activeModelChanged(final CEModel oldModel, final CEModel newModel) {
		if (oldModel != null) oldModel.getSelectionProvider().removeSelectionChangedListener(this);
		if (newModel != null) newModel.getSelectionProvider().addSelectionChangedListener(this);
	}
	
	@Override
	public void selectionChanged(final SelectionChangedEvent event) {
		// The flags report that the enabled state changed and the handled state did not.
		fireHandlerChanged(new HandlerEvent(this, true, false));
	}
	
	@Override
	public boolean isEnabled() {
		// Without a model the command is always disabled.
		if (getModel() != null) {
			Set<Object> currentModelObjects = getModel().getSelectionProvider().getSelectedObjectsSet();
			if (compEnabledState(currentModelObjects)) return true;
		}
		return false;
	}
	
}
