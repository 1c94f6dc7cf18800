// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.AbstractDerivableSource;

/** A derivable source with one derivable; G is its geometry, D its derivable. */
/** It stands for its derivable too: the derivable's rule file, start rule, seed and generation are the source's. */
public abstract class CEAbstractSingleDerivableSource<G, D extends Derivable> extends AbstractDerivableSource implements IDerivableSource, IDerivable, org.corebounce.rcp.IDisposable {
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
	@Override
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

	@Override
	public void setRuleBase(String ruleFile) {
		derivable.setRuleBase(ruleFile);
	}

	@Override
	public void setStartRule(String startRule) {
		derivable.setStartRule(startRule);
	}

	/** Drops the generated model. */
	public void dispose() {
		derivable.disposeDerivationContext();
		disposed = true;
	}

	private boolean disposed;

	@Override public boolean isDisposed() { return disposed; }
	@Override public IDerivableSource getDerivableSource() { return this; }
	@Override public void disposeDerivationContext() { derivable.disposeDerivationContext(); }
	@Override public boolean getDeriveAutomatically() { return derivable.getDeriveAutomatically(); }
	@Override public void setDeriveAutomatically(boolean derive) { derivable.setDeriveAutomatically(derive); }
	@Override public String getRuleBase() { return derivable.getRuleBase(); }
	@Override public String getStartRule() { return derivable.getStartRule(); }
	@Override public int getSeed() { return derivable.getSeed(); }
	@Override public void setSeed(int seed) { derivable.setSeed(seed); }
	@Override public int getNumAttributeLists() { return derivable.getNumAttributeLists(); }
	@Override public org.corebounce.adapters.ListAdapter<CGAAttributeRow> getAttributeList(int index) { return derivable.getAttributeList(index); }
	@Override public Object tryPromoteToDerivableSource() { return this; }

	/** The bounds of the source's geometry; none by default. */
	@Override public org.corebounce.lib3d2.C3DBoundingBox getBoundingBox() { return null; }
}
