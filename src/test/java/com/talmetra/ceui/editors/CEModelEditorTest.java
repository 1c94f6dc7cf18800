/*
 * Opens the scene editor on a .cej file written into a temporary folder and shows its model in a
 * CETree. The tests check the tree text, an in-place rename, copy / cut / paste of a layer, the
 * variant selector and moving a layer. They also check that saving and reopening keeps labels,
 * order, rules, attribute values, materials, coordinate systems and selection sets. Workspace
 * files and workbench parts are interface proxies built by proxy, which answer only the calls
 * these tests need and null for the rest. The platform flag is set once for the class, and close
 * drains pending SWT events before disposing the shell and both editors.
 */
package com.talmetra.ceui.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CESelectionSet;
import com.talmetra.cemodel.CRSEntry;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.CustomReferenceSystem;
import com.talmetra.ceui.Activator;
import com.talmetra.coords.CoordSys;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.I18N;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.ExtensionRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scene editor on a .cej file written by hand: open, tree, rename, copy / cut / paste, save and reopen. */
class CEModelEditorTest {
	/** Two mesh layers and the guide layer every scene holds (the tool dispatcher snaps to it). */
	private static final String SCENE = SceneTreeTest.SCENE
			+ "layer com.talmetra.cemodel.guides.CEGuideLayer 00000000-0000-0000-0000-00000000000c Guides true false false - 0\n";

	@TempDir
	Path dir;
	private Shell shell;
	private CEModelEditor editor;
	private CEModel model;
	private CETree tree;

