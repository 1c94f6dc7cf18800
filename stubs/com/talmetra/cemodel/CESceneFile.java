// Stand-in for the host's scene file format, written from the plug-in's calls (CEModelProvider document load / store).
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.lib3d2.C3DColor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.RGB;

/**
 * A .cej scene as plain text, one record per line, fields separated by one blank (a blank, tab,
 * newline or backslash inside a field is written \s, \t, \n, \\; an empty field is \0):
 *
 * <pre>
 * CEJ 1 0
 * scene &lt;name&gt;
 * variant &lt;id&gt; &lt;bit mask&gt; &lt;r&gt; &lt;g&gt; &lt;b&gt; &lt;name&gt;        (in order)
 * activeVariant &lt;0 = none, else 1 + index&gt; &lt;default objects visible&gt;
 *         (the &lt;variant&gt; of a group or layer below, see CEVariant: bit 0 set, a scenario object, shown in the
 *         variants of its other bits only; bit 0 clear, a default object, shown in all variants but those of its
 *         other bits: 0 is a layer of every variant)
 * store &lt;store&gt; &lt;key&gt; &lt;value&gt;
 * group &lt;label&gt; &lt;visible&gt; &lt;locked&gt; &lt;expanded&gt; &lt;variant&gt;   ... end   (nested hierarchy)
 * layer &lt;type&gt; &lt;uuid&gt; &lt;label&gt; &lt;visible&gt; &lt;locked&gt; &lt;colored&gt; &lt;r,g,b | -&gt; &lt;variant&gt; [&lt;show network&gt; &lt;show blocks&gt;]
 *         (a graph layer: whether its network and its blocks are shown; both are when left out)
 * shape &lt;uuid&gt; &lt;label&gt; &lt;x,y,z,...&gt; &lt;corners per face,...&gt; &lt;vertex index per corner,...&gt;   (objects of the layer above)
 * model ...   (as shape: a static model, in a static model layer)
 * materials &lt;first face of each material,...&gt; &lt;texture path of each material&gt;...   (of the shape or model above; left out
 *         for one material without texture)
 * rule &lt;uuid&gt; &lt;sub-object id&gt; &lt;rule file&gt; &lt;start rule&gt; &lt;seed&gt; &lt;generated&gt;   (a derivable of the object above)
 * node &lt;uuid&gt; &lt;x,y,z&gt;   (in a graph layer)
 * segment &lt;uuid&gt; &lt;node uuid&gt; &lt;node uuid&gt; &lt;handle at the first node&gt; &lt;handle at the second node&gt;
 *         (a handle: STRAIGHT, SMOOTH or FREE:x,y,z in units of the segment's length)
 * attr &lt;uuid&gt; &lt;sub-object id&gt; &lt;name&gt; &lt;type b|f|i|s|B|F|S&gt; &lt;value (arrays: elements separated by blanks)&gt;
 * sources &lt;uuid&gt; ...   (after a legacy model layer: the objects its models were generated from; they derive again on load)
 * crs &lt;name&gt; &lt;16 numbers of the axes, row by row&gt; &lt;x,y,z of the origin&gt;   (a coordinate system of the scene)
 * selectionSet &lt;name&gt; &lt;uuid of a member&gt; ...   (in order, after the layers)
 * </pre>
 * The scene's own coordinate system is the store record of _MODEL_ sceneCS (its description, e.g. EPSG:2056).
 * A scene read without guide, light or panorama layer gets them.
 */
final class CESceneFile {
	static final int MAJOR = 1, MINOR = 0;

	private CESceneFile() {}

	/** A shape read from a scene file. */
	static final class Shape extends CEGeometry {
		Shape(CEModel model, String label, float[] vertices, int[] faceCounts, int[] corners, UUID uuid) {
			super(model, label, new float[][] { vertices }, new int[][] { corners }, new int[][] { faceCounts, { 0 } },
					new Material[] { new Material(null) }, uuid);
			derivables = new IDerivable[] { new com.talmetra.cga.Derivable(0, this) };
		}

		@Override
		public IDerivable[] getDerivables(boolean create) {
			if (derivables == null && create)
				derivables = new IDerivable[] { new com.talmetra.cga.Derivable(0, this) };
			return derivables;
		}
	}

	/** A graph node read from a scene file. */
	static final class Node extends CEGraphNode<Segment> {
		Node(CEModel model, float[] position, UUID uuid) {
			super(model, position);
			setUUID(uuid);
		}

		@Override public Node copy() { return new Node(getModel(), getPosition(), UUID.randomUUID()); }
		@Override public IDerivable[] getDerivables(boolean create) { return new IDerivable[0]; }
		@Override public void setDerivables(IDerivable[] derivables) {}
		@Override public String toString() { return "Node"; }
	}

