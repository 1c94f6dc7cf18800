package com.talmetra.ceui.commands.variants;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.commands.TestScenes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VariantCommandsTest {
	CEModel model;
	CEVariants variants;

	@BeforeEach
	void setUp() throws Exception {
		model = TestScenes.open(TestScenes.variant("A1", "First"), TestScenes.variant("B2", "Second"));
		variants = model.getVariants();
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	/** Runs the command on the variant; the dialog it opens gets the name / id typed, then OK (or Cancel if OK is off). */
	boolean run(AbstractVariantCommand command, CEVariant variant, String name, String id) throws Exception {
		boolean[] okEnabled = { true }, done = { false };
		Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				if (done[0]) return;
				for (Shell s : display.getShells()) {
					if (!s.isVisible()) continue;
					List<Text> texts = new ArrayList<>();
					collect(s, Text.class, texts::add);
					if (name != null) texts.get(0).setText(name);
					if (id != null) texts.get(1).setText(id);
					List<Button> buttons = new ArrayList<>();
					collect(s, Button.class, buttons::add);
					for (Button b : buttons) {
						if (b.getData() == null) continue;
						int bid = (Integer) b.getData();
						if (bid == IDialogConstants.OK_ID) okEnabled[0] = b.isEnabled();
					}
					for (Button b : buttons)
						if (b.getData() != null && (Integer) b.getData() == (okEnabled[0] ? IDialogConstants.OK_ID : IDialogConstants.CANCEL_ID))
							b.notifyListeners(SWT.Selection, null);
					return;
				}
				display.timerExec(100, this);
			}
		});
		EvaluationContext context = new EvaluationContext(null, new Object());
		if (variant != null) context.addVariable(AbstractVariantCommand.SELECTED_VARIANT, variant);
		command.setEnabled(context);
		if (command.isEnabled())
			command.execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
		done[0] = true;
		return okEnabled[0];
	}

	static <T> void collect(Control c, Class<T> type, Consumer<T> out) {
		if (type.isInstance(c)) out.accept(type.cast(c));
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) collect(child, type, out);
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (CEVariant v : variants.getVariants()) names.add(v.getName());
		return names;
	}

	@Test
	void newDuplicateCloneEdit() throws Exception {
		run(new NewVariantCommand(), null, "Third", null);
		run(new DuplicateVariantCommand(), variants.get(0), "Copy", null);
		run(new CloneVariantCommand(), variants.get(1), "Clone", null);
		assertEquals(List.of("First", "Second", "Third", "Copy", "Clone"), names());
		run(new EditVariantCommand(), variants.get(0), "Renamed", "R1");
		assertEquals("Renamed", variants.get(0).getName());
		assertEquals("R1", variants.get(0).getId());
	}

	@Test
	void deleteAndMove() throws Exception {
		CEVariant second = variants.get(1);
		run(new MoveVariantLeftCommand(), second, null, null);
		assertEquals(List.of("Second", "First"), names());
		run(new MoveVariantLeftCommand(), second, null, null);
		assertEquals(List.of("Second", "First"), names(), "the leftmost variant stays");
		run(new MoveVariantRightCommand(), second, null, null);
		assertEquals(List.of("First", "Second"), names());
		run(new DeleteVariantCommand(), second, null, null);
		assertEquals(List.of("First"), names());
	}

	@Test
	void idAlreadyTakenIsRefused() throws Exception {
		assertFalse(run(new EditVariantCommand(), variants.get(1), "Other", "A1"));
		assertEquals("Second", variants.get(1).getName());
		assertEquals("B2", variants.get(1).getId());
	}
}
