// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MegaMap;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;

/** What one generate job runs on: the scene, its derivables (model i is derivable i), their attribute values and which attribute sources count. */
public class CEModelGenerateContext {
	private final CEModel model;
	private final List<IDerivable> derivables = new ArrayList<>();
	private final MegaMap attributes;
	private boolean user, object, shape, layers;
	private IStartRuleProvider startRuleProvider;
	private Object cacheKey;

	public CEModelGenerateContext(CEModel model, List<IDerivable> derivables, MegaMap attributes) {
		this.model = model;
		this.attributes = attributes;
		if (derivables != null)
			setDerivables(derivables);
	}

	public CEModel getModel() { return model; }
	public List<IDerivable> getDerivables() { return derivables; }
	public void setDerivables(List<IDerivable> derivables) {
		this.derivables.clear();
		this.derivables.addAll(derivables);
	}
	public MegaMap getAttributes() { return attributes; }

	/** Whether values the user set (user), object and shape attributes and layer attributes are taken, else the rule's. */
	public boolean isUser() { return user; }
	public void setUser(boolean user) { this.user = user; }
	public boolean isObject() { return object; }
	public void setObject(boolean object) { this.object = object; }
	public boolean isShape() { return shape; }
	public void setShape(boolean shape) { this.shape = shape; }
	public boolean isLayers() { return layers; }
	public void setLayers(boolean layers) { this.layers = layers; }
	public IStartRuleProvider getStartRuleProvider() { return startRuleProvider; }
	public void setStartRuleProvider(IStartRuleProvider provider) { this.startRuleProvider = provider; }
	/** The key generated models are cached under, null for no caching. */
	public Object getCacheKey() { return cacheKey; }
	public void setCacheKey(Object cacheKey) { this.cacheKey = cacheKey; }
}
