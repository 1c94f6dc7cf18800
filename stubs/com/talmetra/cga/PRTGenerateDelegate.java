// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.IRenderableDerivationContext;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.eclipse.core.resources.IFile;

/** A generate delegate holding one derivation context per generated model (dcs) and which models arrived (models). */
public abstract class PRTGenerateDelegate<T extends IRenderableDerivationContext> implements IPRTDelegate {
	/** The render origin models are generated relative to. */
	protected final C3DOrigin origin;
	protected final List<T> dcs = new ArrayList<>();
	protected final BitSet models = new BitSet();
	private final IFile file;

	protected PRTGenerateDelegate(C3DOrigin origin, IFile sceneOrRuleFile) {
		this.origin = origin;
		this.file = sceneOrRuleFile;
	}

	@Override
	public IFile getSceneOrRuleFile() { return file; }
}
