// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.caf.IPromoteToDerivableSource;

/**
 * One face (sub-object) of a derivable source with its rule file, start rule and seed. derive() records a new
 * derivation context: what was generated, with which rule, start rule and seed.
 */
public class Derivable implements IUIDerivable, IPromoteToDerivableSource, ICEModelProvider, org.corebounce.caf.IAdaptableObject {
	private final int subObjId;
	private final IDerivableSource source;
	private final UUID ownId = UUID.randomUUID();
	private String ruleBase = "", startRule = ""; // no rule file: an empty rule base
	private int seed;
	private boolean deriveAutomatically;
	private UIDerivationContext context;
	private int generations;
	private String listsFor;
	private final List<CGAAttributeList> lists = new ArrayList<>();

	/** Adds the ray's hits on the generated model's components (the stand-in generates no geometry: none). */
	public void getRayIntersectionComponent(org.corebounce.lib3d2.C3DContext context, float[] frustumMat, org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionModeRay mode,
			org.corebounce.math.Vector3Df orig, org.corebounce.math.Vector3Df dir, org.corebounce.lib3d2.IC3DIntersectableObject.RayIntersectionResult result) {}

	public Derivable(int subObjId, IDerivableSource source) {
		this.subObjId = subObjId;
		this.source = source;
		this.seed = getInitialSeed();
	}

	/** A derivable that is its own source. */
	protected Derivable(int subObjId) {
		this.subObjId = subObjId;
		this.source = (IDerivableSource) this;
		this.seed = getInitialSeed();
	}

	/** UUID and SubObjectID, as shown and searched in the scene tree. */
	private org.corebounce.adapters.AdaptableHelper fields;

	@Override
	public org.corebounce.caf.FieldInfo[] getFieldInfos() {
		if (fields == null) {
			fields = new org.corebounce.adapters.AdaptableHelper(this);
			org.corebounce.caf.Flags readOnly = new org.corebounce.caf.Flags(org.corebounce.caf.Flags.Flag.GUI_READONLY);
			fields.add("UUID", new org.corebounce.adapters.StringAdapter() {
				@Override
				protected String getFromModel() {
					return getUUID().toString();
				}
			}, readOnly);
			fields.add("SubObjectID", new org.corebounce.adapters.StringAdapter() {
				@Override
				protected String getFromModel() {
					return Integer.toString(subObjId);
				}
			}, readOnly);
		}
		return fields.getFieldInfos();
	}

	@Override
	public org.corebounce.caf.FieldInfo getFieldInfo(String field) {
		getFieldInfos();
		return fields.getFieldInfo(field);
	}

	/** The seed an object starts with, computed from its id; reset seed goes back to it. */
	public int getInitialSeed() {
		return getUUID().hashCode() * 31 + subObjId;
	}

	/**
	 * Generates: derives its derivation context (a new one for the first generation) with the current rule file, start
	 * rule and seed, and tells the CGA listeners its reports are set and, on the display thread, that it was derived.
	 */
	public synchronized UIDerivationContext derive() {
		if (context == null)
			context = new UIDerivationContext(this, ++generations);
		else
			context.rederive(++generations);
		deriveAutomatically = true;
		java.util.Set<DerivationContext> derived = java.util.Collections.singleton(context);
		com.esri.prt.clients.ce.CGAListenerRegistry.fireSetReports(derived);
		org.corebounce.threads.ExecDomain.SWT.schedule(() -> com.esri.prt.clients.ce.CGAListenerRegistry.fireDerived(derived), org.corebounce.threads.Exec.ASYNC);
		return context;
	}

	@Override public IDerivableSource getDerivableSource() { return source; }
	@Override public DerivationContext getDerivationContext() { return context; }
	@Override public void disposeDerivationContext() { context = null; }
	@Override public boolean getDeriveAutomatically() { return deriveAutomatically; }
	@Override public void setDeriveAutomatically(boolean derive) { deriveAutomatically = derive; }
	@Override public String getRuleBase() { return ruleBase; }
	@Override public void setRuleBase(String ruleFile) { ruleBase = ruleFile; changed(); }
	@Override public String getStartRule() { return startRule; }
	@Override public void setStartRule(String startRule) { this.startRule = startRule; changed(); }
	@Override public int getSeed() { return seed; }
	@Override public void setSeed(int seed) { this.seed = seed; changed(); }

	/** Tells the scene of the source's layer that the source's rule file, start rule or seed changed (it is saved with it). */
	private void changed() {
		com.talmetra.cemodel.CELayer layer = source instanceof com.talmetra.cemodel.ICELayerObject ? ((com.talmetra.cemodel.ICELayerObject) source).getLayer() : null;
		if (layer != null && layer.getModel() != null)
			layer.getModel().getChangeCore().change(org.corebounce.adapters.ChangeCore.Change.PROPERTY_CHANGED, layer, source);
	}

	@Override
	public UUID getUUID() {
		return source instanceof IAttributeObject ? ((IAttributeObject) source).getUUID() : ownId;
	}

	@Override public int getSubObjId() { return subObjId; }
	@Override public Object getContainer() { return source; }

	@Override
	public CEModel getModel() {
		Object model = source == this ? null : source.getModel();
		return model instanceof CEModel ? (CEModel) model : null;
	}

	/** A derivable of no scene (e.g. a preview's) is transient: it is not kept with a scene. */
	public boolean isTransient() {
		return getModel() == null;
	}

	@Override
	public String getLabel(Object element) {
		return source instanceof ICEModelProvider ? ((ICEModelProvider) source).getLabel(source) : String.valueOf(element);
	}

	/** Object attributes belong to the source when it holds attributes itself. */
	@Override
	public Object tryPromoteToDerivableSource() {
		return source instanceof IAttributeSourceProvider ? source : this;
	}

	/** One attribute list for the assigned rule file (none without a readable rule file), read again when the file changed. */
	private synchronized List<CGAAttributeList> lists() {
		CERuleFile file = CERuleFile.getRuleFile(ruleBase);
		String key = file == null ? ruleBase : ruleBase + "@" + file.getIFile().getModificationStamp();
		if (!Objects.equals(listsFor, key)) {
			listsFor = key;
			lists.clear();
			CGAAttributeList list = CGAAttributeList.of(ruleBase);
			if (list != null) lists.add(list);
		}
		return lists;
	}

	@Override public int getNumAttributeLists() { return lists().size(); }
	@Override public ListAdapter<CGAAttributeRow> getAttributeList(int index) { return lists().get(index); }

	/** The bounds of the source object this derivable is a face of. */
	@Override
	public org.corebounce.lib3d2.C3DBoundingBox getBoundingBox() {
		return source instanceof org.corebounce.lib3d2.IC3DObject ? ((org.corebounce.lib3d2.IC3DObject) source).getBoundingBox() : null;
	}
}