	/** A graph segment read from a scene file. */
	static final class Segment extends CEGraphEdge<Node> {
		Segment(CEModel model, Node node0, Node node1, UUID uuid) {
			super(model, node0, node1);
			setUUID(uuid);
		}

		@Override public Segment copy() { return new Segment(getModel(), getNode0(), getNode1(), UUID.randomUUID()); }
		@Override public IDerivable[] getDerivables(boolean create) { return new IDerivable[0]; }
		@Override public void setDerivables(IDerivable[] derivables) {}
		@Override public String toString() { return "Segment"; }
	}

	// --- writing ---

	static void write(CEModel model, Writer out) throws IOException {
		out.write("CEJ " + MAJOR + " " + MINOR + "\n");
		line(out, "scene", model.getName());
		CEVariants variants = model.getVariants();
		for (CEVariant v : variants.getVariants())
			line(out, "variant", v.getId(), Long.toString(v.getMask()), Integer.toString(v.getColor().red),
					Integer.toString(v.getColor().green), Integer.toString(v.getColor().blue), v.getName());
		line(out, "activeVariant", Integer.toString(variants.getActiveVariantNamesIndex()),
				Boolean.toString(variants.isDefaultObjectsVisible()));
		for (String storeName : model.getStoreNames()) {
			PreferenceStore store = model.getStore(storeName);
			for (String key : store.preferenceNames())
				line(out, "store", storeName, key, store.getString(key));
		}
		for (CRSEntry crs : model.getCRSSet().getObjectSets())
			line(out, "crs", crs.getName(), join(crs.getCRS().getBasis().m), join(crs.getCRS().getOrigin().c));
		writeChildren(model, CEModel.getCEModelTreeAdapter(model).getRoot(), out);
		for (CELayer layer : model.getLayers())
			if (CELayerGroup.parentOf(layer) == null)
				writeLayer(model, layer, out);
		for (CESelectionSet set : model.getSelectionSets().getObjectSets()) {
			List<String> fields = new ArrayList<>(List.of("selectionSet", set.getName()));
			for (Object o : set.getObjects())
				fields.add(((ICELayerObject) o).getUUID().toString());
			line(out, fields.toArray(new String[0]));
		}
	}

	private static void writeChildren(CEModel model, CELayerGroup group, Writer out) throws IOException {
		for (Object child : group.getChildren(null)) {
			if (child instanceof CELayerGroup) {
				CELayerGroup g = (CELayerGroup) child;
				line(out, "group", g.getLabel(), Boolean.toString(g.isVisible()), Boolean.toString(g.isLocked()),
						Boolean.toString(g.isExpanded()), Long.toString(g.getVariant()));
				writeChildren(model, g, out);
				line(out, "end");
			} else if (child instanceof CELayer) {
				writeLayer(model, (CELayer) child, out);
			}
		}
	}