	/** The adapter manager (scene tree content) answers only while the runtime counts as started. */
	@BeforeAll
	@SuppressWarnings("unchecked")
	static void platform() throws Exception {
		SceneTreeTest.started(true);
		// the tree's drop handlers are not read from plugin.xml: the resource handler's transfer needs a running workspace
		Field points = ExtensionRegistry.class.getDeclaredField("POINTS");
		points.setAccessible(true);
		((Map<String, Object>) points.get(null)).putIfAbsent(Activator.ID + ".dropSourceHandler", Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	@AfterAll
	static void noPlatform() throws Exception {
		SceneTreeTest.started(false);
	}

	@BeforeEach
	void open() throws Exception {
		shell = new Shell(Display.getDefault());
		editor = new CEModelEditor();
		// The file holds SCENE, so each test starts from the same two mesh layers, the guide layer
		// and the variant Plan A.
		editor.deserializeModel(file("town.cej", SCENE), new NullProgressMonitor());
		model = editor.getModel();
		tree = new CETree(shell, model);
		tree.setContentProvider(new CETreeContentProvider());
		tree.setInput(model);
		// Expanding the layers creates their object rows as tree items, which treeText reads.
		tree.setExpandedElements(model.getLayers().toArray());
	}

	@AfterEach
	void close() {
		// readAndDispatch returns false once no events are pending, so the loop ends when the
		// queue is drained. An SWTException from a stale event is swallowed, and since more stays
		// true the loop goes on.
		for (boolean more = true; more;) {
			try {
				more = shell.getDisplay().readAndDispatch();
			} catch (org.eclipse.swt.SWTException e) {
				// a pending focus change for an in-place editor the test already finished
			}
		}
		shell.dispose();
		editor.dispose();
		// reopened is set only by tests that call saveAndReopen.
		if (reopened != null)
			reopened.dispose();
	}

	@Test
	void openShowsLayersAndObjectsInTheTree() {
		assertEquals("[Streets: Street0 Street1, Lots: Lot0 Lot1 Lot2]", treeText());
		assertEquals("Street0", model.getAttributeMap().getStringVal(model.getLayers().get(0).getLayerObjects().get(0), "/ce/name"));
		assertEquals("Plan A", model.getVariants().get(0).getName());
	}

	@Test
	void renameALayerInTheTree() {
		tree.editItemLabel(tree.getEditor(), model.getLayers().get(0));
		// The in-place editor is a Composite placed as the tree's first child, with the Text as
		// its own first child.
		Text text = (Text) ((Composite) tree.getTree().getChildren()[0]).getChildren()[0];
		text.setText("Roads");
		Event enter = new Event();
		// A Return traverse commits the typed label, so the refreshed tree shows Roads.
		enter.detail = SWT.TRAVERSE_RETURN;
		text.notifyListeners(SWT.Traverse, enter);
		tree.refresh();
		assertEquals("[Roads: Street0 Street1, Lots: Lot0 Lot1 Lot2]", treeText());
	}

	@Test
	void copyPasteAndCutPasteInTheHierarchy() throws Exception {
		CELayer lots = model.getLayers().get(1);
		editor.copyHierarchySelection(part(lots));
		assertTrue(CEModelEditor.hasClipboardData());
		paste();
		// The scene has five layers (Streets, Lots, Guides, Scene Light, Panorama, as the labels
		// below show), so the pasted copy of Lots is the sixth, at index 5, with its three lots.
		assertEquals(6, model.getLayers().size());
		assertEquals(3, model.getLayers().get(5).getLayerObjectCount());

		// Cutting removes the original Lots layer and puts it on the clipboard, so the next paste
		// adds a second pasted layer.
		editor.cutSelection(part(lots));
		assertFalse(model.getLayers().contains(lots));
		paste();
		// Both pasted layers carry the paste suffix, and no plain Lots layer is left.
		assertEquals(List.of("Streets", "Guides", "Scene Light", "Panorama", "Lots " + I18N.PASTE.value(), "Lots " + I18N.PASTE.value()), labels(model.getLayers()));
	}

	@Test
	void nothingToPasteAfterCopyingAnEmptySelection() {
		// part with no elements gives an empty selection, so nothing reaches the clipboard and the
		// paste action stays disabled.
		editor.copyHierarchySelection(part());
		assertFalse(CEModelEditor.hasClipboardData());
		assertFalse(CEModelEditor.PASTE_ACTION.isEnabled());
	}

	@Test
	void theVariantSelectorDropsTheItemsOfVariantsRemovedTogether() {
		com.talmetra.cemodel.CEVariants variants = model.getVariants();
		// Two more variants give the selector three variant items before the list is cut down to
		// one.
		variants.addNewVariant("Plan B", "B");
		variants.addNewVariant("Plan C", "C");
		VariantSelector selector = new VariantSelector(shell, variants, part());
		ToolBar bar = (ToolBar) ((Composite) selector.getControl()).getChildren()[0];
		// e.g. the variants of a script's new order that names only the first
		variants.setVariants(List.of(variants.get(0)));
		List<Object> items = new ArrayList<>();
		for (ToolItem item : bar.getItems())
			items.add(item.getData());
		// the default-objects check box, the separator, the one variant, the add button
		assertEquals(java.util.Arrays.asList(null, null, variants.get(0), null), items);
	}

	@Test
	void saveAndReopenGivesTheSameScene() throws Exception {
		model.getLayers().get(1).setLabel("Parcels");
		CEModel scene = saveAndReopen();
		assertEquals("[Streets: Street0 Street1, Parcels: Lot0 Lot1 Lot2]", treeText());
		// The Streets line of SCENE ends in 0, and that last field is read back as the layer's
		// variant.
		assertEquals(0L, scene.getLayers().get(0).getVariant());
		assertEquals("Plan A", scene.getVariants().get(0).getName());
	}

	@Test
	void aMovedLayerKeepsItsPlaceInTheTreeAndTheSavedScene() throws Exception {
		// as a drop in the tree moves it: to the first place of the root group
		tree.getTreeAdapter().addElementAtIndex(null, model.getLayers().get(1), 0);
		tree.refresh();
		assertEquals("[Lots: Lot0 Lot1 Lot2, Streets: Street0 Street1]", treeText());
		// The reopened scene is shown in the same tree, so this assertion reads the order from the
		// saved file.
		saveAndReopen();
		assertEquals("[Lots: Lot0 Lot1 Lot2, Streets: Street0 Street1]", treeText());
	}

	@Test
	void saveAndReopenKeepsRuleAssignmentUserValuesMaterialsAndCoordinateSystems() throws Exception {
		// The first lot's first derivable carries the rule assignment, seed and user value that
		// are checked after reopening.
		IDerivable lot = ((IDerivableSource) model.getLayers().get(1).getLayerObjects().get(0)).getDerivables(false)[0];
		// a texture path entered in the shape's material table
		com.talmetra.cemodel.CEGeometry.setMaterials((com.talmetra.cemodel.CEGeometry) model.getLayers().get(1).getLayerObjects().get(0),
				new com.talmetra.cemodel.CEGeometry.Material[] { new com.talmetra.cemodel.CEGeometry.Material("/p/assets/roof.png") });
		lot.setRuleBase("rules/lot.cga");
		lot.setStartRule("Lot");
		lot.setSeed(42);
		model.getAttributeMap().put(lot, "height", 20.0);
		// A custom reference system named Plaza with origin (1, 2, 3) is added to the scene's set,
		// to be found by name after reopening.
		model.getCRSSet().add(new CRSEntry(model, "Plaza", new CustomReferenceSystem().setOrigin(new Vector3Df(1, 2, 3))));
		CEModel scene = saveAndReopen();
		IDerivable again = ((IDerivableSource) scene.getLayers().get(1).getLayerObjects().get(0)).getDerivables(false)[0];
		// One list compares rule file, start rule, seed and the height value at once.
		assertEquals(List.of("rules/lot.cga", "Lot", 42, 20.0), List.of(again.getRuleBase(), again.getStartRule(), again.getSeed(), scene.getAttributeMap().get(again, "height")));
		assertEquals(new Vector3Df(1, 2, 3), scene.getCRSSet().getObjectSet("Plaza").getCRS().getOrigin());
		assertEquals("/p/assets/roof.png", ((com.talmetra.cemodel.CEGeometry) scene.getLayers().get(1).getLayerObjects().get(0)).getMaterials()[0].getWSTexturePath());
	}

	@Test
	void saveAndReopenKeepsSelectionSetsAndTheSceneCoordinateSystem() throws Exception {
		List<ICELayerObject> lots = model.getLayers().get(1).getLayerObjects();
		// The set holds the first and third lot. After reopening, the same positions, in that
		// order, are expected from the reopened layer.
		model.getSelectionSets().add(new CESelectionSet(model, "corner lots", new Object[] { lots.get(0), lots.get(2) }));
		model.setSceneCS(new CoordSys("EPSG:2056"));
		CEModel scene = saveAndReopen();
		List<ICELayerObject> again = scene.getLayers().get(1).getLayerObjects();
		assertEquals(List.of(again.get(0), again.get(2)), List.of(scene.getSelectionSets().getObjectSet("corner lots").getChildren(null)));
		assertEquals("EPSG:2056", scene.getSceneCS().getAuthorityAndCode());
	}

	/**
	 * Set by saveAndReopen and disposed in close; it stays null in tests that do not save.
	 */
	private CEModelEditor reopened;

	/** Saves the scene, opens the file in a new editor (disposed after the test) and shows its scene in the tree. */
	private CEModel saveAndReopen() throws Exception {
		// The target file starts empty; the reopen below reads the scene back from it after the
		// editor's setContents.
		IFile saved = file("saved.cej", "");
		editor.setContents(saved, null);
		reopened = new CEModelEditor();
		reopened.deserializeModel(saved, new NullProgressMonitor());
		// Pointing the existing tree at the reopened model makes treeText report the saved scene
		// instead of the edited one.
		tree.setInput(reopened.getModel());
		tree.setExpandedElements(reopened.getModel().getLayers().toArray());
		return reopened.getModel();
	}

	/** Pastes the editor's hierarchy clipboard into the scene root, as pasteHierarchyClipboard does for the active part. */
	private void paste() throws Exception {
		// hierarchyClipboard is a private static field of CEModelEditor, so it is read with
		// reflection and get(null).
		Field clipboard = CEModelEditor.class.getDeclaredField("hierarchyClipboard");
		clipboard.setAccessible(true);
		// The empty array means no target elements, so the clipboard's layer group goes into the
		// scene root.
		EditOperations.paste(OperationManager.OP.COMMIT, model, new EditOperations.HierarchyPasteState(model, tree.getTreeAdapter(),
				new Object[0], null, (CELayerGroup) clipboard.get(null), null));
	}

	private String treeText() {
		List<String> layers = new ArrayList<>();
		for (TreeItem layer : tree.getTree().getItems()) {
			// Each layer row becomes its label, a colon, then the labels of its object rows, e.g.
			// Streets: Street0 Street1.
			StringBuilder sb = new StringBuilder(layer.getText() + ":");
			for (TreeItem object : layer.getItems())
				sb.append(' ').append(object.getText());
			layers.add(sb.toString());
		}
		return layers.toString();
	}

	private static List<String> labels(List<CELayer> layers) {
		List<String> result = new ArrayList<>();
		layers.forEach(l -> result.add(l.getLabel()));
		return result;
	}

	/** A part whose selection is the given elements; the scene's selection is set to them too. */
	private IWorkbenchPart part(Object... selected) {
		model.getSelectionProvider().setSelection(new StructuredSelection(selected));
		// The site's selection provider is the scene's own, so the part's selection and the
		// scene's are the same.
		ISelectionProvider provider = model.getSelectionProvider();
		// Every other method of the site and of the part answers null.
		IWorkbenchPartSite site = proxy(IWorkbenchPartSite.class, (m, a) -> m.equals("getSelectionProvider") ? provider : null);
		return proxy(IWorkbenchPart.class, (m, a) -> m.equals("getSite") ? site : null);
	}

	/** A workspace file kept in the temporary folder. */
	private IFile file(String name, String content) throws Exception {
		Path path = dir.resolve(name);
		Files.writeString(path, content);
		// Reads and writes go to the real file under the temporary folder. setContents and create
		// copy the whole input stream over it, and other calls answer null.
		return proxy(IFile.class, (m, a) -> {
			switch (m) {
			case "getName": return name;
			case "exists": return Files.exists(path);
			case "getContents": return Files.newInputStream(path);
			case "setContents": case "create": Files.write(path, ((InputStream) a[0]).readAllBytes()); return null;
			case "getFullPath": case "getLocation": return org.eclipse.core.runtime.IPath.fromOSString(path.toString());
			case "getModificationStamp": return Files.getLastModifiedTime(path).toMillis();
			default: return null;
			}
		});
	}

	interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		// hashCode, equals and toString are answered here by identity and the type's simple name,
		// so the proxies act as distinct objects in maps and sets. Every other call goes to answer
		// with the method's name and arguments.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0]
						: m.getName().equals("toString") ? type.getSimpleName() : answer.answer(m.getName(), a));
	}
}
