/*
 * Drives the variant section of the inspector for a scene with two variants, a top-level Streets
 * layer and a Lots layer inside group Blocks. Pressing Edit opens a dialog that does not return
 * until it closes. Each test therefore schedules a timer callback before the press; the callback
 * finds the dialog, sets its buttons and presses OK or Cancel. After the press returns, the test
 * checks the layer's variant state, and afterwards it checks that the Edit button of another layer
 * is disabled.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.ScriptInterfaceVariants;
import com.talmetra.ceui.commands.TestScenes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.corebounce.inspectors.Inspector;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class VariantInspectorTest {

	/**
	 * Adds every Button in the subtree depth-first to result and returns that same list.
	 */
	private static List<Button> buttons(Control control, List<Button> result) {
		if (control instanceof Button)
			result.add((Button) control);
		if (control instanceof Composite)
			for (Control c : ((Composite) control).getChildren())
				buttons(c, result);
		return result;
	}

	/**
	 * Returns the first matching button; get() throws NoSuchElementException when none matches.
	 */
	private static Button button(Control control, java.util.function.Predicate<Button> which) {
		return buttons(control, new ArrayList<>()).stream().filter(which).findFirst().get();
	}

	/** Acts on the next dialog (a shell other than the given one) once it shows. */
	private static void whenDialogOpens(Shell shell, Consumer<Shell> act) {
		// The first check runs 200 ms after scheduling and then every 100 ms. The callback acts on
		// the first visible shell other than the given one and stops rescheduling after acting
		// once.
		Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells())
					if (s.isVisible() && s != shell) {
						act.accept(s);
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	@Test
	void aTopLevelLayerIsMadeAScenarioLayerThroughTheEditButtonWhichALayerInAGroupHasDisabled() throws Exception {
		CEModel model = TestScenes.open(TestScenes.variant("A1", "First"), TestScenes.variant("B2", "Second"),
				TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Streets"), "group Blocks true false true 0",
				TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), "end");
		CELayer layer = model.getLayers().get(0);
		Shell shell = new Shell(Display.getDefault());
		try {
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(layer));
			// The variant section must be the first adapter for a selected layer.
			assertEquals(VariantInspector.class, inspector.getAdapters().get(0).getClass());
			Button edit = button(inspector, b -> b.getText().equals(I18N.EDIT_.value()));
			assertEquals(true, edit.isEnabled());

			// the dialog: "scenario layer" instead of "default layer" (the first variant gets picked), then OK
			whenDialogOpens(shell, s -> {
				// setSelection alone sends no event. Selection is fired on the scenario radio so
				// the dialog's listener updates its state before OK is pressed.
				button(s, b -> b.getText().equals(I18N.DEFAULT_LAYER.value())).setSelection(false);
				Button scenario = button(s, b -> b.getText().equals(I18N.SCENARIO_LAYER.value()));
				scenario.setSelection(true);
				scenario.notifyListeners(SWT.Selection, new Event());
				button(s, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).notifyListeners(SWT.Selection, new Event());
			});
			// notifyListeners runs the Edit handler on this thread, so the dialog opens and is
			// closed by the timer callback before the next line runs.
			edit.notifyListeners(SWT.Selection, new Event());

			// The layer's variant must be the first variant's mask with bit 1 set; it is listed as
			// "A1" only and is hidden in the second variant.
			assertEquals(1L | model.getVariants().get(0).getMask(), layer.getVariant());
			assertEquals(List.of("A1"), ScriptInterfaceVariants.getVariants(layer));
			assertEquals(false, model.getVariants().isVisible(layer, model.getVariants().get(1)));
			// opened again, it shows a scenario layer of the first variant only
			List<Boolean> shown = new ArrayList<>();
			// The second dialog is only read: the scenario radio and the two variant buttons are
			// recorded, then Cancel leaves the layer as it is.
			whenDialogOpens(shell, s -> {
				for (String text : List.of(I18N.SCENARIO_LAYER.value(), "First", "Second"))
					shown.add(button(s, b -> b.getText().equals(text)).getSelection());
				button(s, b -> Integer.valueOf(IDialogConstants.CANCEL_ID).equals(b.getData())).notifyListeners(SWT.Selection, new Event());
			});
			button(inspector, b -> b.getText().equals(I18N.EDIT_.value())).notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of(true, true, false), shown);

			inspector.selectionChanged("test", new StructuredSelection(model.getLayers().get(1)));
			assertEquals(false, button(inspector, b -> b.getText().equals(I18N.EDIT_.value())).isEnabled());
		} finally {
			shell.dispose();
			CEModelProvider.getDefault().setCurrentModel(null);
		}
	}
}
