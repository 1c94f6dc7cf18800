/*
 * Resizable dialog that lists the model's variants in a three-column table: name, id and a color
 * swatch. Beside the table, seven buttons run variant commands through the Eclipse handler
 * service. Before each command runs, and before button enablement is computed, the selected
 * variant is written into the workbench IEclipseContext, so handlers see the dialog's selection.
 * An IUpdater registered on the variants' NAMES field reloads the table whenever that field is
 * updated, and close unregisters it. Clicking a swatch edits that variant's color in place and
 * fires the same field update.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.variants.CloneVariantCommand;
import com.talmetra.ceui.commands.variants.DeleteVariantCommand;
import com.talmetra.ceui.commands.variants.DuplicateVariantCommand;
import com.talmetra.ceui.commands.variants.EditVariantCommand;
import com.talmetra.ceui.commands.variants.MoveVariantLeftCommand;
import com.talmetra.ceui.commands.variants.MoveVariantRightCommand;
import com.talmetra.ceui.commands.variants.NewVariantCommand;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.IUpdater;
import org.corebounce.rcp.Activator;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.ResizableDialog;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * A manager dialog for the scenarios.
 */
public class VariantsManager extends ResizableDialog {

	/**
	 * The three widths are minimum widths for the column layout. COLOR_COLUMN_WIDTH also sizes the
	 * painted swatch and its click area.
	 */
	private static final int NAME_COLUMN_WIDTH = 160;

	private static final int ID_COLUMN_WIDTH = 60;

	private static final int COLOR_COLUMN_WIDTH = 30;

	private final CEModel model;

	/**
	 * A fresh copy of the model's variant list, replaced on every refresh and returned by
	 * getVariants.
	 */
	private List<CEVariant> variants;

	private TableViewer viewer;

	/**
	 * Each button carries its command id as widget data, so updateButtons can re-evaluate all of
	 * them.
	 */
	private List<Button> buttons = new ArrayList<>();

	/**
	 * The table's selected variant, or null when none is selected; it is mirrored into the
	 * evaluation context.
	 */
	private CEVariant selection;

	/**
	 * Kept in a field so close can unregister the same instance.
	 */
	private IUpdater updater;

	/**
	 * Create a manager dialog.
	 * 
	 * @param shell The parent shell of the dialog.
	 * @param model The model for the dialog.
	 */
	public VariantsManager(Shell shell, CEModel model) {
		super(shell);
		this.model = model;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(I18N.SCENARIO_MANAGER.value());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(2, false));

