/*
 * Runs the variant commands on a scene with two variants, ids A1 and B2, named First and Second,
 * through run. run presets the dialog answer, builds an evaluation context carrying the selected
 * variant and executes the command only when its enabled check passes. The tests then read the
 * variants' names in order, and the refused-id test uses run's result.
 */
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

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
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
		TestScenes.DialogAnswer answer = TestScenes.answer(IDialogConstants.OK_ID, name, id);
		EvaluationContext context = new EvaluationContext(null, new Object());
		// Without a variant the context lacks SELECTED_VARIANT, as in the move with no variant
		// below, where nothing may move.
		if (variant != null) context.addVariable(AbstractVariantCommand.SELECTED_VARIANT, variant);
		command.setEnabled(context);
		// A disabled command is not executed at all, so its preset dialog answer goes unused.
		if (command.isEnabled())
			command.execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
		answer.done = true;
		// The answer's enabled flag, which idAlreadyTakenIsRefused expects to be false when the
		// typed id is taken.
		return answer.enabled;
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
		// The new, duplicated and cloned variants come after the existing two, in the order they
		// were made.
		assertEquals(List.of("First", "Second", "Third", "Copy", "Clone"), names());
		run(new EditVariantCommand(), variants.get(0), "Renamed", "R1");
		assertEquals("Renamed", variants.get(0).getName());
		assertEquals("R1", variants.get(0).getId());
	}

	@Test
	void deleteAndMove() throws Exception {
		CEVariant second = variants.get(1);
		run(new MoveVariantLeftCommand(), second, null, null);
		// Second moves from index 1 to index 0.
		assertEquals(List.of("Second", "First"), names());
		run(new MoveVariantLeftCommand(), second, null, null);
		assertEquals(List.of("Second", "First"), names(), "the leftmost variant stays");
		run(new MoveVariantRightCommand(), second, null, null);
		assertEquals(List.of("First", "Second"), names());
		run(new MoveVariantRightCommand(), null, null, null);
		assertEquals(List.of("First", "Second"), names(), "no variant selected: nothing moves");
		run(new DeleteVariantCommand(), second, null, null);
		assertEquals(List.of("First"), names());
	}

	@Test
	void idAlreadyTakenIsRefused() throws Exception {
		// A1 already belongs to the first variant, so editing the second with that id must leave
		// its name and id unchanged.
		assertFalse(run(new EditVariantCommand(), variants.get(1), "Other", "A1"));
		assertEquals("Second", variants.get(1).getName());
		assertEquals("B2", variants.get(1).getId());
	}
}
