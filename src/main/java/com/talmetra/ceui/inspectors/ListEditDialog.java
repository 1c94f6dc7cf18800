/*
 * Edits array attributes of a set of attribute objects in a two-level tree table. In array mode it
 * edits a single array attribute. In table mode it edits every array whose name starts with the
 * prefix of the chosen row. The constructor wraps each object that holds a matching array in an
 * ObjectWrapper, whose rows are String[] cells with one row per array index. The ListAdapter shows
 * the data list as the root, the wrappers as bold parent items and the rows as their children.
 * Toolbar actions change only these rows, and the attribute map is written only in okPressed,
 * through updateAttributes in array mode or updateTableAttributes in table mode.
 */
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AttributeRow.ArrayRow;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.RowAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.caf.Flags.Flag;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.CBColumnResizer;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.Managed;
import org.corebounce.ui.ResizableTitleAreaDialog;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Table editor dialog that can handle array editing of a single attribute and
 * edition of multiple attributes at once.
 * 
 */
public class ListEditDialog extends ResizableTitleAreaDialog {
	// column map:
	// 0 - row label
	// 1..n - attribute values
	private final Managed<TreeViewer> tableUI = new Managed<TreeViewer>();

	/**
	 * Attribute type per column name. It is filled by createColumns and by the table-mode wrapper
	 * constructor, where the last object processed wins. It is read to set FLOAT column flags and
	 * to pick default values when a row is added.
	 */
	private final Map<String, SimpleType> keyTypes = new HashMap<String, SimpleType>();

	/**
	 * Attribute map: read while the wrappers are built, and written back only when OK is pressed.
	 */
	private final CEObjectAttributeMap am;

	/**
	 * One wrapper per object that holds a matching array. Its order is the top-level order of the
	 * tree, and a wrapper's position here is what the low bits of a packed uid hold.
	 */
	private final List<ObjectWrapper> data = new ArrayList<ObjectWrapper>();

	private final ListAdapter<ObjectWrapper> adapter;

	private Font boldFont;

	private Font plainFont;

	/**
	 * Stays empty in array mode; in table mode it holds the row name's text before its first
	 * underscore.
	 */
	private String prefix = "";

	/**
	 * True in array mode. It selects the branch taken by the actions, by the title and by the
	 * write-back.
	 */
	private boolean editArray = false;

	/**
	 * Set by each array-mode wrapper and used to build the row labels "name[i]".
	 */
	private String arrayName = "";

	/**
	 * Stays null in table mode, because only the array-mode wrapper constructor assigns it.
	 * RowAdapter.set tests it to tell the two modes apart.
	 */
	private SimpleType arrayType = null;

	private int arrayMaxIndex;

	/**
	 * Column 0 is the row label; the later entries are attribute names, or the array name twice in
	 * array mode.
	 */
	private String[] columnTitles = null;

	/**
	 * Sorted set, so the column order and the wrapper's filling order both follow the same
	 * alphabetical sequence and cell index i + 1 always matches name i.
	 */
	private Set<String> arrayNameSet = new TreeSet<String>();

	/**
	 * Rows are addressed by a packed int: the wrapper index sits in the low 19 bits and the row
	 * index in the bits above. For example, wrapper 2, row 3 packs to 2 + 3 * 524288 = 1572866;
	 * uid & OW_MASK gives back 2 and uid >> ROW_SHIFT gives back 3.
	 */
	private static final int ROW_SHIFT = 19;

	/**
	 * Equals 524287, i.e. the low 19 bits that hold the wrapper index.
	 */
	private static final int OW_MASK = ((1 << ROW_SHIFT) - 1);

	/**
	 * One value per toolbar button; ListEditAction.run switches on it.
	 */
	private enum Operation {
		EXPAND_ALL, COLLAPSE_ALL, REPLICATE, ADD, COPY, DELETE;
	}

	/**
	 * With a non-empty prefix, it gathers every array name on each object and its parent that
	 * starts with the prefix, and records each name's type. The column titles are then "" followed
	 * by those names in sorted order. With an empty prefix, only the empty label column results.
	 */
	private void createColumns(IAttributeObject[] objects, String prefix) {
		if (prefix.length() > 0) {

			for (IAttributeObject object : objects) {

				Set<String> set = new HashSet<String>();
				am.getArrayNamesObjectAndParent(object, set);

				for (String name : set) {
					if (name.startsWith(prefix)) {
						arrayNameSet.add(name);
						keyTypes.put(name, am.getType(object, name));
					}
				}
			}
		}
		columnTitles = new String[arrayNameSet.size() + 1];
		columnTitles[0] = "";
		int idx = 1;
		for (String name : arrayNameSet) {
			columnTitles[idx++] = name;
		}
	}