		Composite tableComposite = new Composite(composite, SWT.NONE);
		// Spanning seven rows in the two-column grid lets the seven buttons stack in the second
		// column beside the table.
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7));

		viewer = new TableViewer(tableComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		// The buttons are created right after the table composite, so they fill the second grid
		// column in this order.
		createButtons(composite);

		TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT);
		// The plain ColumnLabelProvider shows each element's toString, so the name column depends
		// on how CEVariant renders itself.
		col.setLabelProvider(new ColumnLabelProvider());

		col = new TableViewerColumn(viewer, SWT.CENTER);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CEVariant) element).getId();
			}
		});
		
		col = new TableViewerColumn(viewer, SWT.LEFT);
		// The swatch is painted by hand; a variant with no color shows white.
		col.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void paint(Event event, Object element) {
				Color c = null;
				RGB color = ((CEVariant) element).getColor();
				if (color != null)
					c = ColorRegistry.getSWTColor(color);
				else
					c = SWTUtilities.WHITE;
				event.gc.setBackground(c);
				// The swatch is inset 2px from the top, is 27px wide (30 - 3) and is 5px shorter
				// than the row; for example, a 20px row gets a 15px-high swatch.
				Rectangle rect = new Rectangle(event.x, event.y + 2, COLOR_COLUMN_WIDTH - 3,
						event.height - 5);
				event.gc.fillRectangle(rect);
				event.gc.drawRectangle(rect);
			}
			@Override
			protected void measure(Event event, Object element) {
			}
			@Override
			protected void erase(Event event, Object element) {
			}
		});

		TableColumnLayout layout = new TableColumnLayout();
		// Weights 2:1:1 share extra width; the color column is the only one that cannot be
		// resized.
		layout.setColumnData(viewer.getTable().getColumn(0), new ColumnWeightData(2, NAME_COLUMN_WIDTH, true));
		layout.setColumnData(viewer.getTable().getColumn(1), new ColumnWeightData(1, ID_COLUMN_WIDTH, true));
		layout.setColumnData(viewer.getTable().getColumn(2), new ColumnWeightData(1, COLOR_COLUMN_WIDTH, false));

		tableComposite.setLayout(layout);
		
		viewer.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				Point point = new Point(e.x, e.y);
				TableItem item = viewer.getTable().getItem(point);
				if (item == null)
					return;
				Rectangle itemBounds = item.getBounds(2);
				// The hit box is forced to 30px so it matches the drawn swatch, however wide the
				// column really is.
				itemBounds.width = COLOR_COLUMN_WIDTH;
				if (itemBounds.contains(point)) {
					openColorDialog((CEVariant) item.getData());
				}
			}
		});

		viewer.setContentProvider(new ArrayContentProvider());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The table is single-select, so the first element is the selection; it becomes
				// null when the selection is cleared.
				selection = (CEVariant) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				updateButtons();
			}
		});

		updater = new IUpdater() {

			@Override
			public void redraw(AbstractAdapter<?> adapter) {
				VariantsManager.this.refresh();
			}
		};
		// Any update of the NAMES field, including one from openColorDialog, now triggers refresh.
		model.getVariants().getFieldInfo("NAMES").getAdapter().register(updater);

		// The active variant is preselected. refresh sets the table input first, so setSelection
		// can find the row.
		selection = model.getVariants().getActiveVariant();
		refresh();

		if (selection != null) {
			viewer.setSelection(new StructuredSelection(selection), true);
		}

		parent.pack();
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created; the commands take effect immediately, so there is nothing
		// to cancel.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	private void createButtons(Composite parent) {
		createButton(parent, I18N.MOVE_UP.value(), MoveVariantLeftCommand.ID);
		createButton(parent, I18N.MOVE_DOWN.value(), MoveVariantRightCommand.ID);
		createButton(parent, I18N.NEW_.value(), NewVariantCommand.ID);
		createButton(parent, I18N.DUPLICATE_.value(), DuplicateVariantCommand.ID);
		createButton(parent, I18N.CLONE_.value(), CloneVariantCommand.ID);
		createButton(parent, I18N.DELETE.value(), DeleteVariantCommand.ID);
		createButton(parent, I18N.EDIT_.value(), EditVariantCommand.ID);
	}

	void openColorDialog(CEVariant variant) {
		ColorDialog colorDialog = new ColorDialog(getShell());
		// With no stored color, the color dialog opens at its own default.
		if (variant.getColor() != null) {
			colorDialog.setRGB(variant.getColor());
		}
		RGB rgb = colorDialog.open();
		// A cancelled color dialog returns null and leaves the variant unchanged.
		if (rgb != null) {
			variant.setColor(rgb);
			// Firing the field update reaches the registered updater, which refreshes this table.
			model.getVariants().getFieldInfo("NAMES").update();
		}
	}

	private Button createButton(Composite parent, String buttonLabel, final String command) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(buttonLabel);
		button.setData(command);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		button.setLayoutData(layoutData);

		button.addSelectionListener(new DefaultSelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The selection is written into the context first, so the handler acts on the
					// row picked here.
					updateEvaluationContext();
					((IHandlerService) WorkbenchUtilities.getService(null, IHandlerService.class)).executeCommand(command, null);

				} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException ex) {
					// Failures are only logged; the dialog stays open.
					Activator.getDefault().log.severeNoDialog(ex);
				}
			}
		});
		buttons.add(button);
		return button;
	}

	void refresh() {
		// A new list is made on each refresh, so the table input is not the model's own list
		// object.
		variants = new ArrayList<>(model.getVariants().getVariants());
		viewer.setInput(variants);
		updateButtons();
	}

	void updateButtons() {
		// The context is updated first, so enablement is computed against the current selection.
		IEclipseContext evaluationContext = updateEvaluationContext();

		ICommandService commandService = (ICommandService) WorkbenchUtilities.getService(null, ICommandService.class);
		for (Button button : buttons) {
			String command = (String) button.getData();
			Command cmd = commandService.getCommand(command);
			// Asks the command's handler to recompute enablement with this context; the button
			// then mirrors the result.
			cmd.setEnabled(evaluationContext);
			button.setEnabled(cmd.isEnabled());
		}
	}

	private IEclipseContext updateEvaluationContext() {
		IEclipseContext evaluationContext = (IEclipseContext) WorkbenchUtilities.getService(null, IEclipseContext.class);
		// The key is removed, not set to null, when nothing is selected, so handlers never see an
		// earlier variant.
		if (selection == null)
			evaluationContext.remove("com.talmetra.ceui.commands.variants.selectedVariant");
		else
			evaluationContext.set("com.talmetra.ceui.commands.variants.selectedVariant", selection);
		return evaluationContext;
	}

	/**
	 * Get the list of scenarios that is currently set in the dialog.
	 * 
	 * @return The list of scenarios.
	 */
	public List<CEVariant> getVariants() {
		return variants;
	}

	protected Point getDefaultSize() {
		return null;
	}

	@Override
	public boolean close() {
		// Unregistering before closing stops later NAMES updates from refreshing the closed
		// dialog's table.
		model.getVariants().getFieldInfo("NAMES").getAdapter().unregister(updater);
		return super.close();
	}

}
