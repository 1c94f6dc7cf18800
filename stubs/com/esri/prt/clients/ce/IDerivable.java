// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

/** What a rule file is applied to: rule file, start rule, seed and the context of its last generation. */
public interface IDerivable extends IAttributeSourceProvider, org.corebounce.lib3d2.IC3DObject, org.corebounce.caf.IPromoteToDerivableSource {
	/** What a generation is for: DERIVE_FOR_RENDER_ONLY makes models only to be shown (no scene change). */
	enum Generate { DERIVE_FOR_RENDER_ONLY }

	IDerivableSource getDerivableSource();

	/** The context of the last generation, null while nothing was generated. */
	DerivationContext getDerivationContext();

	void disposeDerivationContext();

	/** Frees the renderer's occlusion query of the derivable (the stand-in renderer keeps none). */
	default void disposeOcclusionHandle() {
	}

	boolean getDeriveAutomatically();

	void setDeriveAutomatically(boolean derive);

	String getRuleBase();

	void setRuleBase(String ruleFile);

	String getStartRule();

	void setStartRule(String startRule);

	int getSeed();

	void setSeed(int seed);
}
