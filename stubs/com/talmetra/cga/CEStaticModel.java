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
public class CEStaticModel extends CEGeometry implements IDerivable, ICEModelProvider, org.corebounce.rcp.IDisposable {
	/** The string annotation of a static model's asset file attribute: a file of a 3D model format. */
	public static final String[] STATIC_MODEL_FILE_STRING_TYPE = { com.esri.lang.cga.ast.Annotation.Enum.FILE.label, "*.obj", "*.dae",
			"*.fbx", "*.gltf", "*.glb" };
	/** The values of a static model's mesh, normals and transparency attributes. */
	public static final String[] STATIC_MODEL_MESH_RANGE = { "Default", "Triangulated" };
	public static final String[] STATIC_MODEL_NORMALS_RANGE = { "Default", "Smooth", "Flat" };
	public static final String[] STATIC_MODEL_TRANSPARENCY_RANGE = { "Default", "Opaque", "Transparent" };

	private String ruleBase = "", startRule = ""; // no rule file: an empty rule base
	private int seed;
	private boolean deriveAutomatically;
	private DerivationContext context;

	public CEStaticModel(CEModel model, String label, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials, UUID uuid) {
		super(model, label, vertexAttr, indices, faces, materials, uuid);
		seed = getUUID().hashCode();
		context = new UIDerivationContext(this, 0);
	}

	/**
	 * A model of the asset file, shown as the footprint (x, z pairs) extruded one unit up until it is generated: the system
	 * library's asset loader rule inserts the file, its object attribute Asset_File.
	 */
	public CEStaticModel(CEModel model, float[] footprint, org.eclipse.core.resources.IFile asset) {
		this(model, asset.getName(), new float[][] { extrude(footprint) }, null, null, null, null);
		ruleBase = "/ce.lib/" + com.talmetra.cityengine.version.CEFolder.RULES + "/_asset_loader_.cga";
		startRule = "LoadAsset";
		model.getAttributeMap().putNoUpdate(this, "Asset_File", asset.getFullPath().toString());
		com.talmetra.cemodel.CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/Asset_File", com.talmetra.cemodel.CEObjectAttributeMap.OBJECT_UUID, model.getAttributeMap());
		int n = footprint.length / 2;
		int[] corners = new int[4 * n + 2 * n];
		int[] counts = new int[n + 2];
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			System.arraycopy(new int[] { i, j, n + j, n + i }, 0, corners, 4 * i, 4);
			corners[4 * n + i] = n - 1 - i; // bottom, facing down
			corners[5 * n + i] = n + i; // top, facing up
			counts[i] = 4;
		}
		counts[n] = counts[n + 1] = n;
		indices = new int[][] { corners };
		faces = new int[][] { counts };
	}

	private static float[] extrude(float[] footprint) {
		int n = footprint.length / 2;
		float[] v = new float[6 * n];
		for (int i = 0; i < n; i++) {
			v[3 * i] = v[3 * (n + i)] = footprint[2 * i];
			v[3 * (n + i) + 1] = 1;
			v[3 * i + 2] = v[3 * (n + i) + 2] = footprint[2 * i + 1];
		}
		return v;
	}

	/** A unit cube as a shape takes it: its 1 x 1 footprint on the ground (x, z pairs), to be extruded one unit up. */
	public static float[] unitCube() {
		return new float[] { 0, 0, 1, 0, 1, 1, 0, 1 };
	}

	private boolean disposed;

	/** Drops the generated model. */
	@Override
	public void dispose() {
		disposeDerivationContext();
		disposed = true;
	}

	@Override public boolean isDisposed() { return disposed; }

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
