// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

/** An object of a scene layer (shape, graph node or edge, model ...). Its container is its layer. */
public interface ICELayerObject extends IAttributeObject , org.eclipse.core.runtime.IAdaptable {
	CELayer getLayer();

	/** Called by the layer when the object is added to it (the layer) or removed (null). */
	void setLayer(CELayer layer);

	/** A new object with the same content and a new id, in no layer. */
	ICELayerObject createCopy();

	default CEModel getModel() {
		return getLayer() == null ? null : getLayer().getModel();
	}

	@Override
	default Object getContainer() {
		return getLayer();
	}

	/** Adapts through the platform's adapter manager (e.g. to the scene tree's workbench adapter). */
	@Override
	default <T> T getAdapter(Class<T> adapter) {
		return CEModelTreeAdapter.adapterManager().getAdapter(this, adapter);
	}
}
