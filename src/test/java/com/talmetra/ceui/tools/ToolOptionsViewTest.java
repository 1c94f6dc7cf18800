/*
 * Drives a ToolOptionsView inside a bare SWT shell and reads back the Text widgets it builds for
 * each tool. Each test makes a one-square scene current, takes a tool dispatcher from a CEModelUI,
 * clears the tool, creates the view's controls and then sets tools on the dispatcher. The first
 * test checks the part name, that setting the same tool again rebuilds nothing, the row layout,
 * and the message row shown for a tool without options. The second checks that typing into one
 * coordinate field and then focusing another keeps both values. Each finally block disposes the
 * view and shell and clears the current model.
 */
package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.CEModelUI;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ToolOptionsViewTest {
	/**
	 * Collects the text of every Text under c depth-first, in child order, so the list follows the
	 * order of the rows' fields; returns out so it can be used inline.
	 */
	static List<String> texts(Control c, List<String> out) {
		if (c instanceof Text) out.add(((Text) c).getText());
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) texts(child, out);
		return out;
	}

	static Text firstText(Control c) {
		if (c instanceof Text) return (Text) c;
		// The first child that holds a Text, in depth-first order, wins; firstText(child) runs
		// twice for that child, once to test and once to return.
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) if (firstText(child) != null) return firstText(child);
		return null;
	}

	@Test
	void theViewShowsTheRowsOfTheToolTheUserSets() {
		Shell shell = new Shell(Display.getDefault());
		CEModel model = ToolScenes.scene(ToolScenes.square(null, 0, 0));
		CEModelProvider.getDefault().setCurrentModel(model);
		ToolOptionsView view = new ToolOptionsView();
		try {
			ToolDispatcher td = new CEModelUI(model, false).getToolDispatcher();
			td.setTool(null); // the start tool's toolbar row needs the workbench's binding and menu services
			// The view is built while the dispatcher holds no tool; tools set afterwards show up
			// in the view, which the assertions below rely on.
			view.createPartControl(shell);

			MoveTool move = new MoveTool();
			td.setTool(move);
			assertEquals(move.getName(), view.getPartName());
			// the translation row: x, y and z start at 0
			assertEquals(List.of("0", "0", "0"), texts(shell, new ArrayList<>()));

			// set again, the tool keeps its rows (a coordinate field being typed in stays)
			boolean[] rebuilt = new boolean[1];
			// This Dispose filter is display-wide, so it flags any Text disposed while the same
			// tool is set again; rebuilding the rows would dispose the old fields and set the
			// flag.
			Listener disposed = e -> rebuilt[0] |= e.widget instanceof Text;
			shell.getDisplay().addFilter(SWT.Dispose, disposed);
			td.setTool(move);
			shell.getDisplay().removeFilter(SWT.Dispose, disposed);
			assertFalse(rebuilt[0]);

			// the scale row with its link toggle spans both columns as the translation row does
			td.setTool(new ScaleTool());
			Text x = firstText(shell);
			// The GridData sits on the field's grandparent, the row container two levels above the
			// Text.
			assertEquals(2, ((GridData) x.getParent().getParent().getLayoutData()).horizontalSpan);

			td.setTool(new InspectModelTool());
			assertEquals(1, texts(shell, new ArrayList<>()).size(), "only the no-options message is left");
		} finally {
			view.dispose();
			shell.dispose();
			CEModelProvider.getDefault().setCurrentModel(null);
		}
	}

	@Test
	void typingInOneCoordinateFieldKeepsTheOthers() {
		Shell shell = new Shell(Display.getDefault());
		CEGeometry square = ToolScenes.square(null, 0, 0);
		CEModel model = ToolScenes.scene(square);
		CEModelProvider.getDefault().setCurrentModel(model);
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(square)));
		ToolOptionsView view = new ToolOptionsView();
		try {
			ToolDispatcher td = new CEModelUI(model, false).getToolDispatcher();
			td.setTool(null);
			view.createPartControl(shell);
			// The shell is opened so that forceFocus below can move focus from the first field to
			// the second.
			shell.open();

			td.setTool(new MoveTool());
			List<Text> fields = new ArrayList<>();
			collect(shell, fields);
			fields.get(0).setText("2");
			fields.get(1).forceFocus();
			fields.get(1).setText("3");
			assertEquals(List.of("2", "3", "0"), texts(shell, new ArrayList<>()));
		} finally {
			view.dispose();
			shell.dispose();
			CEModelProvider.getDefault().setCurrentModel(null);
		}
	}

	/**
	 * Same depth-first walk as texts, but keeps the widgets themselves so the test can type into
	 * them.
	 */
	static void collect(Control c, List<Text> out) {
		if (c instanceof Text) out.add((Text) c);
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) collect(child, out);
	}
}
