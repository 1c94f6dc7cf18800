// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.AbstractDerivableSource;

/** A derivable source with one derivable; G is its geometry, D its derivable. */
public abstract class CEAbstractSingleDerivableSource<G, D extends Derivable> extends AbstractDerivableSource implements IDerivableSource {
	protected G geometry;
	protected D derivable;

	@Override
	public IDerivable[] getDerivables(boolean create) {
		return new IDerivable[] { derivable };
	}

	/** Takes the first derivable as the source's one derivable (an empty array keeps the present one). */
	@Override
	@SuppressWarnings("unchecked")
	public void setDerivables(IDerivable[] derivables) {
		if (derivables != null && derivables.length > 0) derivable = (D) derivables[0];
	}

	/** The generated model, null while nothing was generated. */
	public UIDerivationContext getDerivationContext() {
		return (UIDerivationContext) derivable.getDerivationContext();
	}

	private com.talmetra.cemodel.CEGeometryLayer<?> layer;

	/** The geometry layer the source is in, null while in none. */
	public com.talmetra.cemodel.CEGeometryLayer<?> getLayer() {
		return layer;
	}

	public void setLayer(com.talmetra.cemodel.CEGeometryLayer<?> layer) {
		this.layer = layer;
	}

	public void setRuleBase(String ruleFile) {
		derivable.setRuleBase(ruleFile);
	}

	public void setStartRule(String startRule) {
		derivable.setStartRule(startRule);
	}

	/** Drops the generated model. */
	public void dispose() {
		derivable.disposeDerivationContext();
	}
}
