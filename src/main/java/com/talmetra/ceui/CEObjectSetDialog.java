/*
 * Shows a resizable dialog that edits a CEObjectSets collection in place. A tree lists the sets
 * and the layer objects under them. The Remove, Up, Down and Rename buttons act on the tree
 * selection by calling the collection directly and then refreshing the viewer. A selection
 * listener enables the buttons, and getSelectedObjectSet reduces the selection to a single set.
 * Edits take effect as soon as a button is pressed, so the button bar offers only a close button.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEObjectSet;
import com.talmetra.cemodel.CEObjectSets;
import com.talmetra.cemodel.ICELayerObject;

import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CEObjectSetDialog extends TrayDialog {

	final Managed<Composite> objectSetUI = new Managed<Composite>();
	final Managed<TreeViewer> objectSetTreeUI = new Managed<TreeViewer>();
	final Managed<Button> removeUI = new Managed<Button>();

	final Managed<Button> upUI = new Managed<Button>();
	final Managed<Button> downUI = new Managed<Button>();
	final Managed<Button> renameUI = new Managed<Button>();

	/**
	 * The collection being edited; every button changes it directly, and the tree uses it as
	 * input.
	 */
	CEObjectSets sets;

	public CEObjectSetDialog(Shell shell, CEObjectSets sets) {
		super(shell);
		// Adds resizing to the inherited shell style so the tree can grow with the window.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.sets = sets;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(I18N.EDIT_sets_getSetsLabel.value(sets.getSetsLabel()));

		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		objectSetUI.set(scrolledComposite);

		Composite c = new Composite(scrolledComposite, SWT.NONE);
		objectSetUI.set(c);
		objectSetUI.get().setLayout(new GridLayout(2, false));
		objectSetUI.get().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		objectSetTreeUI.set(new TreeViewer(objectSetUI.get()));
		objectSetTreeUI.get().setContentProvider(new BaseWorkbenchContentProvider());
		objectSetTreeUI.get().setLabelProvider(new WorkbenchLabelProvider());
		objectSetTreeUI.get().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				removeUI.get().setEnabled(true);
				CEObjectSet set = getSelectedObjectSet();
				// Up is off for the first set and Down for the last; with zero or several items
				// selected, or an object row selected, getSelectedObjectSet gives null and Up,
				// Down and Rename are all off.
				upUI.get().setEnabled(set != null && set != sets.first());
				downUI.get().setEnabled(set != null && set != sets.last());
				renameUI.get().setEnabled(set != null);
			}
		});
		// Spans four rows so the tree fills the left column beside the four stacked buttons of the
		// two-column grid; the minimum keeps it usable when the dialog is small.
		GridData defaultLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		defaultLayoutData.minimumWidth = 256;
		defaultLayoutData.minimumHeight = 144;
		objectSetTreeUI.get().getTree().setLayoutData(defaultLayoutData);
		objectSetTreeUI.get().setInput(sets);

		removeUI.set(new Button(objectSetUI.get(), SWT.PUSH));
		removeUI.get().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));
		removeUI.get().setText(I18N.REMOVE.value());
		removeUI.get().setEnabled(false);
		removeUI.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Handles a multi-selection; an object row is removed from the set held by its
				// parent tree item, which relies on objects appearing only as children of set
				// rows.
				TreeItem treeItems[] = objectSetTreeUI.get().getTree().getSelection();
				for (TreeItem treeItem : treeItems) {
					if (treeItem.getData() instanceof CEObjectSet) {
						CEObjectSet set = (CEObjectSet) treeItem.getData();
						sets.remove(set);
					} else if (treeItem.getData() instanceof ICELayerObject) {
						ICELayerObject object = (ICELayerObject) treeItem.getData();
						CEObjectSet set = (CEObjectSet) treeItem.getParentItem().getData();
						set.remove(object);
					}
				}
				// One refresh after all removals rebuilds the tree from the changed collection.
				objectSetTreeUI.get().refresh();
			}
		});

		upUI.set(new Button(objectSetUI.get(), SWT.PUSH));
		upUI.get().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));
		upUI.get().setText(I18N.UP.value());
		upUI.get().setEnabled(false);
		upUI.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CEObjectSet selectedObjectSet = getSelectedObjectSet();
				if (selectedObjectSet == null) {
					return;
				}
				if (selectedObjectSet == sets.first()) {
					return;
				}
				int index = sets.indexOf(selectedObjectSet);
				sets.swap(index, index - 1);
				objectSetTreeUI.get().refresh();
				// After swapping with its predecessor the set sits at index - 1; moved from index
				// 1 it lands at 0 and becomes first, so Up is turned off and Down on.
				if (index - 1 == 0) {
					upUI.get().setEnabled(false);
					downUI.get().setEnabled(true);
				}
			}
		});

		downUI.set(new Button(objectSetUI.get(), SWT.PUSH));
		downUI.get().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));
		downUI.get().setText(I18N.DOWN.value());
		downUI.get().setEnabled(false);
		downUI.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CEObjectSet selectedObjectSet = getSelectedObjectSet();
				if (selectedObjectSet == null) {
					return;
				}
				if (selectedObjectSet == sets.last()) {
					return;
				}
				int index = sets.indexOf(selectedObjectSet);
				sets.swap(index, index + 1);
				objectSetTreeUI.get().refresh();
				// Same check at the bottom: with 3 sets, moving from index 1 lands at 2, which
				// equals size - 1, so Down is turned off and Up on.
				if (index + 1 == sets.size() - 1) {
					downUI.get().setEnabled(false);
					upUI.get().setEnabled(true);
				}
			}
		});

		renameUI.set(new Button(objectSetUI.get(), SWT.PUSH));
		renameUI.get().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));
		renameUI.get().setText(I18N.RENAME2_.value());
		renameUI.get().setEnabled(false);
		renameUI.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				CEObjectSet selectedObjectSet = getSelectedObjectSet();
				if (selectedObjectSet == null) {
					return;
				}
				// The existing names and the current name are passed to the naming prompt; a null
				// result leaves the set unchanged.
				String newName = sets.getNewName(sets.getNames(), WorkbenchUtilities.getActiveShell(true), selectedObjectSet.getName());
				if (newName != null) {
					sets.rename(selectedObjectSet, newName);
					// Updates only the renamed element's label instead of refreshing the whole
					// tree.
					objectSetTreeUI.get().update(selectedObjectSet, null);
				}
			}
		});

		scrolledComposite.setContent(c);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		// The minimum size is the inner composite's preferred size, so scrollbars appear once the
		// dialog is shrunk below it.
		scrolledComposite.setMinSize(c.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		return scrolledComposite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses OK_ID with a close label and is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/**
	 * Returns the set only when exactly one tree item is selected and it holds a CEObjectSet; any
	 * other selection yields null.
	 */
	CEObjectSet getSelectedObjectSet() {
		TreeItem treeItem[] = objectSetTreeUI.get().getTree().getSelection();
		if (treeItem.length != 1) {
			return null;
		}
		if (!(treeItem[0].getData() instanceof CEObjectSet)) {
			return null;
		}
		return (CEObjectSet) treeItem[0].getData();
	}

}
