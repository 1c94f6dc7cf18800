/*
 * Opens a CEInspectorView on a proxy view site and checks which inspector sections it shows for a
 * selection and that editing their widgets changes the model. openView initialises and builds the
 * view, then makes the given model current; tests set the model's selection before or after
 * opening and read the section classes from the inspector's adapters. Widgets are found by
 * depth-first walks over the control tree. close clears the current model before disposing the
 * view and the shell.
 */
package com.talmetra.ceui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.inspectors.LayerAttributesInspector;
import com.talmetra.ceui.inspectors.LayerInfoInspector;
import com.talmetra.ceui.inspectors.LayerOptionsInspector;
import com.talmetra.ceui.inspectors.UIDerivableInspector;
import com.talmetra.ceui.inspectors.VariantInspector;
import com.talmetra.cga.Derivable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.inspectors.IInspectorAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CEInspectorViewTest {

	private Shell shell;
	private CEInspectorView view;

	/** A view site whose page and action bars take every call and answer nothing. */
	static IViewSite site() {
		return (IViewSite) quiet(IViewSite.class);
	}

	private static Object quiet(Class<?> type) {
		// getId answers "test.part"; a method returning an org.eclipse.ui interface gets another
		// such proxy, so chained calls such as getPage() on the site return an object; any other
		// method gets false, 0 or null.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			if (method.getName().equals("getId"))
				return "test.part";
			if (r.isInterface() && r.getName().startsWith("org.eclipse.ui"))
				return quiet(r);
			return r == boolean.class ? false : r == int.class ? 0 : null;
		});
	}

	/** Opens the Inspector view on a scene made current, as the workbench does. */
	static CEInspectorView openView(Shell shell, CEModel model) {
		CEInspectorView view = new CEInspectorView();
		try {
			view.init(site());
		} catch (org.eclipse.ui.PartInitException e) {
			throw new IllegalStateException(e);
		}
		view.createPartControl(shell);
		// The model is made current only after createPartControl, so the view's controls exist
		// when it takes in the model and its selection.
		CEModelProvider.getDefault().setCurrentModel(model);
		return view;
	}

	static List<Class<?>> sections(CEInspectorView view) {
		List<Class<?>> classes = new ArrayList<>();
		for (IInspectorAdapter<?> a : view.getInspector().getAdapters())
			classes.add(a.getClass());
		return classes;
	}

	static List<Text> texts(Control control, List<Text> result) {
		if (control instanceof Text)
			result.add((Text) control);
		if (control instanceof Composite)
			for (Control c : ((Composite) control).getChildren())
				texts(c, result);
		return result;
	}

	/** Types the text into the field and presses Enter. */
	static void enter(Text field, String text) {
		field.setText(text);
		// Enter is simulated by sending DefaultSelection with an empty Event.
		field.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
	}

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		CEModelProvider.getDefault().setCurrentModel(null);
		// view stays null when a test fails before opening it.
		if (view != null)
			view.dispose();
		shell.dispose();
	}

	@Test
	void selectedLayerShowsTheLayerInspectorsAndItsNameIsEditedThroughIt() {
		CEModel model = new CEModel("scene");
		CELayer layer = new CELayer("Streets");
		model.addLayer(layer);
		// the layer is selected before the view opens: the view shows the current scene's selection
		CEModelProvider.getDefault().setCurrentModel(model);
		model.getSelectionProvider().setSelection(new StructuredSelection(layer));
		view = openView(shell, model);

		assertEquals(List.of(VariantInspector.class, LayerOptionsInspector.class, LayerInfoInspector.class, LayerAttributesInspector.class),
				sections(view));
		// The name field is found by its current text; get fails the test if no field shows
		// "Streets".
		Text name = texts(view.getInspector(), new ArrayList<>()).stream().filter(t -> t.getText().equals("Streets")).findFirst().get();
		enter(name, "Roads");
		assertEquals("Roads", layer.getLabel());
	}

	@Test
	void selectedShapeShowsItsSeedAndRejectsASeedThatIsNoNumber() {
		CEModel model = new CEModel("scene");
		CEGeometry lot = new CEGeometry(model, "Lot", new float[][] { { 0, 0, 0, 1, 0, 0, 1, 0, 1 } }, new int[][] { { 0, 1, 2 } },
				new int[][] { { 3 }, { 0 } }, null, null) {
			@Override
			public com.esri.prt.clients.ce.IDerivable[] getDerivables(boolean create) {
				return derivables;
			}
		};
		Derivable shape = new Derivable(0, lot);
		lot.setDerivables(new com.esri.prt.clients.ce.IDerivable[] { shape });
		view = openView(shell, model);

		// selected in the scene tree: the shape's geometry, shown with its derivable's sections
		model.getSelectionProvider().setSelection(new StructuredSelection(lot));

		assertEquals(List.of(UIDerivableInspector.class, com.talmetra.ceui.inspectors.AbstractDerivableSourceInspector.class, com.talmetra.ceui.inspectors.MaterialInspector.class,
				com.talmetra.ceui.inspectors.ObjectAttributeInspector.class, com.talmetra.ceui.inspectors.AttributeSourceInspector.class, com.talmetra.ceui.inspectors.ReportInspector.class,
				com.talmetra.ceui.inspectors.CGAAttributeInspector.class), sections(view));
		Text seed = texts(view.getInspector(), new ArrayList<>()).stream()
				.filter(t -> t.getText().equals(Integer.toString(shape.getSeed()))).findFirst().get();
		enter(seed, "42");
		assertEquals(42, shape.getSeed());
		// Text that is no number leaves the seed at 42, and the field shows 42 again.
		enter(seed, "forty");
		assertEquals(42, shape.getSeed());
		assertEquals("42", seed.getText());
	}

	@Test
	void twoSelectedBookmarksShowTheirFieldsInOneBookmarkSection() {
		CEModel model = new CEModel("scene");
		view = openView(shell, model);
		org.corebounce.lib3d2.state.C3DBookmarks.Bookmark north = new org.corebounce.lib3d2.state.C3DBookmarks.Bookmark("North");
		org.corebounce.lib3d2.state.C3DBookmarks.Bookmark south = new org.corebounce.lib3d2.state.C3DBookmarks.Bookmark("South");
		south.setHeading(180);
		// Two bookmarks that differ in heading are selected together.
		model.getSelectionProvider().setSelection(new StructuredSelection(List.of(north, south)));

		assertEquals(List.of(com.talmetra.ceui.inspectors.BookmarkInspector.class), sections(view));
		// the name (disabled) and the seven fields of the bookmarks
		assertEquals(8, texts(view.getInspector(), new ArrayList<>()).size());
	}

	@Test
	void choosingNoLayerColorUncolorsTheLayerButKeepsItsColor() {
		CEModel model = new CEModel("scene");
		CELayer layer = new CELayer("Streets");
		layer.setColor(new org.corebounce.lib3d2.C3DColor(new org.eclipse.swt.graphics.RGB(255, 0, 0)));
		layer.setColored(true);
		model.addLayer(layer);
		view = openView(shell, model);
		model.getSelectionProvider().setSelection(new StructuredSelection(layer));

		org.corebounce.ui.CBCombo color = find(view.getInspector(), org.corebounce.ui.CBCombo.class);
		// NONE is chosen by its index among the items; the Selection event the inspector reacts to
		// is then sent by hand.
		color.select(java.util.Arrays.asList(color.getItems()).indexOf(org.corebounce.ui.ColorCombo.NONE));
		color.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());

		assertEquals(false, layer.isColored());
		// Only the colored flag drops; the stored colour stays red.
		assertEquals(new org.eclipse.swt.graphics.RGB(255, 0, 0), layer.getRGBColor());
	}

	@Test
	void choosingALayerColorColorsTheLayer() {
		CEModel model = new CEModel("scene");
		CELayer layer = new CELayer("Streets");
		model.addLayer(layer);
		view = openView(shell, model);
		model.getSelectionProvider().setSelection(new StructuredSelection(layer));

		org.corebounce.ui.CBCombo color = find(view.getInspector(), org.corebounce.ui.CBCombo.class);
		// "#ff0000" is the item text for pure red.
		color.select(java.util.Arrays.asList(color.getItems()).indexOf("#ff0000"));
		color.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());

		assertEquals(true, layer.isColored());
		assertEquals(new org.eclipse.swt.graphics.RGB(255, 0, 0), layer.getRGBColor());
		assertEquals("#ff0000", color.getText(), "the combo keeps the colour");
	}

	/**
	 * Searches depth-first, the control itself included, and returns the first control of the
	 * type, or null if there is none.
	 */
	static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control c : ((Composite) control).getChildren()) {
				T t = find(c, type);
				if (t != null)
					return t;
			}
		return null;
	}
}
