/*
 * Reads a hand-written .cej scene through the model provider into a CETreeViewer and checks the
 * tree rows and a save and reread. Further tests cover the light editor dialog, the tree's
 * selection after a click on a row's mark, and street graph and static model records run through
 * the curve and align commands. The last covers a street network hidden by script. The class
 * switches the runtime's initialized flag on for its tests and off after them, and
 * CEModelEditorTest reuses both SCENE and started. Files are IFile proxies over a temporary
 * folder, and show sets a label provider for each model before rendering the rows as text.
 */
package com.talmetra.ceui.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphEdge.CurveHandleState;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.environment.CELightLayer;
import com.talmetra.ceui.ScriptInterfaceLayers;
import com.talmetra.ceui.algos.GraphAlignAttributes;
import com.talmetra.ceui.algos.StaticModelAlignAttributes;
import com.talmetra.ceui.commands.AlignCommands;
import com.talmetra.ceui.commands.SetCurveCommand;
import com.talmetra.ceui.commands.TestScenes;
import com.talmetra.ceui.commands.selection.SelectLayerObjectsCommand;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.Vector3Df;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A .cej scene file written by hand, shown in the scene tree (viewer, content and label providers), saved and read again; its light edited. */
class SceneTreeTest {
	private static final String MESH = "com.talmetra.ceshape.CEMeshLayer";
	/**
	 * One variant named Plan A (the \s is read back as a space), then the Streets layer with two
	 * shapes and a /ce/name attribute on the first, and the Lots layer with three shapes. The last
	 * field of each layer line comes back as that layer's variant, 0 and 2.
	 */
	static final String SCENE = "CEJ 1 0\nscene Town\nvariant v1 2 255 0 0 Plan\\sA\nactiveVariant 0 true\n"
			+ "layer " + MESH + " 00000000-0000-0000-0000-00000000000a Streets true false false - 0\n"
			+ "shape 00000000-0000-0000-0000-000000000001 Street0 0,0,0,1,0,0,1,0,1 3 0,1,2\n"
			+ "attr 00000000-0000-0000-0000-000000000001 -1 /ce/name s Street0\n"
			+ "shape 00000000-0000-0000-0000-000000000002 Street1 2,0,0,3,0,0,3,0,1 3 0,1,2\n"
			+ "layer " + MESH + " 00000000-0000-0000-0000-00000000000b Lots true false false - 2\n"
			+ "shape 00000000-0000-0000-0000-000000000003 Lot0 0,0,5,1,0,5,1,0,6 3 0,1,2\n"
			+ "shape 00000000-0000-0000-0000-000000000004 Lot1 2,0,5,3,0,5,3,0,6 3 0,1,2\n"
			+ "shape 00000000-0000-0000-0000-000000000005 Lot2 4,0,5,5,0,5,5,0,6 3 0,1,2\n";

	@TempDir
	Path dir;
	private Shell shell;
	private CETreeViewer viewer;

	/** The adapter manager (scene tree content) answers only while the runtime counts as started. */
	@BeforeAll
	static void platform() throws Exception {
		started(true);
	}

	@AfterAll
	static void noPlatform() throws Exception {
		started(false);
	}

	static void started(boolean started) throws Exception {
		// initialized is a private field of InternalPlatform, so reflection writes it on the
		// default instance.
		Field initialized = InternalPlatform.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(InternalPlatform.getDefault(), started);
	}

