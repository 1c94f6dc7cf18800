/*
 * Opens a real CE3DView in a 400 x 300 shell over the model of a new CEModelEditor, with a guide
 * layer and a mesh layer holding one box spanning x 20..30, y 0..10, z 0..10. Before the view is
 * built, setUp registers the variant visibility filter factory and a single drop handler in
 * ExtensionRegistry directly, and answers the view site and action bars with dynamic proxies.
 * Tests drive framing, variant selection and its stored preference, a simulated drop of a rule
 * file, and layer or variant visibility. Results are read from the camera and visible objects of
 * the onscreen C3DContext.
 */
package com.talmetra.ceui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.views.dnd.IDropSourceHandler;
import com.talmetra.cga.Derivable;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.io.MIME;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.ExtensionRegistry;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CE3DViewTest {

	private Shell shell;
	private CE3DView view;
	private CEModel model;
	private CEGeometry lot;

	/** Drags workspace files in a local selection (the resource handler's transfer needs a running workspace). */
	private static final IDropSourceHandler FILES = new IDropSourceHandler() {
		public Transfer[] getSupportedTransfers() {
			return new Transfer[] { LocalSelectionTransfer.getTransfer() };
		}

		public boolean handles(DropTargetEvent event) {
			return event.data instanceof IStructuredSelection;
		}

		public String[] getMimeTypes(DropTargetEvent event) {
			return new String[] { MIME.getContentTypeFor(((IResource) ((IStructuredSelection) event.data).getFirstElement()).getName()) };
		}

		public Object[] getData(DropTargetEvent event) {
			return ((IStructuredSelection) event.data).toArray();
		}
	};

	/** Answers every call of the interface with the value of the same-named entry (a supplier: its value), else a default. */
	private static <T> T proxy(Class<T> type, Object... answers) {
		// Answers are name and value pairs at even and odd indices, and the first matching name
		// wins; equals and hashCode fall back to identity, and any other method gets false, 0 or
		// null by its return type.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			for (int i = 0; i < answers.length; i += 2)
				if (answers[i].equals(m.getName()))
					return answers[i + 1] instanceof Supplier ? ((Supplier<?>) answers[i + 1]).get() : answers[i + 1];
			if (m.getName().equals("equals"))
				return p == args[0];
			if (m.getName().equals("hashCode"))
				return System.identityHashCode(p);
			Class<?> r = m.getReturnType();
			return r == boolean.class ? false : r == int.class ? 0 : null;
		}));
	}

	/** A 10 x 10 x 10 box shape at x, z with one derivable. */
	private static CEGeometry box(CEModel model, String name, float x, float z) {
		// Bit 0 of i picks the x offset, bit 2 the y offset and bit 1 the z offset: i = 5 (binary
		// 101) gives (x + 10, 10, z).
		float[] v = new float[24];
		for (int i = 0; i < 8; i++) {
			v[3 * i] = x + ((i & 1) * 10);
			v[3 * i + 1] = (i >> 2) * 10;
			v[3 * i + 2] = z + (((i >> 1) & 1) * 10);
		}
		// The single face walks corners 0, 1, 3, 2, the bottom square at y 0, while all eight
		// corners stay in the vertex array.
		return new CEGeometry(model, name, new float[][] { v }, new int[][] { { 0, 1, 3, 2 } }, new int[][] { { 4 }, { 0 } },
				new CEGeometry.Material[] { new CEGeometry.Material(null) }, null) {
			// Kept in a field so every getDerivables call returns the same array, which the drop
			// test reads the rule assignment back from.
			private final IDerivable[] derivables = { new Derivable(0, this) };

			@Override
			public IDerivable[] getDerivables(boolean create) {
				return derivables;
			}
		};
	}

	@BeforeEach
	@SuppressWarnings("unchecked")
	void openViewOnAScene() throws Exception {
		new ExtensionRegistry<IVariantVisibilityFilterFactory>(Activator.ID, "variantVisibilityFilterFactory").put("variants", new VariantVisibilityFilterFactory());
		// the drop handlers are FILES alone: the contributed resource handler is not read from plugin.xml
		Field points = setAccessible(ExtensionRegistry.class.getDeclaredField("POINTS"));
		((Map<String, Object>) points.get(null)).putIfAbsent(Activator.ID + ".dropSourceHandler", Collections.synchronizedMap(new LinkedHashMap<>()));
		new ExtensionRegistry<IDropSourceHandler>(Activator.ID, "dropSourceHandler").put("files", FILES);
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(400, 300);
		CEModelEditor editor = new CEModelEditor();
		model = editor.getModel();
		model.addLayer(new CEGuideLayer());
		CELayer layer = new CEMeshLayer();
		model.addLayer(layer);
		lot = box(model, "Lot", 20, 0);
		layer.modify(Collections.singleton(lot), null, false);

		// The action bars answer a toolbar and a menu manager; the site answers the view id, those
		// bars and the shell.
		IActionBars bars = proxy(IActionBars.class, "getToolBarManager", new ToolBarManager(), "getMenuManager", new MenuManager());
		view = new CE3DView();
		view.init(proxy(IViewSite.class, "getId", CE3DView.ID, "getActionBars", bars, "getShell", shell));
		view.createPartControl(shell);
		shell.layout();
		// The editor becomes the view's active part; the tests then find the editor's model
		// objects in the view's context.
		view.setActivePart(editor);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private C3DContext context() {
		return view.getOnscreen().getC3DContext();
	}

	@Test
	void framingTheSelectedShapeLooksAtItsCenterFromWhereItFits() {
		model.getSelectionProvider().setSelection(new StructuredSelection(lot));
		// what the frame command does in each viewport
		view.getFrameActions().frameSelection();

		C3DCameras.Camera camera = context().getCamera();
		C3DBoundingBox bb = lot.getBoundingBox();
		// The box spans x 20..30, y 0..10 and z 0..10, so its centre is (25, 5, 5).
		assertEquals(25, camera.getPoiX(), 1e-4);
		assertEquals(5, camera.getPoiY(), 1e-4);
		assertEquals(5, camera.getPoiZ(), 1e-4);
		// Distance times the sine of half the field of view equals the bounding radius: the sphere
		// round the box just touches the view cone.
		assertEquals(bb.getRadius(), camera.getDistance() * Math.sin(Math.toRadians(camera.getFov() / 2)), 1e-3);
	}

	@Test
	void aStoredVariantIndexBeyondTheVariantsFallsBackToTheActiveVariant() {
		CEVariant other = new CEVariant("Other", "other", null);
		model.getVariants().addNewVariant(other, null);
		// The store belongs to this viewport's context; the finally block resets the key so the
		// stored index does not reach other tests.
		IPreferenceStore prefs = context().getPreferences().getStore(context());
		try {
			view.setSelectedVariant(other);
			view.getVariantSelector().setModel(model);
			assertEquals(other, view.getSelectedVariant());

			// e.g. stored while the scene had more variants
			PreferencesUtilities.set(prefs, "visibleVariant", 5);
			// Setting the model again rereads the stored index 5, which lies beyond the variants
			// and falls back to the active one.
			view.getVariantSelector().setModel(model);
			assertEquals(model.getVariants().getActiveVariant(), view.getSelectedVariant());
		} finally {
			prefs.setToDefault("visibleVariant");
		}
	}

	@Test
	void droppingARuleFileOnAShapeAssignsItToTheShape() throws Exception {
		// getContents is given as a Supplier so every call gets a fresh stream of the rule text.
		IFile rules = proxy(IFile.class, "getName", "lots.cga", "getFileExtension", "cga", "getFullPath", new Path("/city/rules/lots.cga"),
				"getType", IResource.FILE, "exists", true, "getLocationURI", URI.create("file:/city/rules/lots.cga"),
				"getContents", (Supplier<?>) () -> new ByteArrayInputStream("@StartRule\nLot --> extrude(10) Mass\n".getBytes(StandardCharsets.UTF_8)));
		view.getOnscreen().setFocus();
		// With the top camera, the point (25, 10, 5) on the box's top face maps to a screen point
		// over the shape.
		context().getCamera().set(C3DCameras.Defaults.Top.getState());
		C3DContext.ScreenPoint onLot = context().mapToViewport(new Vector3Df(25, 10, 5));
		Point at = view.getOnscreen().toDisplay(Math.round(onLot.x), Math.round(onLot.y));

		// DNDEvent is not public, so its constructor is made accessible by reflection; it is an
		// Event the drop target's listeners take.
		Event drop = (Event) setAccessible(Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor()).newInstance();
		// Drop positions are display coordinates, hence the toDisplay conversion above.
		drop.x = at.x;
		drop.y = at.y;
		drop.data = new StructuredSelection(rules);
		((DropTarget) view.getOnscreen().getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, drop);

		IDerivable derivable = lot.getDerivables(false)[0];
		// The rule base is the file's full path and the start rule is Lot, the rule marked
		// @StartRule in its text.
		assertEquals("/city/rules/lots.cga", derivable.getRuleBase());
		assertEquals("Lot", derivable.getStartRule());
	}

	private static <T extends java.lang.reflect.AccessibleObject> T setAccessible(T member) {
		member.setAccessible(true);
		return member;
	}

	/** The scene's layers were there before the viewport: hiding one still takes its shape out of the viewport (and picking). */
	@Test
	void hidingALayerTakesItsShapeOutOfTheViewport() {
		// Runs all pending UI events first so the viewport has taken in the scene before the layer
		// is hidden.
		while (Display.getDefault().readAndDispatch())
			;
		lot.getLayer().setVisible(false);
		// Flushes pending change notifications so the viewport has reacted to the hidden layer
		// before the check.
		org.corebounce.adapters.ChangeCore.flushAllCores();
		assertFalse(context().getVisibleObjects().contains(lot));
	}

	@Test
	void showingAnotherVariantHidesTheShapesOfTheDefaultVariant() {
		CEVariant other = new CEVariant("Other", "other", null);
		model.getVariants().addNewVariant(other, null);
		// The default objects are marked invisible, yet the box still shows while the viewport is
		// on its starting variant.
		model.getVariants().setDefaultObjectsVisible(false);
		assertTrue(context().getVisibleObjects().contains(lot));

		view.setSelectedVariant(other);
		assertFalse(context().getVisibleObjects().contains(lot));
		assertEquals(other, view.getSelectedVariant());
	}

	@Test
	void aViewportShowsTheShapesOfItsScenarioWhenAnotherIsActive() {
		CEVariant other = new CEVariant("Other", "other", null);
		model.getVariants().addNewVariant(other, null);
		// The layer's variant mask combines other's mask with bit 1.
		lot.getLayer().setVariant(other.getMask() | 1);
		view.setSelectedVariant(null);
		assertFalse(context().getVisibleObjects().contains(lot));

		view.setSelectedVariant(other);
		assertTrue(context().getVisibleObjects().contains(lot));
	}
}
