// Stand-in for the host's layer importers, written from the plug-in's calls (CELayerFactory.importLayers,
// CELayerImportWizard): Wavefront .obj files.
package com.talmetra.ceshape;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEAbstractLayerImporter;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.Derivable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads the vertices ("v x y z") and faces ("f a b c ...": 1-based or negative vertex indices, "a/t/n" corners) of a
 * .obj file into one object of a new layer named after the file: a static model, or a shape (rules can be applied)
 * when the "Import as static model" parameter is false. The "Offset" parameter (x, y, z; x, z for two values) is
 * added to every vertex; the layer goes into the "targetVariant" parameter's variant.
 */
public class OBJImporter extends CEAbstractLayerImporter {
	/** A shape of a shape layer, with its derivable. */
	private static final class Shape extends CEGeometry {
		Shape(CEModel model, String label, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
			super(model, label, vertexAttr, indices, faces, materials, null);
			derivables = new IDerivable[] { new Derivable(0, this) };
		}

		@Override
		public IDerivable[] getDerivables(boolean create) {
			return derivables;
		}
	}

	/** A file's polygons: x, y, z per vertex, the corner count of each face and the vertex index of each corner. */
	public static final class Mesh {
		public final float[] vertices;
		public final int[] counts, corners;

		Mesh(float[] vertices, int[] counts, int[] corners) {
			this.vertices = vertices;
			this.counts = counts;
			this.corners = corners;
		}
	}

	public OBJImporter() {
		super("obj");
	}

	/** The file's polygons; an IOException when a line cannot be read, an index names no vertex or there is no face. */
	public static Mesh read(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath());
		List<Float> vertices = new ArrayList<>();
		List<Integer> counts = new ArrayList<>(), corners = new ArrayList<>();
		for (int n = 0; n < lines.size(); n++) {
			String[] t = lines.get(n).trim().split("\\s+");
			try {
				if (t[0].equals("v")) {
					for (int i = 1; i <= 3; i++)
						vertices.add(Float.parseFloat(t[i]));
				} else if (t[0].equals("f")) {
					if (t.length < 4)
						throw new NumberFormatException();
					for (int i = 1; i < t.length; i++) {
						int index = Integer.parseInt(t[i].split("/")[0]);
						corners.add(index < 0 ? vertices.size() / 3 + index : index - 1);
					}
					counts.add(t.length - 1);
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new IOException(file.getName() + ", line " + (n + 1) + ": cannot read '" + lines.get(n) + "'");
			}
		}
		if (counts.isEmpty())
			throw new IOException(file.getName() + " has no faces.");
		float[] v = new float[vertices.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = vertices.get(i);
		int[] c = corners.stream().mapToInt(Integer::intValue).toArray();
		for (int index : c)
			if (index < 0 || index >= v.length / 3)
				throw new IOException(file.getName() + ": a face names vertex " + (index + 1) + " of " + v.length / 3 + ".");
		return new Mesh(v, counts.stream().mapToInt(Integer::intValue).toArray(), c);
	}

	@Override
	protected List<ICEModelProvider> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws IOException {
		Mesh mesh = read(params.getFile());
		float[] v = mesh.vertices.clone();
		double[] offset = params.get("Offset") instanceof double[] ? (double[]) params.get("Offset") : new double[3];
		for (int i = 0; i < v.length; i += 3) {
			v[i] += offset[0];
			v[i + 1] += offset.length > 2 ? offset[1] : 0;
			v[i + 2] += offset[offset.length - 1];
		}
		String name = TextUtilities.stripFileExtension(params.getFile().getName());
		float[][] vertexAttr = { v };
		int[][] indices = { mesh.corners }, faces = { mesh.counts, { 0 } };
		CEGeometry.Material[] materials = { new CEGeometry.Material(null) };
		boolean asStaticModel = !Boolean.FALSE.equals(params.get("Import as static model"));
		CELayer layer = asStaticModel ? new CEStaticModelLayer() : new CEMeshLayer();
		layer.setLabel(name);
		if (params.get("targetVariant") instanceof CEVariant)
			layer.setVariant(((CEVariant) params.get("targetVariant")).getExclusiveValue());
		model.addLayer(layer);
		layer.modify(List.of(asStaticModel ? new CEStaticModel(model, name, vertexAttr, indices, faces, materials, null)
				: new Shape(model, name, vertexAttr, indices, faces, materials)), null, false);
		return List.of(layer);
	}
}