	@BeforeEach
	void shell() {
		shell = new Shell(Display.getDefault());
		viewer = new CETreeViewer(shell, SWT.MULTI);
		// Only the content provider is set here; show adds the label provider once the model is
		// known.
		viewer.setContentProvider(new CETreeContentProvider());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	@Test
	void openShowsLayersAndObjectsInTheTree() throws Exception {
		CEModel model = CEModelProvider.getDefault().getDocument(file("town.cej", SCENE), null);
		// The Guides, Scene Light and Panorama layers are not in the file and are added with no
		// objects.
		assertEquals("[Streets: Street0 Street1, Lots: Lot0 Lot1 Lot2, Guides:, Scene Light:, Panorama:]", show(model), "the layers every scene has are added");
		assertEquals("Street0", model.getAttributeMap().getStringVal(model.getLayers().get(0).getLayerObjects().get(0), "/ce/name"));
		assertEquals("Plan A", model.getVariants().get(0).getName());
	}

	@Test
	void saveAndReopenGivesTheSameScene() throws Exception {
		CEModel model = CEModelProvider.getDefault().getDocument(file("town.cej", SCENE), null);
		model.getLayers().get(1).setLabel("Parcels");
		IFile saved = file("saved.cej", "");
		CEModelProvider.getDefault().storeDocument(saved, model);
		CEModel reopened = CEModelProvider.getDefault().getDocument(saved, null);
		// The added layers are written with the scene, so reading the saved file gives each of
		// them once.
		assertEquals("[Streets: Street0 Street1, Parcels: Lot0 Lot1 Lot2, Guides:, Scene Light:, Panorama:]", show(reopened), "saved with the scene, not added again");
		assertEquals(2L, reopened.getLayers().get(1).getVariant());
	}

	@Test
	void aLightSettingTakesANumberAndKeepsItsValueOnText() throws Exception {
		CEModel model = CEModelProvider.getDefault().getDocument(file("town.cej", SCENE
				+ "layer com.talmetra.cemodel.environment.CELightLayer 00000000-0000-0000-0000-00000000000c Light true false false - 0\n"), null);
		// The light layer from the file follows the two mesh layers, hence index 2.
		CELightLayer light = (CELightLayer) model.getLayers().get(2);
		EnvironmentLayerEditor dialog = new EnvironmentLayerEditor(shell);
		dialog.setLightLayer(light);
		dialog.create();
		Text azimuth = field(dialog.getShell(), "Solar Azimuth Angle");
		// 30 is a number and is applied; south is not, so the stored azimuth stays 30.0 and the
		// field shows that value again.
		for (String typed : new String[] { "30", "south" }) {
			azimuth.setText(typed);
			azimuth.notifyListeners(SWT.DefaultSelection, new Event());
		}
		assertEquals(30.0, model.getAttributeMap().get(light, "/ce/light/azimuth"));
		assertEquals("30.0", azimuth.getText());
		// A null default button means Enter in a field is not passed on to Close.
		assertNull(dialog.getShell().getDefaultButton(), "Enter applies the field, it does not press Close");
		dialog.close();
	}

	/** A click on a row's eye / lock / colour mark selects that row in the widget; the tree shows the scene's selection again. */
	@Test
	void aClickOnARowsMarkLeavesTheScenesSelectionShown() throws Exception {
		CEModel model = CEModelProvider.getDefault().getDocument(file("town.cej", SCENE), null);
		show(model);
		viewer.setSelection(new StructuredSelection(model.getLayers().get(0)), false);
		// After this call, moving the widget selection to row 1 and firing its Selection event
		// must leave the viewer's selection on layer 0.
		viewer.preventUpdateSelection();
		viewer.getTree().setSelection(viewer.getTree().getItem(1));
		viewer.getTree().notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of(model.getLayers().get(0)), viewer.getStructuredSelection().toList());
	}

	/** A street graph and a static model written by hand: the curve and align commands run on them and their results are saved. */
	@Test
	void graphAndStaticModelRecordsAreCurvedAlignedAndSaved() throws Exception {
		String n0 = "00000000-0000-0000-0000-000000000010", n1 = "00000000-0000-0000-0000-000000000011";
		// The street layer lists two nodes at y 5 and then a segment with STRAIGHT and FREE handle
		// states and handle 0.25, 0, 0.5. The static model layer holds one model with every vertex
		// at y 2.
		CEModel model = CEModelProvider.getDefault().getDocument(file("graph.cej", "CEJ 1 0\n"
				+ "layer com.talmetra.cestreet.CEStreetLayer 00000000-0000-0000-0000-00000000000d Streets true false false - 0\n"
				+ "node " + n0 + " 0,5,0\nnode " + n1 + " 10,5,0\n"
				+ "segment 00000000-0000-0000-0000-000000000012 " + n0 + " " + n1 + " STRAIGHT FREE:0.25,0.0,0.5\n"
				+ "layer com.talmetra.ceshape.CEStaticModelLayer 00000000-0000-0000-0000-00000000000e Models true false false - 0\n"
				+ "model 00000000-0000-0000-0000-000000000013 Tree 20,2,0,21,2,0,21,2,1 3 0,1,2\n"), null);
		// Index 2 is the segment, after its two nodes.
		CEGraphEdge<?> segment = (CEGraphEdge<?>) model.getLayers().get(0).getLayerObjects().get(2);
		assertEquals(new Vector3Df(0.25f, 0, 0.5f), segment.getCurveHandle(null, false));
		// Smoothing at node 0 makes that end SMOOTH and leaves the other end FREE, as read back
		// from the saved file.
		SetCurveCommand.SetCurveSmoothCommand.execute(model, new Object[] { segment.getNode0() });
		// Aligning brings the node at y 5 and the model at y 2 down to 0, which the reopened scene
		// must keep.
		new AlignCommands.AlignGraphCommand().execute(model, null, List.of(segment), new GraphAlignAttributes());
		new AlignCommands.AlignStaticModelsCommand().execute(model, null, model.getLayers().get(1).getLayerObjects(), new StaticModelAlignAttributes());

		IFile saved = file("saved.cej", "");
		CEModelProvider.getDefault().storeDocument(saved, model);
		CEModel reopened = CEModelProvider.getDefault().getDocument(saved, null);
		CEGraphEdge<?> again = (CEGraphEdge<?>) reopened.getLayers().get(0).getLayerObjects().get(2);
		assertEquals(List.of(CurveHandleState.SMOOTH, CurveHandleState.FREE), List.of(again.getCurveHandleState(true), again.getCurveHandleState(false)));
		assertEquals(0f, again.getNode1().getPosition()[1], "aligned to the ground");
		assertEquals(0f, ((CEGeometry) reopened.getLayers().get(1).getLayerObjects().get(0)).getBoundingBox().getMaxY());
	}

