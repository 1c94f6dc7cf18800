/*
 * Exercises editing of CGA rule attributes on scene shapes: the start rule chooser, resetting a
 * highlighted local edit, connecting a rule attribute to an object or layer source, and the combo
 * rows the inspector builds for values, enums and styles. Each test starts from one shape in a
 * current scene whose derivable uses the workspace rule file /attrs/rules/height.cga with start
 * rule Lot, and some tests open a two-shape scene instead. After each test the inspector adapter,
 * the shell and the current model are torn down so no state reaches the next test. Rows are found
 * by walking the control tree for a combo or label with a given text.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.ceui.commands.TestScenes;
import com.talmetra.lang.cga.CEProjectNature;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.CBCombo;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CGAAttributeInspectorTest {

	/**
	 * Depth-first search for the first combo whose shown text equals the given text; it returns
	 * null when none matches, so a caller that uses the result directly fails with a
	 * NullPointerException instead of a clear assertion.
	 */
	private static CBCombo find(Control control, String text) {
		if (control instanceof CBCombo && ((CBCombo) control).getText().equals(text))
			return (CBCombo) control;
		if (control instanceof Composite)
			for (Control c : ((Composite) control).getChildren()) {
				CBCombo found = find(c, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private Shell shell;
	/**
	 * Reassigned by tests that open another scene, so it names the scene opened last.
	 */
	private CEModel model;
	private IDerivable shape;
	/**
	 * Set only by inspect(); close() disposes it when a test built one.
	 */
	private CGAAttributeInspector cga;

	/** A shape with the rule file "attr height = 10" and start rule Lot (a workspace file) in a current scene. */
	@BeforeEach
	void open() throws Exception {
		// TestWorkspace.get is reached by reflection and made accessible; it is called only for
		// its effect and its return value is ignored.
		java.lang.reflect.Method workspace = com.talmetra.ceui.wizards.TestWorkspace.class.getDeclaredMethod("get");
		workspace.setAccessible(true);
		workspace.invoke(null);
		IFile rules = CEProjectNature.createProject(null, null, "attrs").getFile("rules/height.cga");
		// The file can already exist from an earlier test, so it is written only once and later
		// tests reuse it.
		if (!rules.exists())
			rules.create(new ByteArrayInputStream("attr height = 10\n@StartRule\nLot -->\n  extrude(height)\n".getBytes(StandardCharsets.UTF_8)), true, null);
		// Replaces the current scene with one holding a single shape on a mesh layer named Lots.
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0));
		// The rule file and start rule are set on the shape's first derivable, and the tests read
		// attributes through it as well as through the layer object.
		shape = ((IDerivableSource) model.getLayers().get(0).getLayerObjects().get(0)).getDerivables(false)[0];
		shape.setRuleBase("/attrs/rules/height.cga");
		shape.setStartRule("Lot");
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		// Null when the test never called inspect().
		if (cga != null)
			cga.disposeInspectorAdapter();
		shell.dispose();
		// Clears the current scene so no test sees the model of the one before.
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	/** Two shapes of the rule file, the first without a start rule, the second with Lot. */
	private IDerivable[] twoShapes() throws Exception {
		// Shape a keeps no start rule while shape b gets Lot, so a dialog over both sees mixed
		// start rules; both layer objects are then selected.
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0), TestScenes.shape("b", 20));
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		IDerivable none = ((IDerivableSource) shapes.get(0)).getDerivables(false)[0], lot = ((IDerivableSource) shapes.get(1)).getDerivables(false)[0];
		none.setRuleBase("/attrs/rules/height.cga");
		lot.setRuleBase("/attrs/rules/height.cga");
		lot.setStartRule("Lot");
		model.getSelectionProvider().setSelection(new StructuredSelection(shapes));
		return new IDerivable[] { none, lot };
	}

	@Test
	void theStartRuleChooserOffersNoOkWhileNoRuleIsChosen() throws Exception {
		// Subclassed only to reach getButton, which a JFace dialog exposes to subclasses alone.
		class Chooser extends StartRuleChooser {
			Chooser(IDerivable... derivables) {
				super(shell, derivables);
			}

			Button ok() {
				return getButton(IDialogConstants.OK_ID);
			}
		}
		Chooser chooser = new Chooser(twoShapes());
		// create() builds the shell and buttons without opening the dialog, so the test never
		// blocks in a modal loop.
		chooser.create();
		try {
			assertNull(chooser.getResult());
			assertFalse(chooser.ok().isEnabled());
		} finally {
			chooser.getShell().dispose();
		}
	}

	@Test
	void resettingTheHighlightedLocalEditOfTheEditedShapeKeepsItsOtherLocalEdits() throws Exception {
		IDerivable[] shapes = twoShapes();
		IDerivable edited = shapes[1];
		// Two local edits of height on the second shape, at node 0 and node 1; only the first is
		// to be reset.
		model.getAttributeMap().put(edited, "/shapeTree/localEdits/0/height", 20.0);
		model.getAttributeMap().put(edited, "/shapeTree/localEdits/1/height", 30.0);
		// the second shape's model in local-edit mode, its edit at node 0 highlighted
		model.getSelectionProvider().setEditObject(new UIDerivationContext(edited, 1), IEditObjectsChangedListener.EditObjectMode.LOCALEDITS);
		// The dynamic proxy answers findHighlightedLocalEditsToDelete with the node-0 height path,
		// every boolean method with false and any other method with null. A proxy returning null
		// for a primitive boolean would throw, so the boolean branch is needed.
		model.getSelectionProvider().setLocalEdits((ILocalEdits) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILocalEdits.class },
				(p, m, a) -> m.getName().equals("findHighlightedLocalEditsToDelete") ? List.of("/shapeTree/localEdits/0/height") : m.getReturnType() == boolean.class ? false : null));

		AttributeSourceComboContainer.resetLocalEdit(model, false, true, "height");

		// Node 0's entry is gone while node 1 keeps 30.0, so the reset removed only the
		// highlighted path, not every local edit of height.
		assertNull(model.getAttributeMap().get(edited, "/shapeTree/localEdits/0/height"));
		assertEquals(30.0, model.getAttributeMap().get(edited, "/shapeTree/localEdits/1/height"));
	}

	/** The inspector of the shape, its fields and sections built. */
	private CGAAttributeInspector inspect() throws Exception {
		// The derivable itself is the only input object.
		InspectorInput<IAttributeSourceProvider> input = new InspectorInput<>(IAttributeSourceProvider.class, List.of(shape), shape);
		cga = new CGAAttributeInspector();
		cga.setInput(input);
		cga.createPartControl(null, shell);
		// the test runs no workbench, whose shared error image sets the fields' indent on the first update
		Field fields = CGAAttributeInspector.class.getDeclaredField("cgaAttributes");
		fields.setAccessible(true);
		// The flag is looked up on the declared type of cgaAttributes, so this breaks if that
		// field's type changes or the flag moves.
		Field initialized = fields.getType().getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(fields.get(cga), true);
		// Fired only after the flag is set, so the first update already sees the fields as
		// initialized.
		input.fireObjectsAdded();
		return cga;
	}

	/**
	 * Counts the labels with the given text over the whole control tree; a count above one means a
	 * rule attribute is shown twice.
	 */
	private static int labels(Control control, String text) {
		int n = control instanceof Label && ((Label) control).getText().equals(text) ? 1 : 0;
		if (control instanceof Composite)
			for (Control c : ((Composite) control).getChildren())
				n += labels(c, text);
		return n;
	}

	@Test
	void twoShapesWithTheSameRuleFileShowEachRuleAttributeOnce() throws Exception {
		// Both shapes get the same rule file but no start rule.
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0), TestScenes.shape("b", 20));
		for (Object o : model.getLayers().get(0).getLayerObjects())
			((IDerivableSource) o).getDerivables(false)[0].setRuleBase("/attrs/rules/height.cga");
		Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
		inspector.selectionChanged("test", new StructuredSelection(model.getLayers().get(0).getLayerObjects()));
		AttributeSourceInspector attributes = (AttributeSourceInspector) inspector.getAdapters().stream()
				.filter(AttributeSourceInspector.class::isInstance).findFirst().get();
		attributes.objectsChanged(attributes.getInput()); // as after each scene operation
		// One height label for two shapes, not one per shape.
		assertEquals(1, labels(attributes.getContent().get(), "height"));
	}

	@Test
	void aRuleAttributeConnectedOnTheShapeIsConnectedForItsDerivableUntilUndone() throws Exception {
		// The layer object of the shape from open(); its first row is height, the only attribute
		// of the rule file.
		IAttributeSourceProvider lot = (IAttributeSourceProvider) model.getLayers().get(0).getLayerObjects().get(0);
		IAttributeSourceRow height = lot.getAttributeList(0).get().get(0);
		UUID layer = model.getLayers().get(0).getUUID();
		// as Connect Attribute... of the shape's Attributes section, which reads the sources of the shape
		AttributeSourceRowAdaper attributes = new AttributeSourceRowAdaper(model, new InspectorInput<>(IAttributeSourceProvider.class, List.of(lot), lot), "/", shell.getFont());
		// The connection is made on the layer object, yet it must read back the same layer UUID
		// through both the layer object and its derivable.
		attributes.setSource(height, layer);
		assertEquals(layer, attributes.getObjectSource(lot, height));
		assertEquals(layer, attributes.getObjectSource(shape, height)); // as the Rule section reads it
		// One undo of the model's history clears the connection seen through both, so setSource
		// records it as one undoable step.
		OperationManager.getHistory().undo(model, null, null);
		assertNull(attributes.getObjectSource(lot, height));
		assertNull(attributes.getObjectSource(shape, height));
	}

	@Test
	void connectingTwoShapesOfWhichOnlyTheSecondHasTheObjectAttributeIsUndoneOnTheSecond() throws Exception {
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0), TestScenes.shape("b", 20));
		for (Object o : model.getLayers().get(0).getLayerObjects())
			((IDerivableSource) o).getDerivables(false)[0].setRuleBase("/attrs/rules/height.cga");
		IAttributeSourceProvider a = (IAttributeSourceProvider) model.getLayers().get(0).getLayerObjects().get(0);
		IAttributeSourceProvider b = (IAttributeSourceProvider) model.getLayers().get(0).getLayerObjects().get(1);
		// Only b carries an object attribute height, set to 12.0.
		model.getAttributeMap().put(b, "height", 12.0);
		IAttributeSourceRow height = a.getAttributeList(0).get().get(0);
		// The input holds both a and b, with a first, so setSource is applied to both.
		AttributeSourceRowAdaper attributes = new AttributeSourceRowAdaper(model, new InspectorInput<>(IAttributeSourceProvider.class, List.of(a, b), a), "/", shell.getFont());
		attributes.setSource(height, CEObjectAttributeMap.OBJECT_UUID);
		// Connecting both to the object source takes effect only on b, the one with an object
		// attribute height.
		assertNull(attributes.getObjectSource(a, height));
		assertEquals(CEObjectAttributeMap.OBJECT_UUID, attributes.getObjectSource(b, height));
		// A single undo clears b's connection, and a stays unconnected.
		OperationManager.getHistory().undo(model, null, null);
		assertNull(attributes.getObjectSource(a, height));
		assertNull(attributes.getObjectSource(b, height));
	}

	@Test
	void aRuleAttributeEditedThroughItsRowLandsInTheShape() throws Exception {
		// The height row's combo shows the rule default 10 before any edit.
		CBCombo height = find(inspect().getContent().get(), "10");
		height.setText("12.5");
		// Sends DefaultSelection, the event a combo gets on Enter, so the row commits the typed
		// text.
		height.notifyListeners(SWT.DefaultSelection, new Event());
		// The value lands as a double in the scene's attribute map under the attribute name, on
		// the shape's derivable.
		assertEquals(12.5, model.getAttributeMap().get(shape, "height"));
	}

	@Test
	void aRuleAttributeConnectedToTheObjectShowsTheShapesObjectAttribute() throws Exception {
		IAttributeSourceProvider lot = (IAttributeSourceProvider) model.getLayers().get(0).getLayerObjects().get(0);
		// The layer object gets object attribute height of 12.0, and height is then connected to
		// the object source.
		model.getAttributeMap().put(lot, "height", 12.0);
		new AttributeSourceRowAdaper(model, new InspectorInput<>(IAttributeSourceProvider.class, List.of(lot), lot), "/", shell.getFont())
				.setSource(lot.getAttributeList(0).get().get(0), CEObjectAttributeMap.OBJECT_UUID);
		// The row now shows the object's 12 with the (Object) suffix instead of the rule default
		// 10.
		assertNotNull(find(inspect().getContent().get(), "12 (Object)"));
	}

	@Test
	void aRuleAttributeConnectedToALayerAttributeOfAnotherNameShowsThatAttributesValue() throws Exception {
		IAttributeSourceProvider lot = (IAttributeSourceProvider) model.getLayers().get(0).getLayerObjects().get(0);
		IAttributeSourceRow height = lot.getAttributeList(0).get().get(0);
		com.talmetra.cemodel.CELayer layer = model.getLayers().get(0);
		// Parsed from CGA text: a layer attribute tall with value 42.
		FunctionInstance tall = FunctionInstance.parseAll("attr tall = 42").get(0);
		// the layer's attribute text as Connect Attribute... writes it for the layer attribute tall
		layer.setFunctionAttribute(new com.talmetra.cemodel.CEAttribute(layer))
				.compiled(null, "attr tall = 42\n" + new SourceChooser.LayerAttributeRow<FunctionInstance>(height, "tall", tall).getCGACode());
		// Connecting height to the layer makes its row show tall's 42 labelled with the layer name
		// Lots, though the names differ.
		new AttributeSourceRowAdaper(model, new InspectorInput<>(IAttributeSourceProvider.class, List.of(lot), lot), "/", shell.getFont()).setSource(height, layer.getUUID());
		assertNotNull(find(inspect().getContent().get(), "42 (Lots)"));
	}

	/** Gives the shape the rule file of the text and start rule Lot (a new one in the test's project). */
	private IFile assign(String name, String text) throws Exception {
		// create fails when the file already exists, so each test must pass a name no other test
		// uses.
		IFile rules = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path("/attrs/rules/" + name));
		// The start rule Lot, with an empty body, is appended to the given text, which must
		// therefore end with a newline.
		rules.create(new ByteArrayInputStream((text + "@StartRule\nLot -->\n").getBytes(StandardCharsets.UTF_8)), true, null);
		// Only the rule base changes; the start rule Lot stays from open().
		shape.setRuleBase(rules.getFullPath().toString());
		return rules;
	}

	private static void choose(CBCombo combo, String item) {
		// Picks the item by its index among the offered texts, then notifies the Selection
		// listeners as a user's pick would.
		combo.select(java.util.Arrays.asList(combo.getItems()).indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void theValuesOfAnEnumAnnotationAreOfferedAndTheChosenOneIsKept() throws Exception {
		// The row first shows flat, the default, and offers the two @Enum values.
		assign("roof.cga", "@Enum(\"flat\",\"gable\")\nattr roofType = \"flat\"\n");
		choose(find(inspect().getContent().get(), "flat"), "gable");
		// The chosen value is kept as a string under roofType.
		assertEquals("gable", model.getAttributeMap().get(shape, "roofType"));
	}

	@Test
	void aStyleAddedToTheRuleFileShowsItsValuesElseThoseOfTheStyleItExtends() throws Exception {
		// Both attributes start at 10, so the values 50 and 5 seen later can come only from the
		// styles.
		IFile rules = assign("styles.cga", "attr height = 10\nattr depth = 10\n");
		inspect();
		// Tall overrides height with 50, and Short extends Tall and overrides only depth with 5.
		rules.appendContents(new ByteArrayInputStream("style Tall\nattr height = 50\nstyle Short extends Tall\nattr depth = 5\n".getBytes(StandardCharsets.UTF_8)), true, true, null);
		cga.changed(com.talmetra.cga.CERuleFile.getRuleFile(shape)); // as the rule file's change listener
		// The style combo shows the default style's name until Short is chosen.
		choose(find(cga.getContent().get(), com.talmetra.ceui.I18N.DEFAULT_STYLE.value()), "Short");
		// Refreshes the rows for the chosen style.
		cga.objectsChanged(cga.getInput());
		// Height 50 is inherited from Tall, while depth 5 is Short's own.
		assertNotNull(find(cga.getContent().get(), "50"));
		assertNotNull(find(cga.getContent().get(), "5"));
	}
}
