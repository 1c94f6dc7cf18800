// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.UUID;

import org.corebounce.adapters.ListAdapter;

/**
 * A static model (an imported mesh) of a layer: its own derivable; its model is the mesh itself, shown as it is
 * (it is not generated), while a rule file, start rule and seed can still be assigned to it.
 */
public class CEStaticModel extends CEGeometry implements IDerivable, ICEModelProvider {
	/** The string annotation of a static model's asset file attribute: a file of a 3D model format. */
	public static final String[] STATIC_MODEL_FILE_STRING_TYPE = { com.esri.lang.cga.ast.Annotation.Enum.FILE.label, "*.obj", "*.dae",
			"*.fbx", "*.gltf", "*.glb" };
	/** The values of a static model's mesh, normals and transparency attributes. */
	public static final String[] STATIC_MODEL_MESH_RANGE = { "Default", "Triangulated" };
	public static final String[] STATIC_MODEL_NORMALS_RANGE = { "Default", "Smooth", "Flat" };
	public static final String[] STATIC_MODEL_TRANSPARENCY_RANGE = { "Default", "Opaque", "Transparent" };

	private String ruleBase, startRule = "";
	private int seed;
	private boolean deriveAutomatically;
	private DerivationContext context;

	public CEStaticModel(CEModel model, String label, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials, UUID uuid) {
		super(model, label, vertexAttr, indices, faces, materials, uuid);
		seed = getUUID().hashCode();
		context = new UIDerivationContext(this, 0);
	}

	@Override public IDerivable[] getDerivables(boolean create) { return new IDerivable[] { this }; }
	@Override public IDerivableSource getDerivableSource() { return this; }
	@Override public DerivationContext getDerivationContext() { return context; }
	@Override public void disposeDerivationContext() { context = null; }
	@Override public boolean getDeriveAutomatically() { return deriveAutomatically; }
	@Override public void setDeriveAutomatically(boolean derive) { deriveAutomatically = derive; }
	@Override public String getRuleBase() { return ruleBase; }
	@Override public void setRuleBase(String ruleFile) { ruleBase = ruleFile; }
	@Override public String getStartRule() { return startRule; }
	@Override public void setStartRule(String startRule) { this.startRule = startRule; }
	@Override public int getSeed() { return seed; }
	@Override public void setSeed(int seed) { this.seed = seed; }
	@Override public String getLabel(Object element) { return getLabel(); }
	@Override public Object tryPromoteToDerivableSource() { return this; }

	@Override
	public int getNumAttributeLists() {
		return CGAAttributeList.of(ruleBase) == null ? 0 : 1;
	}

	@Override
	public ListAdapter<CGAAttributeRow> getAttributeList(int index) {
		return CGAAttributeList.of(ruleBase);
	}
}