	/** A street layer shows its network and blocks; the network hidden by script leaves the 3D scene and Select Objects, and is saved hidden. */
	@Test
	void aStreetLayersNetworkHiddenByScriptIsLeftOutAndSaved() throws Exception {
		String n0 = "00000000-0000-0000-0000-000000000010", n1 = "00000000-0000-0000-0000-000000000011";
		CEModel model = TestScenes.open("layer com.talmetra.cestreet.CEStreetLayer 00000000-0000-0000-0000-00000000000d Streets true false false - 0",
				"node " + n0 + " 0,0,0", "node " + n1 + " 10,0,0", "segment 00000000-0000-0000-0000-000000000012 " + n0 + " " + n1 + " STRAIGHT STRAIGHT");
		CELayer streets = model.getLayers().get(0);
		// The street layer shows two rows, Network and Blocks, in place of its nodes and segment.
		assertEquals("[Streets: Network Blocks, Guides:, Scene Light:, Panorama:]", show(model));
		// The first child is Network; selecting its layer objects gives its two nodes and one
		// segment.
		model.getSelectionProvider().setSelection(new StructuredSelection(streets.getChildren(null)[0]));
		new SelectLayerObjectsCommand().execute(null, model);
		assertEquals(3, model.getSelectionProvider().getSelectedObjects().length, "two nodes and a segment");

		ScriptInterfaceLayers.setLayerPreferences(streets, "Show Network", false);
		// Events are dispatched until none are left, so any display work the change queued has run
		// before the checks.
		while (Display.getDefault().readAndDispatch())
			;
		assertEquals(false, ScriptInterfaceLayers.getLayerPreferences(streets, "Show Network"));
		// With the network hidden the layer gives no visible 3D objects.
		assertEquals(List.of(), List.copyOf(streets.getScene3DObjects(CELayer.ALL_VISIBLE)));
		model.getSelectionProvider().setSelection(new StructuredSelection(streets.getChildren(null)[0]));
		new SelectLayerObjectsCommand().execute(null, model);
		// The hidden network also leaves nothing for Select Objects to pick.
		assertEquals(0, model.getSelectionProvider().getSelectedObjects().length);

		IFile saved = file("saved.cej", "");
		CEModelProvider.getDefault().storeDocument(saved, model);
		CELayer again = CEModelProvider.getDefault().getDocument(saved, null).getLayers().get(0);
		// Only Show Network was changed, so the reread layer has the network hidden and the blocks
		// still shown.
		assertEquals(List.of(false, true), List.of(ScriptInterfaceLayers.getLayerPreferences(again, "Show Network"),
				ScriptInterfaceLayers.getLayerPreferences(again, "Show Blocks")));
	}

	/** The text field following the label with that text. */
	private static Text field(Composite parent, String label) {
		// Searches depth first in child order and returns the control right after a matching
		// label. A Composite holding the label is searched twice, once to test and once to return.
		// The result is null if no label matches.
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label && ((Label) children[i]).getText().equals(label))
				return (Text) children[i + 1];
			if (children[i] instanceof Composite && field((Composite) children[i], label) != null)
				return field((Composite) children[i], label);
		}
		return null;
	}

	private String show(CEModel model) {
		// A fresh layout and label provider are made for each model, since the label provider
		// takes that model's tree adapter.
		CETreeItemLayout layout = new CETreeItemLayout(viewer.getTree());
		viewer.setLabelProvider(new CETreeLabelProvider(viewer.getTree().getFont(), CEModel.getCEModelTreeAdapter(model), layout));
		viewer.setInput(model);
		// expandAll creates the object rows that the loop reads.
		viewer.expandAll();
		List<String> layers = new ArrayList<>();
		for (TreeItem layer : viewer.getTree().getItems()) {
			StringBuilder sb = new StringBuilder(layer.getText() + ":");
			for (TreeItem object : layer.getItems())
				sb.append(' ').append(object.getText());
			layers.add(sb.toString());
		}
		return layers.toString();
	}

	/** A workspace file kept in the temporary folder. */
	IFile file(String name, String content) throws Exception {
		Path path = dir.resolve(name);
		Files.writeString(path, content);
		// hashCode and equals are answered in the switch by identity, while toString falls to the
		// default and gives null.
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getName": return name;
			case "exists": return Files.exists(path);
			case "getContents": return Files.newInputStream(path);
			case "setContents": case "create": Files.write(path, ((InputStream) a[0]).readAllBytes()); return null;
			case "getFullPath": case "getLocation": return org.eclipse.core.runtime.IPath.fromOSString(path.toString());
			case "getModificationStamp": return Files.getLastModifiedTime(path).toMillis();
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			default: return null;
			}
		});
	}
}