	private static void writeLayer(CEModel model, CELayer layer, Writer out) throws IOException {
		C3DColor color = layer.getColorNoFlag();
		List<String> record = new ArrayList<>(java.util.Arrays.asList("layer", layer.getClass().getName(), layer.getUUID().toString(), layer.getLabel(),
				Boolean.toString(layer.isVisible()), Boolean.toString(layer.isLocked()), Boolean.toString(layer.isColored()),
				color == null ? "-" : color.getRGB().red + "," + color.getRGB().green + "," + color.getRGB().blue,
				Long.toString(layer.getVariant())));
		// a graph layer's network and blocks (its sublayers) shown or not
		for (Object sublayer : layer instanceof CEGraphLayer ? layer.getChildren(null) : new Object[0])
			record.add(Boolean.toString(((CELayer.ISublayerWorkbenchAdapter) sublayer).isVisible()));
		line(out, record.toArray(new String[0]));
		Object sources = model.getData(CEModelLayer.class, layer.getUUID().toString()).get("srcUUIDS");
		if (layer instanceof CEModelLayer && sources instanceof UUID[]) {
			List<String> fields = new ArrayList<>(List.of("sources"));
			for (UUID uuid : (UUID[]) sources)
				fields.add(uuid.toString());
			line(out, fields.toArray(new String[0]));
		}
		writeAttributes(model, layer, out);
		for (ICELayerObject o : layer.getLayerObjects()) {
			if (o instanceof CEGeometry) {
				CEGeometry g = (CEGeometry) o;
				line(out, o instanceof com.talmetra.cga.CEStaticModel ? "model" : "shape", g.getUUID().toString(), g.getLabel(),
						join(g.getVertexAttr()[0]), join(g.getFaces()[0]), join(g.getIndices()[0]));
				CEGeometry.Material[] materials = g.getMaterials();
				if (materials != null && (materials.length > 1 || materials[0].getTexture() != null)) {
					List<String> fields = new ArrayList<>(List.of("materials", join(g.getFaces()[1])));
					for (CEGeometry.Material m : materials)
						fields.add(m.getTexture());
					line(out, fields.toArray(new String[0]));
				}
			} else if (o instanceof CEGraphNode)
				line(out, "node", o.getUUID().toString(), join(((CEGraphNode<?>) o).getPosition()));
			else
				continue;
			writeAttributes(model, o, out);
			IDerivable[] derivables = o instanceof IDerivableSource ? ((IDerivableSource) o).getDerivables(false) : null;
			for (IDerivable d : derivables == null ? new IDerivable[0] : derivables) {
				line(out, "rule", d.getUUID().toString(), Integer.toString(d.getSubObjId()), d.getRuleBase(), d.getStartRule(),
						Integer.toString(d.getSeed()), Boolean.toString(d.getDeriveAutomatically()));
				if (d != o)
					writeAttributes(model, d, out);
			}
		}
		// the segments after all nodes, which they name
		for (ICELayerObject o : layer.getLayerObjects()) {
			if (o instanceof CEGraphEdge) {
				CEGraphEdge<?> e = (CEGraphEdge<?>) o;
				line(out, "segment", e.getUUID().toString(), e.getNode0().getUUID().toString(), e.getNode1().getUUID().toString(),
						handle(e, true), handle(e, false));
				writeAttributes(model, e, out);
			}
		}
	}

	private static String handle(CEGraphEdge<?> e, boolean forward) {
		CEGraphEdge.CurveHandleState state = e.getCurveHandleState(forward);
		return state == CEGraphEdge.CurveHandleState.FREE ? state + ":" + join(e.getCurveHandle(null, forward).c) : state.toString();
	}

	private static void writeAttributes(CEModel model, IAttributeObject object, Writer out) throws IOException {
		CEObjectAttributeMap map = model.getAttributeMap();
		Set<String> names = map.getNames(object.getUUID(), object.getSubObjId(), new LinkedHashSet<>());
		for (String name : names) {
			Object value = map.get(object, name);
			List<String> fields = new ArrayList<>(List.of("attr", object.getUUID().toString(),
					Integer.toString(object.getSubObjId()), name));
			if (value instanceof Object[]) {
				Object[] array = (Object[]) value;
				String type = array.length > 0 && array[0] instanceof Boolean ? "B" : array.length > 0 && array[0] instanceof Number ? "F" : "S";
				fields.add(type);
				for (Object e : array)
					fields.add(String.valueOf(e));
			} else if (value != null) {
				fields.add(value instanceof Boolean ? "b" : value instanceof Integer ? "i" : value instanceof Number ? "f" : "s");
				fields.add(String.valueOf(value));
			} else
				continue;
			line(out, fields.toArray(new String[0]));
		}
	}

	private static String join(float[] a) {
		StringBuilder sb = new StringBuilder();
		for (float f : a)
			sb.append(sb.length() == 0 ? "" : ",").append(f);
		return sb.toString();
	}

	private static String join(int[] a) {
		StringBuilder sb = new StringBuilder();
		for (int i : a)
			sb.append(sb.length() == 0 ? "" : ",").append(i);
		return sb.toString();
	}