	/**
	 * Information about an array scheduled for editing. Build default table
	 * content.
	 * 
	 * @param tableMode
	 *            Open the entire attributes as table
	 */
	public ListEditDialog(Shell shell, CEObjectAttributeMap am, IAttributeObject[] objects, ArrayRow row,
			String name, boolean tableMode) {
		super(shell);

		this.am = am;

		// fill data structures with values
		data.clear();
		keyTypes.clear();
		arrayNameSet.clear();

		if (tableMode) {
			// The prefix is the text before the first underscore, so a row named "roof_height"
			// gives "roof". Any array starting with "roof", such as "roofline_x", also becomes a
			// column.
			prefix = row.getName().split("_")[0];
			createColumns(objects, prefix);
			// data from CEObjectAttributeMap to ObjectWrapper
			for (IAttributeObject object : objects) {
				// An object gets a wrapper only if it holds at least one of the collected arrays.
				boolean add = false;
				for (String key : arrayNameSet) {
					if (am.hasArray(object, key)) {
						add = true;
						break;
					}
				}
				if (add) {
					data.add(new ObjectWrapper(row, object));
				}
			}
		} else {
			// Array mode uses two columns, the index label and the value, both titled with the
			// attribute name.
			editArray = true;
			columnTitles = new String[2];
			columnTitles[0] = name;
			columnTitles[1] = name;
			// data from CEObjectAttributeMap to ObjectWrapper
			for (IAttributeObject o : objects) {
				if (this.am.hasArray(o, row.getName())) {
					data.add(new ObjectWrapper(row, o, name));
				}
			}
		}

		// Tree content: the data list is the root, wrappers are its children, and String[] rows
		// are the wrappers' children.
		adapter = new ListAdapter<ListEditDialog.ObjectWrapper>() {

			@Override
			protected ObjectWrapper createRow(ObjectWrapper refElement) {
				return null;
			}

			@Override
			protected List<ObjectWrapper> getFromModel() {
				return data;
			}

			// A row's parent is found by a linear scan of every wrapper's rows. List.contains on
			// arrays compares identity, so an equal copy elsewhere is not matched.
			public Object getParent(Object element) {
				if (element == data) {
					return null;
				} else if (element instanceof ObjectWrapper) {
					return data;
				} else {
					for (ObjectWrapper parent : data) {
						if (parent.rows.contains(element)) {
							return parent;
						}
					}
					return null;
				}
			}

			public Object[] getChildren(Object parentElement) {
				return getElements(parentElement);
			}

			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Collection) {
					return ((Collection<?>) inputElement).toArray();
				} else if (inputElement instanceof ObjectWrapper) {
					return ((ObjectWrapper) inputElement).rows.toArray();
				} else {
					return ClassUtilities.EMPTY_ObjectA;
				}
			}

			// Only the root, a null input and wrappers can have children; String[] rows are always
			// leaves.
			public boolean hasChildren(Object element) {
				return (element == null || element == data || element instanceof ObjectWrapper)
						? true
						: false;
			}

			@Override
			public ObjectWrapper dupRow(int uid) {
				// A negative uid such as -1 shifts to -1, meaning no row is addressed, and nothing
				// is duplicated.
				if ((uid >> ROW_SHIFT) == -1) {
					return null;
				}
				ObjectWrapper w = data.get(uid & OW_MASK);
				int row = uid >> ROW_SHIFT;
				// The clone is inserted right after its source row and has the same cells.
				w.rows.add(row + 1, w.rows.get(row).clone());
				update(w);
				return w;
			}

			@Override
			public void removeRow(int uid) {
				// A row index of -1 clears all rows of the wrapper; otherwise only that row is
				// removed. An empty wrapper is left untouched.
				ObjectWrapper wrapper = data.get(uid & OW_MASK);
				if (!wrapper.rows.isEmpty()) {
					int row = uid >> ROW_SHIFT;
					if (row == -1) {
						wrapper.rows.clear();
					} else {
						wrapper.rows.remove(row);
					}
					update(wrapper);
				}
			}

