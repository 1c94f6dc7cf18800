/*
 * Grid composite that keeps one row UI per attribute row in a map and builds the combo actions
 * offered for each row: boolean pairs, enum values, colour values, and file, directory or colour
 * pickers chosen from the row's string annotation. Picked values go through setValue to the row
 * adapter, followed by the subclass hook refreshComboText. Input, model and row adapter are set
 * from outside and must be in place before actions that read them run. A nesting counter gates
 * focus-lost updates.
 */
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.CEUtilities;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.cemodel.AttributeRow;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.inspectors.rowui.IComboAction;
import com.talmetra.ceui.inspectors.rowui.IRowUI;
import com.talmetra.ceui.inspectors.rowui.IRowUIContainer;
import com.talmetra.ceui.inspectors.rowui.SetValueComboAction;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.inspectors.InspectorInput;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.CBPopupSlider;
import org.corebounce.ui.CBTableColumn;
import org.corebounce.ui.ColorCombo;
import org.corebounce.ui.WorkspaceContainerDialog;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Combo box for populating attribute values for a combo for an IAttributesRow.
 *
 *
 *
 * @param <T>
 *            the type of IAttributesRow
 */
public abstract class AttributeComboContainer<T extends IAttributesRow<OT>, OT>
		extends Composite implements IRowUIContainer<T> {

	/**
	 * Keys each row to its UI; getCurrentRows exposes this map's live key set.
	 */
	private Map<IAttributesRow<?>, IRowUI> rowUiMap = new HashMap<IAttributesRow<?>, IRowUI>();
	private InspectorInput<OT> input;
	private IAttributeValueProvider<T> rowAdapter;
	private CEModel model;
	/**
	 * A counter rather than a flag, so nested disable/enable pairs balance: updates are enabled
	 * only at 0, and a value above 1 counts as multi-entry.
	 */
	private int focusLostUpdateDisabled = 0;

	protected boolean DBG = false;


	/**
	 * Static and public, so shared by every container; getGridLayoutForRows reads totalNbOfColumns
	 * each time it is called.
	 */
	public static int totalNbOfColumns = 4;
	public static int nbOfColumnsForLabel = 2;
	public static int nbOfColumnsForControl = 2;

	public AttributeComboContainer(Composite parent, int style) {
		super(parent, style);
		// Leaving the container hides any context menu still open on a row UI.
		addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseHover(MouseEvent e) {}

			@Override
			public void mouseExit(MouseEvent e) {
				setContextMenuInvisible();
			}

			@Override
			public void mouseEnter(MouseEvent e) {}});
		setLayout(getGridLayoutForRows());
	}


	/**
	 * Reads the current rows contained in this combo.
	 *
	 * @return the AttributeRow set backed by this container
	 */
	public Set<IAttributesRow<?>> getCurrentRows() {
		return rowUiMap.keySet();
	}

	public void removeRows(Collection<? extends IAttributesRow<?>> xRows) {
		for (IAttributesRow<?> row : xRows) {
			removeRow(row);
		}
	}

	/**
	 * The row must be present: remove returns null for an unknown row, and the next line would
	 * then throw. A row UI carrying the container's own menu has it unhooked before disposal.
	 */
	protected void removeRow(IAttributesRow<?> row) {
		if (DBG) System.out.println("remove item "+row); //$NON-NLS-1$
		IRowUI ui = rowUiMap.remove(row);
		if (ui.getMenu()==getMenu()) {
			ui.setMenu(null);
		}
		ui.dispose();
	}

	protected void addRowUI(IAttributesRow<?> row, IRowUI rowUI) {
		rowUiMap.put(row, rowUI);
	}

	public void clear() {
		// A copy is needed because removeRow mutates the map behind getCurrentRows; iterating the
		// live key set while removing would throw ConcurrentModificationException.
		removeRows(new ArrayList<IAttributesRow<?>>(getCurrentRows()));
	}

	public static GridLayout getGridLayoutForRows() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = totalNbOfColumns;
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.verticalSpacing = 2;
		gridLayout.marginHeight = 0;
		return gridLayout;
	}

	/**
	 * Disposed UIs are skipped, so a row whose UI is already gone never matches.
	 */
	boolean containsLabel(String label) {
		for (Map.Entry<IAttributesRow<?>, IRowUI> entry : rowUiMap.entrySet()) {
			if (!entry.getValue().isDisposed()) {
				if (entry.getKey().getName().equals(label)) {
					return true;
				}
			}
		}
		return false;
	}

	public IAttributeValueProvider<T> getRowAdapter() {
		return rowAdapter;
	}

	public void setRowAdapter(IAttributeValueProvider<T> rowAdapter) {
		this.rowAdapter = rowAdapter;
	}

	protected void addBooleanItems(List<IComboAction<T>> contributions) {
		contributions.add(new SetValueComboAction<T>(CBTableColumn.BOOLEAN_LABELS.get(Boolean.TRUE),
				Boolean.TRUE));
		contributions.add(new SetValueComboAction<T>(CBTableColumn.BOOLEAN_LABELS.get(Boolean.FALSE),
				Boolean.FALSE));
	}

	// the raw string annotation is parsed to detect @file and @dir
	static boolean isFile(IAttributesRow<?> row) {
		// Returns false without a string annotation; otherwise only the first element is compared
		// with the FILE label.
		String[] annotation = row.getTypeOfStringAnnotation();
		if (annotation == null) {
			return false;
		}
		return (annotation[0].equals(Annotation.Enum.FILE.label));
	}

	/**
	 * Extensions are the annotation elements after the first. For example, {FILE label, "*.obj",
	 * "*.fbx"} gives {"*.obj", "*.fbx"}; a bare FILE label or a non-file row gives {"*.*"}.
	 */
	protected String[] getFileExtensions(IAttributesRow<?> row) {
		if (!isFile(row)) {
			return new String[] { "*.*" };
		}
		String[] annotation = row.getTypeOfStringAnnotation();
		return annotation.length > 1 ? ArrayUtilities
				.toStringArray(ArrayUtilities.dropFirst(1, annotation))
				: new String[] { "*.*" };
	}

	static boolean isDirectory(IAttributesRow<?> row) {
		String[] annotation = row.getTypeOfStringAnnotation();
		if (annotation == null) {
			return false;
		}
		return (annotation[0].equals(Annotation.Enum.DIRECTORY.label));
	}

	/**
	 * Adds one action per enum value, labelled by the row's own formatting; a null range adds
	 * nothing.
	 */
	protected void addEnumValues(T row, List<IComboAction<T>> contributions) {
		Annotation.EnumRange range = row.getEnumRange();
		if (range == null) {
			return;
		}
		for (int i = 0; i < range.values.length; i++) {
			Object value = range.values[i];
			contributions.add(new SetValueComboAction<T>(
					row.formatValue(value), value));
		}

	}

	/**
	 * Each value's text, uppercased, is the only argument given to the action.
	 */
	protected void addColorValues(Annotation.EnumRange range, List<IComboAction<T>> contributions) {
		if (range == null) {
			return;
		}
		for (int i = 0; i < range.values.length; i++) {
			contributions.add(new SetValueComboAction<T>(range.values[i].toString().toUpperCase()));
		}
	}

	public InspectorInput<OT> getInput() {
		return input;
	}

	public void setInput(InspectorInput<OT> input) {
		this.input = input;
	}

	public CEModel getModel() {
		return model;
	}

	public void setModel(CEModel model) {
		this.model = model;
	}

	@Override
	public void refreshFont(T row, boolean highlighted) {
	}

	/**
	 * Disposes every row UI, empties the map, then disposes the composite itself.
	 */
	public void disposeInternal() {
		for (Map.Entry<IAttributesRow<?>, IRowUI> entry : rowUiMap.entrySet()) {
			if (entry.getValue()!=null) {
				if (DBG) System.out.println("dispose combo "+entry.getValue().getText()); //$NON-NLS-1$
				entry.getValue().dispose();
			}
		}
		rowUiMap.clear();
		dispose();
	}

	private void setContextMenuInvisible() {
		for (IRowUI ui : rowUiMap.values()) {
			if (!ui.isDisposed() && ui.getMenu()!=null) {
				ui.getMenu().setVisible(false);
			}
		}
	}

	/**
	 * The checks run in this order. A null type gives false and BOOL gives true. An enum range
	 * marked YES gives true and NO gives false. Otherwise FLOAT is read-only only with two or more
	 * values (e.g. {1.0, 2.0}), and STR with any range or a directory annotation. Every other type
	 * gives false.
	 */
	public static boolean isReadOnlyCombo(IAttributesRow<?> row) {
		if (row.getType()==null) {
			return false;
		}
		if (row.getType()==CGABackendInfo.Type.BOOL) {
			return true;
		}
		Annotation.EnumRange range = row.getEnumRange();
		if (range!=null && range.restricted!= Annotation.EnumRange.Restricted.UNDEFINED) {
			if (range.restricted == Annotation.EnumRange.Restricted.YES) {
				return true;
			} else {
				return false;
			}
		}
		switch (row.getType()) {
		case FLOAT:
			// only add combo button when enumerators are present 
			return range!=null && range.values.length>1;
		case STR:
			if (range!=null) {
				return true;
			}
			if (isDirectory(row)) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * A ColorCombo is unwrapped so callers get its inner combo; the row must be present in the
	 * map.
	 */
	protected Control getControl(IAttributesRow<?> row) {
		Control result = rowUiMap.get(row).getControl();
		if (result instanceof ColorCombo) {
			result = ((ColorCombo)result).getCombo();
		}
		return result;
	}

	public void refreshLabel(AttributeRow row) {
		rowUiMap.get(row).setLabelText(row.getUIName());
	}

	protected IRowUI getUI(IAttributesRow<?> row) {
		return rowUiMap.get(row);
	}

	protected boolean containsRow(T row) {
		return rowUiMap.containsKey(row);
	}

	protected IComboAction<T> createChooseFileAction(final T row) {
		return new SetValueComboAction<T>(
				CBTableColumn.BROWSE) {
			@Override
			protected Object getNewValue() {
				// The current short path preselects the matching resource in the dialog; the row's
				// FILE annotation limits the extensions shown.
				String shortPath = getCurrentLeadStringValue(row);

				WorkspaceFileDialog dlg = new WorkspaceFileDialog(
						getShell(),
						4,
						I18N.CHOOSE_FILE.value(),
						WorkspaceResources.getWorkspaceRoot(),
						fromShortFilePath(CEFolder.ASSETS, shortPath),
						getFileExtensions(row));
				// A cancelled dialog presumably yields null, which setValue skips, leaving only a
				// text refresh.
				return dlg.openAndGetResult();
			}
		};
	}

	protected IComboAction<T> createChooseDirectoryAction(final T row) {
		return new SetValueComboAction<T>(
				CBTableColumn.BROWSE) {
			@Override
			protected Object getNewValue() {
				String shortPath = getCurrentLeadStringValue(row);
				WorkspaceContainerDialog dlg = new WorkspaceContainerDialog(
						Display.getCurrent().getActiveShell(),
						WorkspaceResources.getWorkspaceRoot(),
						fromShortDirPath(shortPath),
						false,
						I18N.CHOOSE_DIRECTORY.value());
				return dlg.openAndGetResult();
			}
		};
	}

	protected abstract String getCurrentLeadStringValue(T row);

	/**
	 * Resolves the short path against the row adapter's reference file. If that gives no path, it
	 * falls back to a folder container resolved from the short path, then to the project's
	 * CEFolder container. Otherwise the absolute path is mapped to its first workspace file, or
	 * null when it lies outside the workspace.
	 */
	private IResource fromShortFilePath(CEFolder folder, String shortPath) {
		String result = CEUtilities
				.buildAbsoluteAssetPath(WorkspaceResources.toFile(getRowAdapter().getRefFile(), false).getAbsolutePath(),
						shortPath);
		if (result==null) {
			IResource project = WorkspaceResources.toIResource(getRowAdapter().getRefFile(), false);
			IContainer container = CEProjectFolders.resolveContainer(folder, project, shortPath, true);
			if (container != null) {
				return container;
			}
			return CEProjectFolders.getContainer(folder, project.getProject(), false);
		}
		IFile[] files = WorkspaceResources.toIFile(new File(result));
		return files.length > 0 ? files[0] : null;
	}

	/**
	 * Unlike the file variant, there is no fallback: an unresolvable path or a directory outside
	 * the workspace gives null.
	 */
	private IContainer fromShortDirPath(String shortPath) {
		String result = CEUtilities
				.buildAbsoluteAssetPath(WorkspaceResources.toFile(getRowAdapter().getRefFile(), false).getAbsolutePath(),
						shortPath);
		if (result==null) {
			return null;
		}
		IContainer[] containers = WorkspaceResources.toIContainer(new File(result));
		return containers.length > 0 ? containers[0] : null;
	}

	protected IComboAction<T> createChooseColorAction(final T row) {
		return new SetValueComboAction<T>(
				CBTableColumn.PICK_COLOR) {
			@Override
			protected Object getNewValue() {
				RGB rgb = new ColorDialog(getShell()).open();
				// ColorDialog.open returns null on cancel, which is passed on as null so no value
				// is set.
				return rgb == null ? null : CGAUtilities.toRGBString(rgb);
			}

		};
	}

	@Override
	public void disableFocusLostUpdate() {
		// Each call must be matched by one enableFocusLostUpdate call.
		focusLostUpdateDisabled++;
	}

	@Override
	public void enableFocusLostUpdate() {
		focusLostUpdateDisabled--;
	}

	@Override
	public boolean isFocusLostUpdateEnabled() {
		if (focusLostUpdateDisabled==0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isFocusLostMultiEntry() {
		// True only while disabled at least twice, i.e. inside nested disable calls.
		if (focusLostUpdateDisabled>1) {
			return true;
		}
		return false;
	}

	@Override
	public Composite getParentComposite() {
		return this;
	}

	@Override
	public CBPopupSlider addSlider(T row, CBCombo combo) {
		// No slider is attached to any row here.
		return null;
	}


	@Override
	public void setValue(T row, Object value, int mask) {
		// A null value skips the write, but the combo text is still refreshed. The adapter
		// receives true for every mask except 1.
		if (value != null) {
			getRowAdapter().setValue(row, value, mask!=1);
		}
		refreshComboText(row);
	}

	public abstract void refreshComboText(T row);

	protected void addFileAndColorActions(T row, List<IComboAction<T>> list) {
		Annotation.EnumRange range = row.getEnumRange();
		// A strictly restricted enum gets no picker. Otherwise the file picker wins over the
		// directory picker, which wins over the colour picker. The file picker is also offered
		// when the current value merely looks like a file name, which needs the input set.
		if (range != null && range.restricted == Annotation.EnumRange.Restricted.YES) {
			return;
		}
		if (isFile(row) || CBTableColumn.mayBeFileName(row.getValueString(getInput().getObject()))) {
			list.add(createChooseFileAction(row));
		} else if (isDirectory(row)) {
			list.add(createChooseDirectoryAction(row));
		} else if (isColorRow(row)) {
			list.add(createChooseColorAction(row));
		}
	}

	protected boolean isColorRow(T row) {
		// Like isFile, only the first annotation element is checked, here against the COLOR label.
		String[] annotation = row.getTypeOfStringAnnotation();
		if (annotation == null) {
			return false;
		}
		return (annotation[0].equals(Annotation.Enum.COLOR.label));
	}
}