	private static void line(Writer out, String... fields) throws IOException {
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				out.write(' ');
			out.write(escape(fields[i]));
		}
		out.write('\n');
	}

	static String escape(String s) {
		if (s == null || s.isEmpty())
			return "\\0";
		return s.replace("\\", "\\\\").replace(" ", "\\s").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	static String unescape(String s) {
		if (s.equals("\\0"))
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 's' ? ' ' : n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	// --- reading ---

	/** Reads a scene; the name is used when the file names none. */
	static CEModel read(Reader in, String name) throws IOException {
		BufferedReader reader = new BufferedReader(in);
		String header = reader.readLine();
		if (header == null || !header.startsWith("CEJ "))
			throw new IOException("Not a scene file: " + name);
		List<String[]> records = new ArrayList<>();
		for (String l = reader.readLine(); l != null; l = reader.readLine()) {
			if (l.isBlank() || l.startsWith("#"))
				continue;
			String[] f = l.trim().split(" ");
			for (int i = 0; i < f.length; i++)
				f[i] = unescape(f[i]);
			records.add(f);
		}
		for (String[] f : records)
			if (f[0].equals("scene") && f.length > 1)
				name = f[1];
		CEModel model = new CEModel(name);
		CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(model);
		Deque<CELayerGroup> groups = new ArrayDeque<>();
		groups.push(tree.getRoot());
		CELayer layer = null;
		List<ICELayerObject> objects = new ArrayList<>();
		java.util.Map<UUID, Node> nodes = new java.util.HashMap<>();
		List<CEModelLayer> legacy = new ArrayList<>();
		int active = 0;
		boolean defaultVisible = true;
		try {
			for (String[] f : records) {
				switch (f[0]) {
				case "variant": {
					CEVariant v = new CEVariant(f[6], f[1], new RGB(Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])));
					v.mask = Long.parseLong(f[2]);
					model.getVariants().addVariant(v, model.getVariants().size());
					break;
				}
				case "activeVariant":
					active = Integer.parseInt(f[1]);
					defaultVisible = Boolean.parseBoolean(f[2]);
					break;
				case "store":
					model.getStore(f[1]).setValue(f[2], f.length > 3 ? f[3] : "");
					break;
				case "group": {
					layer = flush(layer, objects);
					CELayerGroup g = new CELayerGroup(model, f[1]);
					g.setVisible(Boolean.parseBoolean(f[2]));
					g.setLocked(Boolean.parseBoolean(f[3]), null);
					g.setExpanded(Boolean.parseBoolean(f[4]));
					g.setVariant(Long.parseLong(f[5]));
					groups.peek().addChild(g);
					groups.push(g);
					break;
				}
				case "end":
					layer = flush(layer, objects);
					if (groups.size() > 1)
						groups.pop();
					break;
				case "layer": {
					layer = flush(layer, objects);
					layer = createLayer(f[1]);
					layer.setUUID(UUID.fromString(f[2]));
					layer.setLabel(f[3]);
					groups.peek().addChild(layer);
					model.addLayer(layer);
					layer.setVisible(Boolean.parseBoolean(f[4]));
					layer.setLocked(Boolean.parseBoolean(f[5]), null);
					if (!f[7].equals("-")) {
						String[] c = f[7].split(",");
						layer.setColor(new C3DColor(new RGB(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]))));
					}
					layer.setColored(Boolean.parseBoolean(f[6]));
					layer.setVariant(Long.parseLong(f[8]));
					for (int i = 9; i < f.length && layer instanceof CEGraphLayer; i++) {
						CELayer.ISublayerWorkbenchAdapter sublayer = (CELayer.ISublayerWorkbenchAdapter) layer.getChildren(null)[i - 9];
						if (sublayer.isVisible() != Boolean.parseBoolean(f[i]))
							sublayer.toggleVisibility(null);
					}
					if (layer instanceof CEModelLayer)
						legacy.add((CEModelLayer) layer);
					break;
				}
				case "shape":
					objects.add(new Shape(model, f[2], floats(f[3]), ints(f[4]), ints(f[5]), UUID.fromString(f[1])));
					break;
				case "model":
					objects.add(new com.talmetra.cga.CEStaticModel(model, f[2], new float[][] { floats(f[3]) }, new int[][] { ints(f[5]) },
							new int[][] { ints(f[4]), { 0 } }, new CEGeometry.Material[] { new CEGeometry.Material(null) }, UUID.fromString(f[1])));
					break;
				case "materials": {
					CEGeometry.Material[] materials = new CEGeometry.Material[f.length - 2];
					for (int i = 2; i < f.length; i++)
						materials[i - 2] = new CEGeometry.Material(f[i].isEmpty() ? null : f[i]);
					CEGeometry.setMaterials((CEGeometry) objects.get(objects.size() - 1), materials, ints(f[1]));
					break;
				}
				case "node": {
					Node node = new Node(model, floats(f[2]), UUID.fromString(f[1]));
					nodes.put(node.getUUID(), node);
					objects.add(node);
					break;
				}
				case "segment": {
					Segment segment = new Segment(model, nodes.get(UUID.fromString(f[2])), nodes.get(UUID.fromString(f[3])), UUID.fromString(f[1]));
					setHandle(segment, true, f[4]);
					setHandle(segment, false, f[5]);
					objects.add(segment);
					break;
				}
				case "rule": {
					layer = flush(layer, objects);
					IAttributeObject o = model.findObject(UUID.fromString(f[1]), Integer.parseInt(f[2]));
					if (o instanceof IDerivable) {
						IDerivable d = (IDerivable) o;
						d.setRuleBase(f[3]);
						d.setStartRule(f[4]);
						d.setSeed(Integer.parseInt(f[5]));
						d.setDeriveAutomatically(Boolean.parseBoolean(f[6]));
					}
					break;
				}
				case "crs": {
					org.corebounce.math.Matrix4x4f basis = new org.corebounce.math.Matrix4x4f();
					System.arraycopy(floats(f[2]), 0, basis.m, 0, 16);
					model.getCRSSet().add(new CRSEntry(model, f[1],
							new CustomReferenceSystem().setBasis(basis).setOrigin(new org.corebounce.math.Vector3Df(floats(f[3])))));
					break;
				}
				case "sources": {
					UUID[] sources = new UUID[f.length - 1];
					for (int i = 1; i < f.length; i++)
						sources[i - 1] = UUID.fromString(f[i]);
					model.getData(CEModelLayer.class, layer.getUUID().toString()).put("srcUUIDS", sources);
					break;
				}
				case "attr":
					layer = flush(layer, objects);
					putAttribute(model, f);
					break;
				case "selectionSet": {
					layer = flush(layer, objects);
					List<Object> members = new ArrayList<>();
					for (int i = 2; i < f.length; i++)
						members.add(model.findObject(UUID.fromString(f[i])));
					model.getSelectionSets().add(new CESelectionSet(model, f[1], members.toArray()));
					break;
				}
				default:
					break;
				}
			}
			flush(layer, objects);
			model.addSceneLayers();
		} catch (RuntimeException e) {
			model.dispose();
			throw new IOException("Broken scene file " + name + ": " + e, e);
		}
		if (!legacy.isEmpty())
			model.setRegenerateLayers(legacy);
		model.getVariants().setDefaultObjectsVisible(defaultVisible);
		model.getVariants().setActiveVariant(active > 0 && active <= model.getVariants().size() ? model.getVariants().get(active - 1) : null);
		return model;
	}

	/** Hands the objects read so far to their layer. */
	private static CELayer flush(CELayer layer, List<ICELayerObject> objects) {
		if (layer != null && !objects.isEmpty()) {
			layer.modify(new ArrayList<>(objects), null, false);
			objects.clear();
		}
		return layer;
	}

	private static void setHandle(CEGraphEdge<?> segment, boolean forward, String handle) {
		if (handle.startsWith("FREE:"))
			segment.setCurveHandleFree(new org.corebounce.math.Vector3Df(floats(handle.substring(5))), forward);
		else if (handle.equals("SMOOTH"))
			segment.setCurveHandleSmooth(forward);
	}

	private static CELayer createLayer(String type) {
		CELayer layer = CELayerFactory.createLayer(type);
		if (layer != null)
			return layer;
		try {
			return CELayerFactory.createLayer(Class.forName(type).asSubclass(CELayer.class));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("unknown layer type " + type, e);
		}
	}

	private static void putAttribute(CEModel model, String[] f) {
		UUID uuid = UUID.fromString(f[1]);
		IAttributeObject object = model.findObject(uuid, Integer.parseInt(f[2]));
		if (object == null)
			return;
		String type = f[4];
		Object value;
		if (Character.isUpperCase(type.charAt(0))) {
			Object[] array = new Object[f.length - 5];
			for (int i = 0; i < array.length; i++)
				array[i] = value(type.toLowerCase(), f[5 + i]);
			value = array;
		} else
			value = value(type, f.length > 5 ? f[5] : "");
		model.getAttributeMap().putNoUpdate(object, f[3], value);
	}

	private static Object value(String type, String s) {
		switch (type) {
		case "b":
			return Boolean.valueOf(s);
		case "i":
			return Integer.valueOf(s);
		case "f":
			return Double.valueOf(s);
		default:
			return s;
		}
	}

	private static float[] floats(String s) {
		if (s.isEmpty())
			return new float[0];
		String[] p = s.split(",");
		float[] r = new float[p.length];
		for (int i = 0; i < p.length; i++)
			r[i] = Float.parseFloat(p[i]);
		return r;
	}

	private static int[] ints(String s) {
		if (s.isEmpty())
			return new int[0];
		String[] p = s.split(",");
		int[] r = new int[p.length];
		for (int i = 0; i < p.length; i++)
			r[i] = Integer.parseInt(p[i]);
		return r;
	}

	/** The format version in the file's first line: {major, minor}; {0, 0} for a file that is no scene. */
	static int[] readVersion(File file) throws IOException {
		try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String header = r.readLine();
			String[] f = header == null ? new String[0] : header.split(" ");
			if (f.length < 3 || !f[0].equals("CEJ"))
				return new int[] { 0, 0 };
			return new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) };
		}
	}
}
