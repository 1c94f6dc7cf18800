/*
 * Groups the option keys and check boxes used to choose tools that run after a graph import. The
 * string constants are untranslated keys into the import parameters, and each tool has one key for
 * whether to run it and one for its attributes. The button factories build check boxes with
 * localized labels, which are separate from these keys. `getBoolean` reads an option back from the
 * parameters.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.IImportParams;
import com.talmetra.ceui.I18N;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class LayerImportUtilities {
	
	/**
	 * These keys are stored untranslated, unlike the localized button labels below, so existing
	 * saved parameters still match them.
	 */
	public static final String S_CLEANUP = "Run Graph Cleanup Tool after Import"; //$NON-NLS-1$
	public static final String S_CLEANUP_ATTR = "Cleanup Attributes"; //$NON-NLS-1$
	public static final String S_HEIGHT = "Run Generate Bridges Tool after Import"; //$NON-NLS-1$
	public static final String S_HEIGHT_ATTR = "Generate Bridges Attributes"; //$NON-NLS-1$
	public static final String S_CURVES = "Run Simplify Graph Tool after Import"; //$NON-NLS-1$
	public static final String S_CURVES_ATTR = "Simplify Graph Attributes"; //$NON-NLS-1$
	public static final String S_CREATE_STREET_SHAPES = "Create Street/Intersection Shapes from Graph"; //$NON-NLS-1$
	public static final String S_CREATE_BLOCK_SHAPES = "Create Block/Lot Shapes from Graph"; //$NON-NLS-1$
	public static final String S_ALIGN_SHAPES = "Align Shapes to terrain"; //$NON-NLS-1$
	public static final String S_ALIGN_SHAPES_ATTR = "Align Shapes Attributes"; //$NON-NLS-1$
	public static final String S_ALIGN_GRAPH = "Align Graph to terrain"; //$NON-NLS-1$
	public static final String S_ALIGN_GRAPH_ATTR = "Align Graph Attributes"; //$NON-NLS-1$

	/**
	 * A missing key returns the default: `getBoolean(data, S_CLEANUP, true)` yields true when the
	 * key is absent, and the stored value otherwise. A value that is not a `Boolean` makes the
	 * cast throw.
	 */
	public static boolean getBoolean(IImportParams data, String key, boolean defaultValue) {
		Boolean b = (Boolean) data.get(key);
		return b == null ? defaultValue : b;
	}

	public static Button createHeightFixerButton(Composite container) {
		// Among these factories, only graph cleanup and street shape creation start checked; all
		// the others start unchecked.
		return createButton(I18N.RUN_GENERATE_BRIDGES_TOOL_AFTER_IMPORT.value(), false, container);
	}

	public static Button createCurveFixerButton(Composite container) {
		return createButton(I18N.RUN_SIMPLIFY_GRAPH_TOOL_AFTER_IMPORT.value(), false, container);
	}

	public static Button createGraphCleanupButton(Composite container) {
		return createButton(I18N.RUN_GRAPH_CLEANUP_TOOL_AFTER_IMPORT.value(), true, container);
	}

	public static Button createStreetShapeCreationButton(Composite container) {
		return createButton(I18N.CREATE_STREET_INTERSECTION_SHAPES_FROM_GRAPH.value(), true, container);
	}

	public static Button createBlockShapeCreationButton(Composite container) {
		return createButton(I18N.CREATE_BLOCK_LOT_SHAPES_FROM_GRAPH.value(), false, container);
	}

	public static Button createAlignShapeButton(Composite container) {
		return createButton(I18N.ALIGN_SHAPES_TO_TERRAIN.value(), false, container);
	}

	public static Button createAlignGraphButton(Composite container) {
		return createButton(I18N.ALIGN_GRAPH_TO_TERRAIN.value(), false, container);
	}

	private static Button createButton(String label, boolean def, Composite container) {
		Button checkbox = new Button(container, SWT.CHECK);
		checkbox.setSelection(def);
		checkbox.setText(label);
		// The box fills its row horizontally, takes extra horizontal space and spans three
		// columns, so the container is expected to use a three-column grid.
		checkbox.setLayoutData(new GridData(GridData.FILL, -1, true, false, 3, 1));
		return checkbox;
	}
}