			@Override
			public int indexOf(Object element) {
				// A wrapper gets the adapter's own index. A row gets a packed uid, e.g. row 1 of
				// wrapper 0 gives 0 + (1 << 19) = 524288; an unknown element gives -1.
				if (element instanceof ObjectWrapper) {
					return super.indexOf(element);
				} else {
					for (int i = 0; i < data.size(); ++i) {
						int row = data.get(i).rows.indexOf(element);
						if (row >= 0) {
							return i + (row << ROW_SHIFT);
						}
					}
					return -1;
				}
			}

		};
	}

	/**
	 * Callers pass an index plus one. A uid of 0 puts an empty row at the front of the first
	 * wrapper. Any other uid is decremented back to the packed index, and its wrapper gets a new
	 * labelled row: at the front if the row part is negative, otherwise at the end.
	 */
	public ObjectWrapper addArrayElementRow(ListAdapter<ObjectWrapper> adapter, ObjectWrapper wrapper, int uid,
			String value) {
		// populate added line with n=0 or n value incremented.
		if (uid == 0) {
			if (wrapper == null) {
				wrapper = data.get(uid & OW_MASK);
			}
			wrapper.rows.add(0, createEmptyRow(columnTitles.length));
		} else {
			--uid;
			if (wrapper == null) {
				wrapper = data.get(uid & OW_MASK);
			}
			int row = uid >> ROW_SHIFT;
			String[] id = new String[2];

			// The label uses the current row count, so a wrapper with rows h[0]..h[2] gets h[3].
			id[0] = arrayName + "[" + wrapper.rows.size() + "]";
			id[1] = value;

			// Raised to the largest row count seen before an add.
			if (wrapper.rows.size() > arrayMaxIndex) {
				arrayMaxIndex = wrapper.rows.size();
			}
			if (row < 0) {
				wrapper.rows.add(0, id);
			} else {
				wrapper.rows.add(id);
			}
		}
		adapter.update(wrapper);
		return wrapper;
	}

	/**
	 * Same uid convention as addArrayElementRow. Column 0 of a new row is always "" because table
	 * rows carry no index label, and the other cells are copied from values[1..].
	 */
	public ObjectWrapper addTableElementRow(ListAdapter<ObjectWrapper> adapter, ObjectWrapper wrapper, int uid,
			String[] values) {
		// populate added line with table[i] = table[i-1],
		// assign "" at first column
		if (uid != 0) {
			--uid;
			if (wrapper == null) {
				wrapper = data.get(uid & OW_MASK);
			}
			int row = uid >> ROW_SHIFT;
			String[] id = new String[columnTitles.length];
			id[0] = "";
			for (int col = 1; col < columnTitles.length; ++col) {
				id[col] = values[col];
			}
			if (row < 0) {
				wrapper.rows.add(0, id);
			} else {
				wrapper.rows.add(id);
			}
		} else {
			if (wrapper == null) {
				wrapper = data.get(uid & OW_MASK);
			}
			wrapper.rows.add(0, createEmptyRow(columnTitles.length - 1));
		}
		adapter.update(wrapper);
		return wrapper;
	}

	/**
	 * Renumbers labels after a deletion: rows h[0], h[2] become h[0], h[1].
	 */
	private void refreshRowIndexes(List<String[]> rows) {
		int index = 0;
		for (String[] row : rows) {
			row[0] = arrayName + "[" + index + "]";
			++index;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// The title is the prefix without a trailing underscore in table mode, or the array name
		// in array mode.
		String title = prefix;
		if (prefix.endsWith("_")) {
			title = prefix.substring(0, prefix.length() - 1);
		}
		if (editArray) {
			title = arrayName;
		}

		title = I18N.EDIT_this_editArray_LIST_arrayType_toString_TABLE
				.value(editArray ? I18N.LIST_arrayType_toString_.value(arrayType.toString()) : I18N.TABLE.value())
				+ title + "'";
		setTitle(title);
		setTitleImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/list_edit64x64.png"));
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));

		ToolBarManager toolbarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		toolbarManager.createControl(composite);

		toolbarManager.add(new ListEditAction(I18N.EXPAND_ALL.value(), "/icons/expand_all.png",
				Operation.EXPAND_ALL));
		toolbarManager.add(new ListEditAction(I18N.COLLAPSE_ALL.value(), "/icons/collapse_all.png",
				Operation.COLLAPSE_ALL));

		Flags flags = createTableFlags();

		tableUI.set(new TreeViewer(composite, SWT.SINGLE | SWT.HIDE_SELECTION | SWT.FULL_SELECTION));

		// Bold and plain variants of the tree's font; getFont returns the bold one for wrappers
		// and the plain one for rows.
		boldFont = SWTUtilities.deriveFont(tableUI.get().getTree().getFont(), 1);
		plainFont = SWTUtilities.deriveFont(tableUI.get().getTree().getFont(), 0);

		tableUI.get().getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// This second setLayoutData call replaces the first, so the tree fills the composite in
		// both directions.
		tableUI.get().getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		// The column resizer needs the same RowAdapter that createTableFlags stored under
		// ROW_ADAPTER.
		tableUI.get().getTree().addControlListener(new CBColumnResizer(tableUI.get(), (RowAdapter<?>) flags
				.get(Flag.ROW_ADAPTER)));
		CBTableConfigurer.setLinesVisible(tableUI.get(), true);

		// Registering creates the columns from the flags, which is why the column headers are only
		// set after this call.
		adapter.register(tableUI.get(), flags);

		if (!editArray) {
			for (int idx = 1; idx < tableUI.get().getTree().getColumns().length; ++idx) {
				// The header shows only the part between the first and second underscore, with the
				// full name as tooltip. A title without that part shows in full.
				String[] parts = columnTitles[idx].split("_");
				tableUI.get().getTree().getColumns()[idx].setText(parts.length > 1 ? parts[1] : columnTitles[idx]);
				tableUI.get().getTree().getColumns()[idx].setToolTipText(columnTitles[idx]);
			}
		}

		toolbarManager.add(new Separator());

		toolbarManager.add(new ListEditAction(I18N.REPLICATE_ATTRIBUTES_OF_SELECTED_SHAPE.value(),
				"/icons/same.png", Operation.REPLICATE));

		toolbarManager.add(new ListEditAction(I18N.ADD_ONE_LINE.value(), "/icons/add_row.png", Operation.ADD));
		toolbarManager.add(new ListEditAction(I18N.DUPLICATE_ONE_LINE.value(), "/icons/copy.gif", Operation.COPY));
		toolbarManager.add(new ListEditAction(I18N.DELETE_ONE_LINE.value(), "/icons/delete.gif", Operation.DELETE));
		toolbarManager.update(true);

		if (editArray) {
			tableUI.get().getTree().getColumns()[1].setText(arrayName);
		}

		if (editArray) {
			// hide column 0 with "[0],[1],etc..."
			tableUI.get().getTree().setHeaderVisible(false);
		}

		// Collapsing first and then expanding leaves every wrapper open, so all rows are visible
		// when the dialog opens.
		tableUI.get().collapseAll();
		tableUI.get().expandAll();

		// Deferred so that it runs once the dialog has been built. It selects the first top-level
		// item, so the actions have a selection to work from.
		Display.getCurrent().asyncExec(new Runnable() {

			@Override
			public void run() {
				tableUI.get().getTree().select(tableUI.get().getTree().getItem(0));
				tableUI.get().setSelection(new StructuredSelection(tableUI.get().getTree().getItem(0).getData()), true);
			}
		});

		return composite;
	}

	/**
	 * Every column is 50 pixels wide and holds String values. Column 0 is read-only, and a column
	 * gets the FLOAT flag when its type is FLOAT: arrayType in array mode, the column's keyTypes
	 * entry in table mode.
	 */
	protected Flags createTableFlags() {
		Flags flags = new Flags();

		int[] colWidths = new int[columnTitles.length];
		for (int i = 0; i < colWidths.length; ++i) {
			colWidths[i] = 50;
		}

		Class<?>[] colTypes = new Class<?>[columnTitles.length];
		for (int i = 0; i < colTypes.length; ++i) {
			colTypes[i] = ClassUtilities.CLS_String;
		}

		Flags[] colFlags = new Flags[columnTitles.length];
		colFlags[0] = new Flags(Flag.GUI_READONLY);
		for (int i = 1; i < colFlags.length; ++i) {
			colFlags[i] = new Flags();
			SimpleType type = editArray ? arrayType : keyTypes.get(columnTitles[i]);
			if (type == SimpleType.FLOAT) {
				colFlags[i].set(Flag.FLOAT);
			}
		}

		flags.set(Flag.ROW_ADAPTER, new RowAdapter<Object>(columnTitles, colWidths, colTypes, colFlags) {
			// A wrapper shows itself in column 0, so its label is the object's toString, and
			// blanks elsewhere. A row shows its cell.
			public Object getValue(List<Object> storage, Object row, int column) {
				if (row instanceof ObjectWrapper) {
					return column == 0 ? row : null;
				} else {
					return row instanceof String[] ? ((String[]) row)[column] : null;
				}
			}

			public void set(List<Object> storage, Object row, int column, Object value) {
				// write the edited value into the row and correct invalid input
				if (row instanceof String[]) {
					if (column > 0 && column <= ((String[]) row).length) {
						((String[]) row)[column] = value.toString();

						// only for table editor
						if (arrayType == null) {
							for (ObjectWrapper o : data) { // objects
								String key = columnTitles[column]; // attributes
								if (column > 0) {
									SimpleType type = am.getType(o.getObject(), key);
									switch (type) {
									case FLOAT:
										if (value.toString().equalsIgnoreCase("NaN")) {
											((String[]) row)[column] = "NaN";
										} else {
											try {
												Double.parseDouble(value.toString());
											} catch (NumberFormatException e) {
												((String[]) row)[column] = SimpleType.FLOAT
														.getDefaultValueString();
											}
										}
										break;
									case BOOL:
										if (!(value.toString().equalsIgnoreCase("true") || value
												.toString().equalsIgnoreCase("false"))) {
											((String[]) row)[column] = "false";
										}
										break;
									case STR:
										break;
									}
								}
							}

						} else { // only for array editor
							// In array mode only FLOAT cells are checked here. BOOL and STR cells
							// keep what was typed until updateAttributes converts them.
							if (arrayType.equals(SimpleType.FLOAT)) {
								if (value.toString().equalsIgnoreCase("nan")
										|| value.toString().equals("NaN")) {
									((String[]) row)[column] = "NaN";
								} else {
									try {
										Double.parseDouble(value.toString());
									} catch (NumberFormatException e) {
										((String[]) row)[column] = SimpleType.FLOAT
												.getDefaultValueString();
									}
								}
							}
						}
					}
				}
			}

			// Returning null means the viewer never creates rows itself; rows are added only
			// through the toolbar actions.
			public Object createRow(Object parent) {
				return null;
			}

			public Font getFont(Object o, int column) {
				return o instanceof ObjectWrapper ? boldFont : plainFont;
			}

		});
		return flags;
	}

	/**
	 * Returns a row whose cells all hold "", never null.
	 */
	private static String[] createEmptyRow(int length) {
		String[] id = new String[length];
		for (int i = 0; i < id.length; ++i) {
			id[i] = "";
		}
		return id;
	}

	/**
	 * Holds one object and its editable rows. Each row is a String[] whose cell 0 is the label and
	 * whose later cells match columnTitles.
	 */
	class ObjectWrapper {

		private final IAttributeObject o;

		private final List<String[]> rows = new ArrayList<String[]>();

		public ObjectWrapper(ArrayRow row, IAttributeObject o) {
			this.o = o;
			// The row count is the longest of the object's column arrays, starting from the array
			// named by the row.
			int arraySize = am.hasArray(o, row.getName()) ? am.getArraySize(o, row.getName()) : 0;
			for (String key : arrayNameSet) {
				if (am.hasArray(o, key)) {
					arraySize = Math.max(arraySize, Array.getLength(am.getArray(o, key)));
				}
			}
			// populate arrays with numbered indexes
			for (int i = 0; i < arraySize; i++) {
				rows.add(createEmptyRow(columnTitles.length));
				rows.get(i)[0] = "";
			}
			// colIdx counts in arrayNameSet order, the same order createColumns used for the
			// titles, so cell colIdx + 1 lands in that attribute's column.
			int colIdx = 0;
			// populate every arrays with present values or empty values
			for (String key : arrayNameSet) {
				keyTypes.put(key, am.getType(o, key));
				if (am.hasArray(o, key)) {
					Object v = am.getArray(o, key);
					for (int i = 0; i < Array.getLength(v); i++) {
						rows.get(i)[colIdx + 1] = getStringValue(v, i);
					}
				}
				++colIdx;
			}
		}

		// wraps a single array attribute: each row holds the index label and the value
		public ObjectWrapper(ArrayRow row, IAttributeObject o, String name) {
			this.o = o;
			// Written to the dialog by every wrapper. All array-mode wrappers use the same name,
			// so the value is the same each time.
			arrayName = name;
			// The type is taken from the first object only and then reused for every later
			// wrapper.
			if (arrayType == null) {
				arrayType = am.getType(o, name);
			}
			if (arrayType != null) {
				Object v;
				v = am.getArray(o, name);

				// Without a type or an array value the wrapper has no rows.
				if (v != null) {
					int arraySize = Array.getLength(v);
					for (int i = 0; i < arraySize; i++) {
						rows.add(createEmptyRow(2));
					}
					String[] values = new String[arraySize];
					for (int i = 0; i < arraySize; i++) {
						values[i] = getStringValue(v, i);
					}

					for (int i = 0; i < arraySize; i++) {
						rows.get(i)[0] = name + "[" + i + "]";
						if (arrayType.equals(SimpleType.BOOL)) { // typeDefaults
							rows.get(i)[1] = SimpleType.BOOL.getDefaultValueString();
						} else if (arrayType.equals(SimpleType.FLOAT)) {
							rows.get(i)[1] = "NaN";
						} else if (arrayType.equals(SimpleType.STR)) {
							rows.get(i)[1] = "NULL";
						}
					}
					for (int i = 0; i < arraySize; i++) {
						if (values.length > i) {
							rows.get(i)[1] = values[i];
						} else {
							if (arrayType.equals(SimpleType.BOOL)) { // typeDefaults
								rows.get(i)[1] = SimpleType.BOOL.getDefaultValueString();
							} else if (arrayType.equals(SimpleType.FLOAT)) {
								rows.get(i)[1] = "NaN";
							} else if (arrayType.equals(SimpleType.STR)) {
								rows.get(i)[1] = "NULL";
							}
						}
						rows.get(i)[0] = name + "[" + i + "]";
					}
				}
			}
		}

		/**
		 * Turns one element into display text: for example true becomes "true" and 1.5 becomes
		 * "1.5". Strings go through the map's display formatting, and any other array type gives
		 * null.
		 */
		private String getStringValue(Object v, int i) {
			if (v instanceof boolean[]) {
				return Boolean.toString(((boolean[]) v)[i]);
			} else if (v instanceof double[]) {
				return Double.toString(((double[]) v)[i]);
			} else if (v instanceof String[]) {
				return CEObjectAttributeMap.formatStringValueForDisplay(((String[]) v)[i]);
			}
			return null;
		}

		/*
		 * for single field editor.
		 */
		void updateAttributes() {
			// Array mode: columnTitles is {name, name}, so only column 1 is written, under the
			// attribute name. The stored array is first resized to the row count, e.g. from 3 to 2
			// after a deletion, and then replaced by the converted cells.
			int col = 0;

			for (String key : columnTitles) {
				if (col > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < rows.size(); i++) {
						sb.append(rows.get(i)[col]).append(';');
					}
					if (am.hasArray(arrayType, o, key)) {
						int _size = rows.size();
						int altSize = am.getArraySize(o, key);
						if (_size != altSize) {
							am.resizeArray(arrayType, o.getUUID(), o.getSubObjId(), key, _size);
						}
					}
					if (arrayType != null) {
						if (arrayType == SimpleType.BOOL) {
							boolean[] bool = new boolean[rows.size()];
							int i = 0;
							while (i < rows.size()) {
								// Any cell starting with t or T becomes true, and everything else
								// false. An empty cell becomes false.
								if (rows.get(i)[col].regionMatches(true, 0, "t", 0, 1)) {
									bool[i] = true;
								} else {
									bool[i] = false;
								}
								i++;
							}
							am.addBooleanAttributeArray(o, key, bool);
						} else if (arrayType == SimpleType.FLOAT) {
							// For example, cells "1.5", "nan" and "x" give 1.5, NaN and the FLOAT
							// type's default value.
							double[] flt = new double[rows.size()];
							for (int i = 0; i < rows.size(); i++) {
								if (rows.get(i)[col].equalsIgnoreCase("nan")
										|| rows.get(i)[col].equalsIgnoreCase("NaN")) {
									flt[i] = Double.NaN;
								} else {
									try {
										flt[i] = Double.parseDouble(rows.get(i)[col]);
									} catch (NumberFormatException e) {
										flt[i] = (Double) arrayType.getDefaultValue();
									}
								}
							}
							am.addFloatAttributeArray(o, key, flt);
						} else if (arrayType == SimpleType.STR) {
							String[] string = new String[rows.size()];
							for (int i = 0; i < rows.size(); i++) {
								if (rows.get(i)[col].equalsIgnoreCase("NULL")) {
									string[i] = "\ue000";
								} else {
									string[i] = rows.get(i)[col];
								}
							}
							am.addStringAttributeArray(o, key, string);
						}
					}
				}
				++col;
			}
		}

		/**
		 * For multiple fields editor.
		 */
		void updateTableAttributes() {
			// Table mode: each column's cells are joined as "a;b;c;" and handed to the map's
			// converter for that column's type. Only arrays the object already holds are written,
			// so no new attribute is created, and each array is resized to the row count first.
			int col = 0;

			for (String key : columnTitles) {
				if (col > 0) {
					// we start treatment of the attribute at the second
					// column (col #1)
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < rows.size(); i++) {
						sb.append(rows.get(i)[col]);
						sb.append(";");
					}
					if (am.hasArray(o, key)) {
						SimpleType simpleType = am.getType(o, key);
						if (simpleType != null && am.hasArray(simpleType, o, key)) {
							int _size = rows.size();
							int altSize = am.getArraySize(o, key);
							if (_size != altSize) {
								am.resizeArray(simpleType, o.getUUID(), o.getSubObjId(), key, _size);
							}
						}
						switch (simpleType) {
						case BOOL: {
							boolean[] boolArray = ((boolean[]) CEObjectAttributeMap
									.convertStringListToBoolArray(sb.toString()).getValues());
							am.addBooleanAttributeArray(o, key, boolArray);
							break;
						}
						case FLOAT: {
							double[] dbleArray = ((double[]) CEObjectAttributeMap
									.convertStringListToFloatArray(sb.toString()).getValues());
							am.addFloatAttributeArray(o, key, dbleArray);
							break;
						}
						case STR: {
							String[] stringArray = ((String[]) CEObjectAttributeMap
									.convertStringListToStringArray(sb.toString()).getValues());
							am.addStringAttributeArray(o, key, stringArray);
							break;
						}
						}
					}
				}
				++col;
			}
		}

		@Override
		public String toString() {
			return o.toString();
		}

		public IAttributeObject getObject() {
			return o;
		}

	}

	/**
	 * A toolbar button that applies its Operation to the current tree selection.
	 */
	class ListEditAction extends Action {

		private final Operation op;

		ListEditAction(String text, String imagePath, Operation op) {
			super(text, ImageRegistry.getPluginImageDescriptor(Activator.ID, imagePath));
			this.op = op;
		}

		@Override
		public void run() {
			Object o = ((IStructuredSelection) tableUI.get().getSelection()).getFirstElement();
			int uid = -1;
			int row = 0;
			// uid becomes the position of the top-level item that is selected or that holds the
			// selected row, or -1 if none. That position is the index of the wrapper that add
			// calls receive after the uid + 1 convention.
			for (TreeItem item : tableUI.get().getTree().getItems()) {
				if (item.getData() == o) {
					uid = row;
				} else {
					for (TreeItem subItem : item.getItems()) {
						if (subItem.getData() == o) {
							uid = row;
						}
					}
				}
				++row;
			}
			switch (op) {
			case EXPAND_ALL:
				tableUI.get().expandAll();
				break;
			case COLLAPSE_ALL:
				tableUI.get().collapseAll();
				break;
			case REPLICATE: {
				if (o instanceof ObjectWrapper) {
					ObjectWrapper org = (ObjectWrapper) o;
					// The count is taken before the loop because every add grows the same rows
					// list; reading size() inside the loop would never end.
					int numberOfItems = org.rows.size();
					// Each original row is appended once more to the wrapper found at that
					// top-level position.
					if (editArray) {
						for (int i = 0; i < numberOfItems; i++) {
							addArrayElementRow(adapter, null, uid + 1, org.rows.get(i)[1]);
						}
					} else {
						String[] id;
						for (int i = 0; i < numberOfItems; i++) {
							id = new String[columnTitles.length];
							for (int col = 0; col < columnTitles.length; ++col) {
								id[col] = org.rows.get(i)[col];
							}
							addTableElementRow(adapter, null, uid + 1, id);
						}
					}
				}
				adapter.update();
				break;
			}
			case ADD: {
				Object innerObject = ((IStructuredSelection) tableUI.get().getSelection()).getFirstElement();
				if (innerObject != null) {
					ObjectWrapper w = null;
					// For a selected row this is the packed uid. Adding 1 and the add method's
					// decrement give it back, and the new row goes at the end of that row's
					// wrapper.
					int index = adapter.indexOf(innerObject);
					String defaultValue = "";
					if (!editArray) {
						String[] id = new String[columnTitles.length];
						int j = 0; // multi columns (table only)
						for (String key : columnTitles) {
							id[j] = "NULL"; // columns without attribute keep "NULL"
							// For example, a FLOAT column gets its type's default string, while
							// column 0 keeps "NULL" until addTableElementRow replaces it with "".
							if (keyTypes.get(key) != null) {
								if (keyTypes.get(key).equals(SimpleType.STR)) {
									id[j] = "";
								} else {
									id[j] = keyTypes.get(key).getDefaultValueString();
								}
							}
							j++;
						}
						w = addTableElementRow(adapter, null, index + 1, id);
					} else {
						// BOOL rows start as "false", STR rows as "", and FLOAT rows as the type's
						// default string.
						defaultValue = arrayType.getDefaultValueString();
						switch (arrayType) {
						case FLOAT:
							defaultValue = arrayType.getDefaultValueString();
							break;
						case STR:
							defaultValue = "";
							break;
						case BOOL:
							defaultValue = "false";
							break;
						}
						w = addArrayElementRow(adapter, null, index + 1, defaultValue);
					}
					// Keeps the selection's branch open and moves the selection to the wrapper
					// that received the row.
					if (w != null) {
						tableUI.get().setExpandedState(innerObject, true);
						tableUI.get().setSelection(new StructuredSelection(w), true);
					}
				}
				break;
			}
			case COPY:
				// Only a selected row can be copied; its copy is appended at the end of the
				// wrapper found at uid.
				if (o instanceof String[]) {
					if (editArray) {
						addArrayElementRow(adapter, null, uid + 1, ((String[]) o)[1]);
					} else {
						String[] copyFrom = (String[]) o;
						addTableElementRow(adapter, null, uid + 1, copyFrom);
					}
				}
				adapter.update();
				break;
			case DELETE: {
				// delete the selected row and select a neighbouring one
				Object innerObject = ((IStructuredSelection) tableUI.get().getSelection()).getFirstElement();
				Object o2 = null;
				// A wrapper's last remaining row is never deleted, because only wrappers with more
				// than one row are searched.
				if (innerObject != null && innerObject instanceof String[]) {
					int i;
					for (ObjectWrapper wrapper : data) {
						// Matches are collected and removed after the loop, because removing while
						// iterating the same list would fail.
						List<String[]> removed = new ArrayList<String[]>();
						if (wrapper.rows.size() > 1) {
							i = 0;
							for (String[] row1 : wrapper.rows) {
								if (row1 == innerObject) {
									removed.add(row1);
									// The next row gets the selection, or the previous one when
									// the last row is deleted; rows x, y, z with z deleted selects
									// y.
									if (i == wrapper.rows.size() - 1) {
										o2 = wrapper.rows.get(i - 1);
									} else {
										o2 = wrapper.rows.get(Math.min(i + 1, wrapper.rows.size() - 1));
									}
								}
								i++;
							}
						}
						if (removed.size() > 0) {
							wrapper.rows.removeAll(removed);
							// Table rows have "" labels, so only array mode renumbers.
							if (editArray) {
								refreshRowIndexes(wrapper.rows);
							}
						}
					}
				}
				if (o2 != null) {
					tableUI.get().setSelection(new StructuredSelection(o2));
				}
				adapter.update();
				break;
			}
			}

		}
	}

	protected Point getDefaultSize() {
		// The dialog's starting size, 320 by 240 pixels.
		return new Point(320, 240);
	}

	@Override
	protected void okPressed() {
		// Edits live only in the wrappers' rows until this point. Here each wrapper writes its
		// rows back through the mode's update method before the adapter is detached and the dialog
		// closes.
		for (ObjectWrapper w : data) {
			if (editArray) {
				w.updateAttributes();
			} else {
				w.updateTableAttributes();
			}
		}
		adapter.unregister(tableUI.get());
		super.okPressed();
	}
}
