// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.RuleFileInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public final class CGAUtilities {
	private CGAUtilities() {}

	/** The derivables of the objects: derivables themselves, those of derivable sources and of derivation contexts, each once. */
	public static IDerivable[] findDerivables(Collection<?> objects) {
		Map<IDerivable, Boolean> result = new LinkedHashMap<>();
		for (Object o : objects) {
			if (o instanceof DerivationContext) o = ((DerivationContext) o).getDerivable();
			if (o instanceof IDerivable) result.put((IDerivable) o, Boolean.TRUE);
			else if (o instanceof IDerivableSource) {
				IDerivable[] ds = ((IDerivableSource) o).getDerivables(true);
				if (ds != null) for (IDerivable d : ds) result.put(d, Boolean.TRUE);
			}
		}
		return result.keySet().toArray(new IDerivable[0]);
	}

	public static IDerivable[] findDerivables(Object[] objects) {
		return findDerivables(Arrays.asList(objects));
	}

	/** Generates each derivable in turn (a cancel stops before the next) and then counts the latch down. */
	public static void deriveMultiple(CountDownLatch latch, IDerivable... derivables) {
		GenerateJob.takeCancel();
		try {
			for (IDerivable d : derivables) {
				if (GenerateJob.takeCancel()) break;
				if (d instanceof Derivable) ((Derivable) d).derive();
			}
		} finally {
			if (latch != null) latch.countDown();
		}
	}

	/** Generates the derivables on the display thread, now (SYNC) or later (ASYNC). */
	public static void deriveMultiple(org.corebounce.threads.Exec mode, IDerivable... derivables) {
		deriveMultiple(mode, null, null, derivables);
	}

	private static final java.util.concurrent.atomic.AtomicInteger WAITING = new java.util.concurrent.atomic.AtomicInteger();

	/** True while derivations scheduled on the display thread have not started. */
	public static boolean hasWaitingDerivations() {
		return WAITING.get() > 0;
	}

	/** As {@link #deriveMultiple(CountDownLatch, IDerivable...)} on the display thread in the given mode; then runs done, if any. */
	public static void deriveMultiple(org.corebounce.threads.Exec mode, CountDownLatch latch, Runnable done, IDerivable... derivables) {
		WAITING.incrementAndGet();
		org.corebounce.threads.ExecDomain.SWT.schedule(() -> {
			WAITING.decrementAndGet();
			deriveMultiple(latch, derivables);
			if (done != null) done.run();
		}, mode);
	}

	/** Generates the derivable again if it derives automatically. */
	static void regenerate(IDerivable d) {
		if (d instanceof Derivable && d.getDeriveAutomatically()) ((Derivable) d).derive();
	}

	public static List<AbstractRuleFileInfo.CGAEntry> getStartRules(CERuleFile ruleFile, List<AbstractRuleFileInfo.CGAEntry> result) {
		RuleFileInfo info = ruleFile == null ? null : ruleFile.getInfo();
		if (info != null) result.addAll(info.getStartRules());
		return result;
	}

	/** The meshes the derivable generates: the stand-in generates no geometry, so its shape's own polygon (x, 0, z); null without one. */
	public static com.esri.prt.clients.ce.MeshWrapper[] getGeometry(IDerivable derivable) {
		if (!(derivable.getDerivableSource() instanceof CESingleDerivableSource)) return null;
		final float[] g = ((CESingleDerivableSource) derivable.getDerivableSource()).geometry;
		final float[] v = new float[g.length / 2 * 3];
		for (int i = 0; i < g.length / 2; i++) {
			v[3 * i] = g[2 * i];
			v[3 * i + 2] = g[2 * i + 1];
		}
		return new com.esri.prt.clients.ce.MeshWrapper[] { new com.esri.prt.clients.ce.MeshWrapper(v) };
	}

	/** Whether the derivable's start rule is one of the rule file's (null: of the derivable's own rule file). */
	public static boolean hasValidStartRule(CERuleFile ruleFile, IDerivable derivable) {
		if (ruleFile == null) ruleFile = CERuleFile.getRuleFile(derivable);
		RuleFileInfo info = ruleFile == null ? null : ruleFile.getInfo();
		if (info != null)
			for (AbstractRuleFileInfo.CGAEntry e : info.getStartRules())
				if (e.getName().equals(derivable.getStartRule())) return true;
		return false;
	}

	/** The start rule when the rule file declares exactly one, else null. */
	public static ISimpleAnnotated getUniqueStartRule(CERuleFile ruleFile) {
		RuleFileInfo info = ruleFile.getInfo();
		return info != null && info.getStartRules().size() == 1 ? info.getStartRules().get(0) : null;
	}

	/** The open scene editor, set by the editor itself (setTmpCEEditor). */
	private static IEditorPart ceEditor;

	public static void setTmpCEEditor(IEditorPart editor) {
		ceEditor = editor;
	}

	/** The open scene editor (there is at most one), or null. */
	public static IEditorPart getActiveCEEditor(boolean fallback) {
		return ceEditor;
	}

	public static CERuleFile getRuleFile(IEditorPart editor, IDerivable derivable) {
		return CERuleFile.getRuleFile(derivable);
	}

	/** Preference of the current scene (store "_MODEL_") telling whether edits regenerate models at once. */
	private static final String IMMEDIATE_MODE = "immediateMode";
	private static boolean immediateModeCached = true;
	private static boolean immediateMode = true;

	/** Reads the immediate-mode preference of the current scene into the cache. */
	public static void updateImmediateModeCachedValue() {
		com.talmetra.cemodel.CEModel model = com.talmetra.cemodel.CEModelProvider.getDefault().getCurrentModel();
		if (model != null) {
			org.eclipse.jface.preference.IPreferenceStore store = model.getStore("_MODEL_");
			store.setDefault(IMMEDIATE_MODE, true);
			immediateModeCached = store.getBoolean(IMMEDIATE_MODE);
		}
	}

	/** Puts the immediate mode back to the cached preference (undoing any temporary switch). */
	public static void resetImmediateMode() {
		immediateMode = immediateModeCached;
	}

	/** Sets the utilities up again for the current scene (after the previous scene's UI was disposed). */
	public static void initUtilListener() {
		updateImmediateModeCachedValue();
		resetImmediateMode();
	}

	public static boolean isImmediateMode() {
		return immediateMode;
	}

	/** A color as rule files write it: "#rrggbb". */
	public static String toRGBString(org.eclipse.swt.graphics.RGB rgb) {
		return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
	}

	/** The meshes of an asset file: for Wavefront OBJ its vertices (one mesh per object, "o" lines); null when the format is not read. */
	public static com.esri.prt.clients.ce.MeshWrapper[] getGeometry(org.eclipse.core.resources.IFile file) {
		if (file == null || file.getLocation() == null || !"obj".equalsIgnoreCase(file.getFileExtension()))
			return null;
		final List<com.esri.prt.clients.ce.MeshWrapper> meshes = new java.util.ArrayList<>();
		final List<Float> v = new java.util.ArrayList<>();
		try {
			for (String line : java.nio.file.Files.readAllLines(file.getLocation().toFile().toPath())) {
				final String[] t = line.trim().split("\\s+");
				if (t[0].equals("o") && !v.isEmpty()) {
					meshes.add(toMesh(v));
					v.clear();
				} else if (t[0].equals("v") && t.length >= 4) {
					for (int i = 1; i <= 3; i++)
						v.add(Float.parseFloat(t[i]));
				}
			}
		} catch (java.io.IOException | NumberFormatException e) {
			return null;
		}
		if (!v.isEmpty())
			meshes.add(toMesh(v));
		return meshes.toArray(new com.esri.prt.clients.ce.MeshWrapper[0]);
	}

	private static com.esri.prt.clients.ce.MeshWrapper toMesh(List<Float> v) {
		final float[] a = new float[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = v.get(i);
		return new com.esri.prt.clients.ce.MeshWrapper(a);
	}

	/** As findDerivables; create makes the derivables of sources that have none yet. */
	public static IDerivable[] findDerivables(Object[] objects, boolean create) {
		Map<IDerivable, Boolean> result = new LinkedHashMap<>();
		for (Object o : objects) {
			if (o instanceof DerivationContext) o = ((DerivationContext) o).getDerivable();
			if (o instanceof IDerivable) result.put((IDerivable) o, Boolean.TRUE);
			else if (o instanceof IDerivableSource) {
				IDerivable[] ds = ((IDerivableSource) o).getDerivables(create);
				if (ds != null) for (IDerivable d : ds) result.put(d, Boolean.TRUE);
			}
		}
		return result.keySet().toArray(new IDerivable[0]);
	}

	/** The terrain layers among the objects; the stand-in scene model has no terrain layer type, so none. */
	public static com.talmetra.cemodel.CELayer[] findTerrainLayers(Object[] objects) {
		return new com.talmetra.cemodel.CELayer[0];
	}

	/** The derivable's start rule if the rule file declares it, else (unless allowBlack) the file's first start rule. */
	public static final IStartRuleProvider GET_START_RULE = (info, derivable, allowBlack, maxCharactersFirstname) -> {
		if (info == null)
			return null;
		for (AbstractRuleFileInfo.CGAEntry e : info.getStartRules())
			if (derivable != null && e.getName().equals(derivable.getStartRule())) return e;
		return allowBlack || info.getStartRules().isEmpty() ? null : info.getStartRules().get(0);
	};

	private static final java.util.regex.Pattern STYLE = java.util.regex.Pattern.compile("^\\s*style\\s+(\\w+)");

	/** Removes the style's section (its annotations, "style" line and redefinitions up to the next style) from the rule file. */
	public static void deleteStyle(CERuleFile ruleFile, String style) {
		final org.eclipse.core.resources.IFile file = ruleFile.getIFile();
		try (java.io.InputStream in = file.getContents()) {
			final List<String> lines = new java.util.ArrayList<>(Arrays.asList(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\\R", -1)));
			int start = -1, end = lines.size();
			for (int i = 0; i < lines.size(); i++) {
				final java.util.regex.Matcher m = STYLE.matcher(lines.get(i));
				if (m.find() && start >= 0) {
					end = i;
					break;
				} else if (m.find(0) && m.group(1).equals(style))
					start = i;
			}
			if (start < 0)
				return;
			while (start > 0 && lines.get(start - 1).trim().startsWith("@"))
				start--;
			while (end < lines.size() && end > start && lines.get(end - 1).trim().startsWith("@"))
				end--;
			lines.subList(start, end).clear();
			file.setContents(new java.io.ByteArrayInputStream(String.join("\n", lines).getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, true, null);
		} catch (java.io.IOException | org.eclipse.core.runtime.CoreException e) {
			org.corebounce.rcp.Log.get(CGAUtilities.class).warning(e);
		}
	}

	/** The style the derivable uses with its rule file, "Default" when none is set. */
	public static String getBaseStyle(IDerivable derivable) {
		final CERuleFile ruleFile = CERuleFile.getRuleFile(derivable);
		final RuleFileInfo info = ruleFile == null ? null : ruleFile.getInfo();
		final String style = info == null ? null : CGAAttributeList.getStyle(derivable, info);
		return style == null ? "Default" : style;
	}

	/** Sets the style the derivable uses with its rule file (null: the default) without regenerating it. */
	public static void setBaseStyleNoUpdate(IDerivable derivable, String style) {
		final CERuleFile ruleFile = CERuleFile.getRuleFile(derivable);
		final RuleFileInfo info = ruleFile == null ? null : ruleFile.getInfo();
		if (info == null)
			return;
		final com.talmetra.cemodel.CEObjectAttributeMap map = ((com.talmetra.cemodel.ICEModelProvider) derivable).getModel().getAttributeMap();
		if (style == null)
			map.removeNoUpdate(derivable, com.talmetra.cemodel.CEObjectAttributeMap.getStyleKey(info));
		else
			map.putNoUpdate(derivable, com.talmetra.cemodel.CEObjectAttributeMap.getStyleKey(info), style);
	}

	/**
	 * Puts into the context, under the style, the attribute values the derivable is generated with in that style: the
	 * style (under styleKey), and per rule attribute the style's value, or with user attributes on the value stored for the derivable.
	 */
	public static void fillDerivationAttributes(CEModelGenerateContext ctx, IDerivable derivable, String styleKey, String style) {
		final Map<String, Object> values = new LinkedHashMap<>();
		values.put(styleKey, style);
		final CERuleFile ruleFile = CERuleFile.getRuleFile(derivable);
		final RuleFileInfo info = ruleFile == null ? null : ruleFile.getInfo();
		if (info != null)
			for (AbstractRuleFileInfo.Attribute a : info.getAttributes()) {
				final Object stored = ctx.isUser() && ctx.getModel() != null ? ctx.getModel().getAttributeMap().get(derivable, a.name) : null;
				values.put(a.name, stored != null ? stored : info.getStyleValue(style, a));
			}
		ctx.getAttributes().put(style, values);
	}

	/** Whether the row belongs to the file of the prefix; stand-in attributes are declared in the default style, which every style extends. */
	public static boolean isCGAStyleCompliant(CGAAttributeRow row, String style, String prefix) {
		return prefix.isEmpty() || row.getNameWithPrefix().startsWith(prefix + ".");
	}

	/** The styles of the rule file a new style may be based on. */
	public static String[] getBaseStyles(CERuleFile ruleFile, String style) {
		final RuleFileInfo info = ruleFile == null ? null : ruleFile.getInfo();
		return info == null ? new String[] { "Default" } : info.getDeclaredStyles().toArray(new String[0]);
	}

	/** Sets each object's rule attributes of the list back to the rule's values; userOnly: only those the user set. */
	public static void resetAttributes(com.esri.prt.clients.ce.IAttributeSourceProvider[] objects, CGAAttributeList list, com.talmetra.cemodel.CEModel model, boolean userOnly) {
		final com.talmetra.cemodel.CEObjectAttributeMap map = model.getAttributeMap();
		for (com.esri.prt.clients.ce.IAttributeSourceProvider o : objects)
			for (CGAAttributeRow row : list.get())
				if (!userOnly || com.talmetra.cemodel.CEObjectAttributeMap.isUser(com.talmetra.cemodel.CEModelUtilities.getAttributeSource(o, row.getNameWithPrefix(), map)))
					row.setSourceAndValue(o, com.talmetra.cemodel.CEObjectAttributeMap.RULE_UUID, null);
	}

	/** Gives the objects the style (of the list's rule file) as one undoable change. */
	public static void applyNewStyleWithUndo(com.esri.prt.clients.ce.IAttributeSourceProvider[] objects, String style, CGAAttributeList list, com.talmetra.cemodel.CEModel model) {
		final com.talmetra.cemodel.CEObjectAttributeMap before = new com.talmetra.cemodel.CEObjectAttributeMap(objects, model.getAttributeMap());
		for (com.esri.prt.clients.ce.IAttributeSourceProvider o : objects)
			model.getAttributeMap().putNoUpdate(o, com.talmetra.cemodel.CEObjectAttributeMap.getStyleKey(list.getInfo()), style);
		final com.talmetra.cemodel.CEObjectAttributeMap after = new com.talmetra.cemodel.CEObjectAttributeMap(objects, model.getAttributeMap());
		com.talmetra.cemodel.AttributeOperations.changeAttributes(org.corebounce.operations.OperationManager.OP.COMMIT, model, before, after, "Style " + style);
	}

	/** Appends a style extending baseStyle to the rule file, redefining each attribute as obj's current value, and gives it to the objects. */
	public static void createStyle(com.esri.prt.clients.ce.IAttributeSourceProvider[] objects, CGAAttributeList list, IDerivable obj, String description,
			String style, String baseStyle, com.talmetra.cemodel.CEModel model) {
		final StringBuilder text = new StringBuilder("\n@Description(\"" + (description == null ? "" : description) + "\")\nstyle " + style + " extends " + baseStyle + "\n");
		for (CGAAttributeRow row : list.get()) {
			final Object v = row.getValue(obj);
			text.append("attr ").append(row.getName()).append(" = ").append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v)).append('\n');
		}
		try {
			list.getRuleFile().getIFile().appendContents(new java.io.ByteArrayInputStream(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, true, null);
		} catch (org.eclipse.core.runtime.CoreException e) {
			org.corebounce.rcp.Log.get(CGAUtilities.class).warning(e);
			return;
		}
		applyNewStyleWithUndo(objects, style, list, model);
	}
}
