/*
 * Shows an Array2D attribute value as an expandable, editable SWT table below a toggle label. The
 * UI is built only when the label is first expanded: either the table, or a "?" link while the
 * value is still "?". updateInput rebuilds the content columns whenever the value changes, and a
 * single-row array is shown transposed as one column of rows. The context menu and the plus link
 * share RowAction, which changes the array in place and then writes it back through the row
 * adapter. While a table is open, paintControl draws the row numbers on the parent composite, and
 * the parent keeps an insertion-ordered set of open array UIs under a data key so that at most ten
 * stay open at once.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.inspectors.AttributeComboContainer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.inspectors.Inspector;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.SWTAsyncExecOnce;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.ToggleLabel;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.Version;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * UI representation for arrays.
 */
public class ArrayRowUI<RT extends IAttributesRow<?>> extends ComboRowUI<RT> implements PaintListener {
    /**
     * Key under which the parent composite stores the LinkedHashSet of open array UIs that all
     * rows in that composite share.
     */
    private static final String OPEN_ARRAYS_KEY = "OPEN_ARRAYS";

    /**
     * Limit on arrays open at once in one parent composite. It is also the row limit maxRows
     * returns when no Inspector ancestor exists.
     */
    private static final int MAX_OPEN_ARRAY_COUNT = 10;

    /**
     * Width in pixels of an extra empty column before the content on macOS. On other systems it is
     * 0, so no such column is added.
     */
    private static final int COLUMN_SPACING = Version.getOS() == Version.OS.MACOSX ? 5 : 0;

    /**
     * Minimum width of each content column; negated, it also marks the stretching spacer column in
     * addEmptyColumn.
     */
    private static final int COLUMN_MIN_WIDTH = 60;

    /**
     * Stays null until createTable runs and is set back to null by disposeContent; setText checks
     * it so nothing is updated while no table exists.
     */
    private ArrayTableViewer tableViewer;

    private Hyperlink addRowLink;

    private Label spacer;

    private Hyperlink unknownValueLink;

    private Composite tableComposite;

    /**
     * Set once the table or the unknown-value link exists; disposeContent clears it so the next
     * expand builds the UI again.
     */
    private boolean uiCreated;

    /**
     * Count of the empty leading columns: subtract it from a table column index to get the content
     * column index.
     */
    private int firstContentColumn;

    /**
     * Cell highlighted under the mouse, or null; it is kept so the next move can restore that
     * cell's background.
     */
    private ViewerCell hoverCell;

	/**
	 * Vertical bar the repainter is attached to; updateTableSize compares against it so the
	 * listener is added once per bar.
	 */
	private ScrollBar vScrollBar;

	private ScrollBar hScrollBar;

	private Repainter repainter = new Repainter();

	/**
	 * Pixel width of the row-number strip painted to the left of the table; it stays 0 if the
	 * table was built without an array.
	 */
	private int indexRowWidth;

	private List<RowAction> rowActions = new ArrayList<>();

	/**
	 * Shared provider for the empty columns; it leaves their cells blank.
	 */
	private static final EmptyLabelProvider EMPTY_LABEL_PROVIDER = new EmptyLabelProvider();

	/**
	 * Stored under itself as column data to tag empty columns, so updateInput can find and remove
	 * the trailing spacer column.
	 */
	private static final String EMPTY_KEY = "__EMPTY__";

	/**
	 * Share of the enclosing Inspector's height, counted in rows, that a table may fill before it
	 * scrolls.
	 */
	private static final float MAX_HEIGHT_PERCENTAGE = 0.5f;

	public ArrayRowUI(IRowUIContainer<RT> rowUIContainer, RT row, boolean usesSharedContent) {
        super(rowUIContainer, row, usesSharedContent);
        uiCreated = false;
    }

	private void createTable() {
        // The computeTrim override adds 5 pixels of height on macOS, and the TableColumnLayout set
        // below then sizes the columns.
        tableComposite = new Composite(getContainer().getParentComposite(), SWT.NONE) {
            @Override
            public Rectangle computeTrim(int x, int y, int width, int height) {
                Rectangle r = super.computeTrim(x, y, width, height);
                if (Version.getOS() == Version.OS.MACOSX) {
                    r.height += 5;
                }
                return r;
            }
        };
        // Places the table right after the combo in the parent's grid order.
        tableComposite.moveBelow(getTextControl());

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, AttributeComboContainer.totalNbOfColumns, 1);
        indentContent(data);
        Object currentValue = getCurrentValue();
        Array2D<?> array = currentValue instanceof Array2D ? (Array2D<?>) currentValue : null;
        // The index strip is as wide as the label for the last displayed row, e.g. 12 rows measure
        // the text "11". Without an array the width stays 0.
        if (array != null) {
            // The GC only measures text and is disposed right away.
            GC sizeGC = new GC(tableComposite);
            indexRowWidth = sizeGC.stringExtent(Integer.toString(getNumUIRows(array)-1)).x;
            sizeGC.dispose();
        }
        // Moves the table right by the strip width, leaving room for the numbers paintControl
        // draws.
        data.horizontalIndent += indexRowWidth;
        tableComposite.setLayoutData(data);
        TableColumnLayout layout = new TableColumnLayout();
        tableComposite.setLayout(layout);

        tableViewer = new ArrayTableViewer(tableComposite, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        Table table = tableViewer.getTable();
        // The styling flag is true only when more than one content column is shown, e.g. for a 3x4
        // array but not for a 1x5 one.
        boolean bChecked = array == null ? false : getNumUICols(array) > 1;
        ObjectAdapterFactory.styleTable(table, bChecked, true);
        tableViewer.setUseHashlookup(true);
        tableViewer.setContentProvider(new Array2DContentProvider(tableViewer));
        if (Version.getOS() == Version.OS.WINDOWS) {
        	// leading invisible column on windows
        	addEmptyColumn(layout, 0);
        }
        if (COLUMN_SPACING > 0) {
        	// additional constant offset before the content columns
        	addEmptyColumn(layout, COLUMN_SPACING);
        }
        // Every column so far is empty, so this count is where the content starts: 1 on Windows
        // (no spacing column there), 1 on macOS, 0 on Linux.
        firstContentColumn = tableColCount();


        // Plus link placed below the table that adds a row after the last one, using the default
        // value.
        addRowLink = new Hyperlink(getContainer().getParentComposite(), SWT.NONE);
        GridData linkData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, AttributeComboContainer.totalNbOfColumns, 1);
        linkData.minimumHeight = table.getItemHeight();
        indentContent(linkData);
        addRowLink.setLayoutData(linkData);
        addRowLink.moveBelow(tableComposite);

        addRowLink.setText(Character.toString('\u2795')); // a plus symbol
        // This anonymous RowAction also enters rowActions, so setRowActionEnabled covers it too.
        addRowLink.addHyperlinkListener(new RowAction(I18N.INSERT_ROW_BELOW.value()) {
            @Override
            protected void modifyArray(Array2D<?> array) {
                // A flipped array shows its columns as rows, so a 1x3 array gets a fourth column
                // here instead of a second row.
                if (isRowColFlipped(array)) {
                    ((Array2D) array).insertCol(array.getNumColumns()-1, false, getDefaultValue());
                } else {
                    ((Array2D) array).insertRow(array.getNumRows()-1, false, getDefaultValue());
                }
            }
		});
        
		// Spacer under the link, at least one table row high.
		createSpacer(table.getItemHeight(), addRowLink);

        addContextMenu();

        // Builds the columns and sets the input; a value that is not an Array2D disposes the
        // content instead.
        updateInput(currentValue);

        SWTUtilities.addSWTBotKey(table, getRow().getName());

        // Receives the value as it was at creation, which decides whether boolean click-toggling
        // is installed.
        addListeners(array);
    }

	/**
	 * Estimates the first visible row from the scroll position by proportion, e.g. 100 rows,
	 * selection 250 and maximum 1000 give row 25. It is 0 when the bar is absent or hidden.
	 */
	int startRow(int numRows, ScrollBar scrollBar) {
		if (scrollBar == null || !scrollBar.getVisible()) {
			return 0;
		}
		return (numRows * scrollBar.getSelection()) / scrollBar.getMaximum();
	}

	/**
	 * Gives the distance back from the table's x to the strip's left edge; only on Linux does the
	 * horizontal scroll change it, e.g. width 14 and selection 30 give -16.
	 */
	int hOffset(ScrollBar hscrollBar) {
		int hOffset = indexRowWidth;
		if (hscrollBar != null && Version.getOS() == Version.OS.LINUX) {
			hOffset -= hscrollBar.getSelection();
		}
		return hOffset;
	}


	/**
	 * Pitch between painted row numbers: the item height, plus 2 pixels when the GTK major version
	 * is 2.
	 */
	int itemHeight(Table table) {
		int h = table.getItemHeight();
		if (Version.getGtkVersion()[0] == 2) {
			h += 2;
		}
		return h;
	}

	/**
	 * Runs on the parent composite: it fills the strip to the left of the table, draws a border at
	 * its right edge, then draws right-aligned row numbers one pitch apart from the first visible
	 * row to the bottom of the client area.
	 */
	@Override
	public void paintControl(PaintEvent pe) {
		final Table table = tableViewer.getTable();
		final int numRows = table.getItemCount();
		if (numRows == 0) {
			return;
		}
		Point location = table.getLocation();
		// The listener is on the parent, so the table location is mapped into the coordinates of
		// the painting composite.
		Point loc = SWTUtilities.mapPoint(location, table, (Composite) pe.widget);
		final int rowHeight = itemHeight(table);
		int x = loc.x - hOffset(table.getHorizontalBar());
		int y = loc.y;
		int currentRowNumberLength = -1;
		int textX = 0;

		Rectangle clientArea = table.getClientArea();
		Rectangle rect = new Rectangle(x, y, indexRowWidth, clientArea.height);
		// Filled with the GC's current background, which clears numbers from the last paint.
		pe.gc.fillRectangle(rect);
		pe.gc.setForeground(ColorRegistry.getBorderColor());
		// On Linux the border line is shortened by the header height.
		int delta = Version.getOS() == Version.OS.LINUX ? table.getHeaderHeight() : 0;
		int y2 = y + clientArea.height - delta;
		pe.gc.drawLine(x + indexRowWidth - 1, y, x + indexRowWidth - 1, y2);

		// The first number goes 2 pixels below the top, plus the header height, except on Linux
		// where 2 more pixels are used.
		int startY = 2 + y;
		startY += Version.getOS() == Version.OS.LINUX ? 2 : table.getHeaderHeight();
		x -= 3;
		ScrollBar vscrollBar = table.getVerticalBar();
		int startRow = startRow(numRows, vscrollBar);
		int y3 = startY;
		// With 20 rows and maximum 1000, each row covers 50 units; selection 120 leaves 20, so the
		// numbers move up 20 pixels. Math.max keeps the divisor from being 0.
		if (vscrollBar != null && vscrollBar.getVisible()) {
			// Partially visible row clipping
			y3 -= (vscrollBar.getSelection() % Math.max(1, vscrollBar.getMaximum() / numRows));
		}
		for (int i = startRow; y3 < y2; y3 += rowHeight, i++) {
			String rowNumberToPaintAsText = Integer.toString(i);
			if (rowNumberToPaintAsText.length() != currentRowNumberLength) {
				// only update text length and the relative justification when the number of digits changes
				currentRowNumberLength = rowNumberToPaintAsText.length();
				// Right-aligns within the strip, e.g. width 14 and text width 7 give textX = x +
				// 7; the value is measured again only when the digit count changes.
				textX = x + (indexRowWidth - pe.gc.textExtent(rowNumberToPaintAsText).x);
			}
			pe.gc.setForeground(ColorRegistry.getText2Color());
			pe.gc.drawText(rowNumberToPaintAsText, textX, y3);
		}
	}

	private void addListeners(final Array2D<?> array) {
        final Table table = tableViewer.getTable();
        table.addListener(SWT.MouseWheel, mouseWheelListener);
		// Highlights the hovered cell when it holds an editable value, shows an I-beam cursor,
		// restores the previous cell and asks for its row to be repainted.
		table.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				ViewerCell old = hoverCell;
				Cursor cursor = null;
				Table table = tableViewer.getTable();
				Point pt = new Point(event.x, event.y);
				hoverCell = tableViewer.getCell(pt);

				Object value = getValue(hoverCell);
				// A position with no array value, such as an empty column, clears the hover.
				if (value == null) {
					hoverCell = null;
				}
				Annotation.EnumRange enumRange = getRow().getEnumRange();
				Color bgColor = ColorRegistry.getBackgroundColor();
				if (old != null && old != hoverCell) {
					if (!old.getBackground().equals(bgColor)) {
						old.setBackground(bgColor);
					}
				}
				// value is non-null here because hoverCell was cleared when it was null; booleans
				// and restricted enums get no highlight or I-beam.
				if (hoverCell != null && !ClassUtilities.isBoolean(value.getClass()) && (enumRange == null || enumRange.restricted != Annotation.EnumRange.Restricted.YES)) {
					// Left of COLUMN_SPACING the default cursor is kept; COLUMN_SPACING is 0
					// outside macOS, so there the I-beam shows for any such cell.
					cursor = event.x >= COLUMN_SPACING ? SWTUtilities.getCursor(SWT.CURSOR_IBEAM) : null;
					Color hoverColor = ColorRegistry.getHoverColor();
					if (!hoverCell.getBackground().equals(hoverColor)) {
						hoverCell.setBackground(hoverColor);
					}
				}
				if (table.getCursor() != cursor) {
					table.setCursor(cursor);
				}
				// Repaints the whole table width of the hovered row through the repainter, which
				// merges requests.
				TableItem item = table.getItem(pt);
				if (item != null) {
					Rectangle itemRect = item.getBounds();
					itemRect.width = table.getBounds().width;
					repainter.repaint(itemRect);
				}
			}
		});

        if (array != null && ClassUtilities.isBoolean(array.getType())) {
            // override "cell selected" event when clicking on boolean cell to directly change the value of the array
            table.addMouseListener(new MouseListener() {
				@Override
				public void mouseUp(MouseEvent e) {

				}

				@Override
				public void mouseDown(MouseEvent e) {
					// Only the left button toggles; setValue writes the flipped value back through
					// the row adapter.
					if (e.button == 1) {
						ViewerCell cell = tableViewer.getCell(new Point(e.x, e.y));
						Boolean value = (Boolean) getValue(cell);
						if (value != null) {
							setValue(cell, !value);
						}
					}

				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// The presses of a double click already toggle the value; nothing more is done here.
				}
			});
        }
        if (Version.getOS() != Version.OS.LINUX) {
        	// paint the cell background without selection and hot highlighting
        	table.addListener(SWT.EraseItem, new Listener() {
        		public void handleEvent(Event event) {
        			// Clearing SELECTED and HOT stops native highlighting; the fill then uses the
        			// item's own background, which is the hover color where set.
        			event.detail &= ~SWT.SELECTED;
        			event.detail &= ~SWT.HOT;
        			GC gc = event.gc;
        			gc.setBackground(((TableItem) event.item).getBackground(event.index));
        			gc.fillRectangle(event.x, event.y, event.width, event.height);
        		}
        	});
        }
    }

    /**
     * Indents past the container indent and the toggle arrow, so content lines up under the label
     * text.
     */
    private void indentContent(GridData data) {
        indent(data);
        data.horizontalIndent += ToggleLabel.getToggleWidth();
    }

    /**
     * @param spacing spacing before this column or <0 if this column should strech the remaining space
     */
    private void addEmptyColumn(TableColumnLayout layout, int spacing) {
        // Negative spacing gives a weight-1 column with minimum width -spacing that takes the
        // leftover space, e.g. -60; 0 or more gives a fixed pixel width.
        TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.LEFT);
        viewerColumn.setLabelProvider(EMPTY_LABEL_PROVIDER);
        if (spacing < 0) {
            layout.setColumnData(viewerColumn.getColumn(), new ColumnWeightData(1, -spacing));
        } else {
            layout.setColumnData(viewerColumn.getColumn(), new ColumnPixelData(spacing, false));
        }
        viewerColumn.getColumn().setData(EMPTY_KEY, EMPTY_KEY);
    }

    /**
     * Empty label spanning all grid columns, at least minimumHeight tall, placed right after
     * under.
     */
    private void createSpacer(int minimumHeight, Control under) {
        spacer = new Label(getContainer().getParentComposite(), SWT.NONE);
        GridData spacerData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false,
        		AttributeComboContainer.totalNbOfColumns, 1);
        spacerData.minimumHeight = minimumHeight;
        spacer.setLayoutData(spacerData);
        spacer.moveBelow(under);
    }

    /**
     * Each action's constructor adds it to rowActions, which the menu listener below enables or
     * disables as a group.
     */
    private void addContextMenu() {
        MenuManager menuManager = new MenuManager();
        Menu menu = menuManager.createContextMenu(tableViewer.getTable());
        tableViewer.getTable().setMenu(menu);
        menuManager.add(new DeleteRowAction());
        menuManager.add(new Separator());
        menuManager.add(new InsertRowAction(true));
        menuManager.add(new InsertRowAction(false));
        menuManager.add(new Separator());
        menuManager.add(new DuplicateRowAction(true));
        menuManager.add(new DuplicateRowAction(false));
        menuManager.addMenuListener(new IMenuListener() {

			@Override
            public void menuAboutToShow(IMenuManager manager) {
                Table table = tableViewer.getTable();
                // The actions work on the selected row, so they are enabled only when the pointer
                // is over an item as the menu opens.
                setRowActionEnabled(table.getItem(table.toControl(Display.getDefault().getCursorLocation())) != null);
            }

        });
    }

    /**
     * Writes the changed array back through the row adapter, then updates the columns from it.
     */
    void arrayStructreModified(Array2D<?> replace) {
        getContainer().getRowAdapter().setValue(getRow(), replace, true);
        updateInput(replace);
    }

    private int tableColCount() {
        return tableViewer.getTable().getColumnCount();
    }

    /**
     * Keeps the table's columns in step with the value: missing content columns are added, surplus
     * ones removed, and a stretching spacer is added when there is one content column. The input
     * is then set and the height updated.
     */
    void updateInput(Object currentValue) {
        if (Objects.deepEquals(currentValue, tableViewer.getInput())) {
            return;
        }
        // A non-array value drops every widget; updateTableVisibility then rebuilds from the
        // current value if the label is expanded.
        if (!(currentValue instanceof Array2D)) {
        	disposeContent();
        	updateTableVisibility();
        	return;
        }
        try {
        	Array2D<?> array = (Array2D<?>) currentValue;
            TableColumnLayout layout = (TableColumnLayout) tableComposite.getLayout();
            // Floats align right, booleans center and all other types left.
            int style = ClassUtilities.isFloat(array.getType()) ? SWT.RIGHT : ClassUtilities.isBoolean(array.getType()) ? SWT.CENTER : SWT.LEFT;
            // E.g. on Windows (firstContentColumn 1) a 1x4 array shows as one column, giving 2
            // columns.
            int newColCount = firstContentColumn + getNumUICols(array);
            Table table = tableViewer.getTable();
            int contentCol = table.getColumnCount()-1;
            // contentCol > 0 keeps column 0, which is a leading empty column on Windows.
            if (contentCol > 0 && EMPTY_KEY.equals(table.getColumn(contentCol).getData(EMPTY_KEY))) {
                // new colums are always added at the end and the spacer column is always the last one
                tableViewer.removeColumn(contentCol);
            }
            // set column size and type
            for (int i = tableColCount(); i < newColCount; i++) {
                // Each header shows the content index, and the provider keeps col so each column
                // renders its own entry.
                TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, style);
                final int col = i - firstContentColumn;
                viewerColumn.getColumn().setText(Integer.toString(col));
				viewerColumn.setLabelProvider(new CellLabelProvider() {
					public void update(ViewerCell cell) {
						setCellContent(cell, cell.getElement(), col);
					}
				});
				// Boolean cells get no editor, because the mouseDown handler toggles them.
				if (!ClassUtilities.isBoolean(array.getType())) {
					viewerColumn.setEditingSupport(new ArrayEditSupport<>(tableViewer, this));
				}
				layout.setColumnData(viewerColumn.getColumn(), new ColumnWeightData(1, COLUMN_MIN_WIDTH));
            }
            // remove surplus cols
            for (int i = tableColCount()-1; i >= newColCount; i--) {
                tableViewer.removeColumn(i);
            }
            if (tableColCount() - firstContentColumn == 1) { // a single content column: add a stretching spacer column
				addEmptyColumn(layout, -COLUMN_MIN_WIDTH);
            }
            // Redraw is held off while the input changes; the finally block turns it back on even
            // if an exception is thrown.
            getContainer().getParentComposite().setRedraw(false);
            tableViewer.setInput(array);
			updateTableSize(array);
        } finally {
        	getContainer().getParentComposite().setRedraw(true);
        }
    }

    /**
     * Walks up the parents to the nearest Inspector and allows half its height in rows; the
     * integer division comes first, e.g. 410 px with 20 px items gives 20, then 10.
     */
    private int maxRows(Table table, Control c) {
    	if (c instanceof Inspector) {
			return (int) (MAX_HEIGHT_PERCENTAGE * (c.getBounds().height / table.getItemHeight()));
		}
    	if (c == null) { // no parent inspector found
    		return MAX_OPEN_ARRAY_COUNT;
    	}
    	return maxRows(table, c.getParent());
	}

	/**
	 * Sets heightHint to item height times the smaller of the row count and maxRows, plus the
	 * header: 25 rows with limit 10, 20 px items and a 22 px header give 222.
	 */
	private void updateTableSize(Array2D<?> array) {
        int numRows = getNumUIRows(array);
        Table table = tableViewer.getTable();
        GridData gridData = (GridData) tableComposite.getLayoutData();
        int height = table.getItemHeight() * Math.min(numRows, maxRows(table, table));
        if (table.getHeaderVisible()) {
            height += table.getHeaderHeight();
        }
        if (height != gridData.heightHint) {
            gridData.heightHint = height;
            // The enclosing shelf is adjusted only when the hint changes.
            CBTableConfigurer.findAndAdjustPShelf(getContainer().getParentComposite());
        }
		tableComposite.layout();

		// repaint the row index column when the table scrolls
		if (vScrollBar != table.getVerticalBar()) {
			// The bar is recorded, so the repainter is added once per bar even though this runs on
			// every input change.
			vScrollBar = table.getVerticalBar();
			if (vScrollBar != null) {
				vScrollBar.addSelectionListener(repainter);
			}
		}
		if (hScrollBar != table.getHorizontalBar()) {
			hScrollBar = table.getHorizontalBar();
			if (hScrollBar != null) {
				hScrollBar.addSelectionListener(repainter);
			}
		}
    }

    /**
     * On the first expand it builds the UI; after that it shows or hides the existing widgets.
     * Either way it then updates the open-array set and the shelf layout.
     */
    void updateTableVisibility() {
        boolean visible = getLabel().isExpanded();
        if (!uiCreated) {
            if (visible) {
                if ("?".equals(getCurrentValue())) {
                	// attributes not yet evaluated
                	createUnknownValueUI();
                } else {
                	createTable();
                }
                uiCreated = true;
            }
        } else {
        	// setVisible ignores null, so the widgets of whichever UI was not built are skipped.
        	setVisible(tableComposite, visible);
            setVisible(addRowLink, visible);
            setVisible(spacer, visible);
            setVisible(unknownValueLink, visible);
        }

        updateOpenArrays(visible);

        CBTableConfigurer.findAndAdjustPShelf(getContainer().getParentComposite());
    }

    /**
     * Enables or disables every registered row action, including the plus link's.
     */
    void setRowActionEnabled(boolean enabled) {
		for (RowAction rowAction : rowActions) {
			rowAction.setEnabled(enabled);
		}
	}

    /**
     * The set keeps insertion order, so its first element is the array opened longest ago.
     * Collapsing it calls its updateTableVisibility, which removes it from the set and drops its
     * paint listener.
     */
    private void updateOpenArrays(boolean arrayVisible) {
        Composite parentComposite = getContainer().getParentComposite();
        @SuppressWarnings("unchecked")
        LinkedHashSet<ArrayRowUI<?>> openArrayUIs = (LinkedHashSet<ArrayRowUI<?>>) parentComposite.getData(OPEN_ARRAYS_KEY);
        if (openArrayUIs == null) {
            openArrayUIs = new LinkedHashSet<>(MAX_OPEN_ARRAY_COUNT);
            parentComposite.setData(OPEN_ARRAYS_KEY, openArrayUIs);
        }
        if (arrayVisible) {
            if (openArrayUIs.size() >= MAX_OPEN_ARRAY_COUNT) {
                // close first array
            	ArrayRowUI<?> openArrayUI = openArrayUIs.iterator().next();
                openArrayUI.getLabel().setExpanded(false);
                openArrayUI.updateTableVisibility();
                parentComposite.layout();
            }
            // The strip is painted on the parent only while this array is open.
            parentComposite.addPaintListener(this);
            openArrayUIs.add(this);
        } else {
        	parentComposite.removePaintListener(this);
            openArrayUIs.remove(this);
        }
    }

    /**
     * Sets exclude as well, so a hidden control takes no space in the GridLayout.
     */
    private void setVisible(Control control, boolean visible) {
        if (control != null) {
        	control.setVisible(visible);
        	((GridData) control.getLayoutData()).exclude = !visible;
        }
    }

    /**
     * The cast holds because createLabel makes a ToggleLabel.
     */
    @Override
    public ToggleLabel getLabel() {
        return (ToggleLabel) super.getLabel();
    }

    @Override
    protected Control createLabel() {
        ToggleLabel label = new ToggleLabel(getContainer().getParentComposite(), SWT.NONE);
        SWTUtilities.addSWTBotKey(label, getRow().getName());
        return label;
    }

    @Override
    protected void create() {
    	super.create();
		((GridData) getLabel().getLayoutData()).horizontalAlignment = SWT.LEFT;
    }

    /**
     * Adds the dimensions to the label: e.g. "h" with 3x4 gives "h[3,4]", with 1x5 gives "h[5]",
     * and with a non-array value "h[?]".
     */
    @Override
    public void setLabelText(String text) {
        StringBuilder labelBuilder = new StringBuilder(text);
        labelBuilder.append('[');
        if (getCurrentValue() instanceof Array2D<?> array) {
            if (array.getNumRows() > 1) {
                labelBuilder.append(array.getNumRows());
                labelBuilder.append(',');
            }
            labelBuilder.append(array.getNumColumns());
        } else {
            labelBuilder.append('?');
        }
        labelBuilder.append(']');
        getLabel().setText(labelBuilder.toString());
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        getLabel().addHyperlinkListener(new IHyperlinkListener() {
			@Override
            public void linkExited(HyperlinkEvent e) {
            }

			@Override
            public void linkEntered(HyperlinkEvent e) {
            }

			@Override
            public void linkActivated(HyperlinkEvent e) {
                // updateTableVisibility reads the label's expanded state to decide whether to show
                // or hide.
                updateTableVisibility();
            }

		});
    }


    @Override
    public void setText(String text) {
        super.setText(text);
        if (tableViewer != null) {
            updateInput(getCurrentValue());
        }
    }

    @Override
    public void dispose() {
    	disposeContent();
    	super.dispose();
    }

    /**
     * Also clears rowActions and the paint listener; the next build registers fresh actions.
     */
    private void disposeContent() {
    	rowActions.clear();
        getContainer().getParentComposite().removePaintListener(this);
        dispose(tableComposite);
        tableComposite = null;
        tableViewer = null;
        dispose(addRowLink);
        addRowLink = null;
        dispose(spacer);
        spacer = null;
        dispose(unknownValueLink);
        unknownValueLink = null;
        uiCreated = false;
    }

    private void dispose(Widget widget) {
        if (widget != null) {
			widget.dispose();
		}
    }

    @Override
    protected int getComboSWTStyle() {
        // The combo is read-only, so array values cannot be typed into it.
        return super.getComboSWTStyle() | SWT.READ_ONLY;
    }

    protected Object getCurrentValue() {
        return getContainer().getRowAdapter().getValue(getRow());
    }

    /**
     * Shown instead of the table while the value is "?". Clicking it drops this UI, stores a 1x1
     * array of the default value and builds the table.
     */
    private void createUnknownValueUI() {
        unknownValueLink = new Hyperlink(getContainer().getParentComposite(), SWT.NONE);
        GridData linkData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false,
        		AttributeComboContainer.totalNbOfColumns, 1);
        indentContent(linkData);
        unknownValueLink.setLayoutData(linkData);
        unknownValueLink.setText("?");
        unknownValueLink.moveBelow(getTextControl());

        unknownValueLink.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
            	disposeContent();
            	setToEmptyArray();
            	updateTableVisibility();
            }

        });
        // The spacer is as tall as the link's preferred height.
        createSpacer(unknownValueLink.computeSize(SWT.DEFAULT, SWT.DEFAULT).y, unknownValueLink);
    }

    private void setToEmptyArray() {
        Array2D<?> array = Array2D.create(1, 1, getDefaultValue());
        getContainer().getRowAdapter().setValue(getRow(), array, true);
    }


    /**
     * The default comes from the first source present: the first enum value, then the float range
     * minimum, then the default of the row type's simple type.
     */
    private Object getDefaultValue() {
        Annotation.EnumRange enumRange = getRow().getEnumRange();
        if (enumRange != null && enumRange.values.length > 0) {
            // use first enum value
            return enumRange.values[0];
        }
        Annotation.FloatRange floatRange = getRow().getAnnotationFloatRange();
        if (floatRange != null) {
            // use start of float range
            return floatRange.min;
        }
        return getRow().getType().toSimpleType().getDefaultValue();
    }

    /**
     * Single-row arrays are displayed as a column for more compact display.
     */
    static boolean isRowColFlipped(Array2D<?> array) {
        // E.g. a 1x5 array is shown as 5 rows of one column; a 2x5 array is shown as stored.
        if (array.getNumRows() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns number of displayed rows, not number of columns that may be converted into rows.
     */
    static int getNumUIRows(Array2D<?> array) {
        // E.g. 1x5 gives 5, 3x4 gives 3 and null gives 0.
        return array == null ? 0 : isRowColFlipped(array) ? array.getNumColumns() : array.getNumRows();
    }

    /**
     * Returns number of displayed content columns.
     */
    static int getNumUICols(Array2D<?> array) {
        // E.g. 1x5 gives 1, 3x4 gives 4 and null gives 0.
        return array == null ? 0 : isRowColFlipped(array) ? 1 : array.getNumColumns();
    }

    void setCellContent(ViewerCell cell, Object value, int col) {
    	Object cellValue = value;
    	// If the row element is a Java array, entry col is shown; if col is past its end, the
    	// whole element is shown.
    	if (value.getClass().isArray()) {
    		if (col < Array.getLength(value)) {
    			cellValue = ArrayUtilities.get(value, col);
    		}
    	}
        // Booleans show a check mark or a blank; all other values go through the row's
        // formatValue.
        if (ClassUtilities.isBoolean(cellValue.getClass())) {
            cell.setText(Character.toString((boolean) cellValue ? '\u2713' : ' '));
        } else {
            cell.setText(getRow().formatValue(cellValue));
        }
    }

    public int getFirstContentColumn() {
        return firstContentColumn;
    }

    public int getSelectedContentRow() {
    	// Row actions use this as the array row, or as the column for a flipped array; it is -1
    	// when nothing is selected.
    	return tableViewer.getTable().getSelectionIndex();
    }

	/**
	 * Maps the cell to array indices: the table row, and the column minus firstContentColumn,
	 * swapped when flipped. With firstContentColumn 1, table row 3 column 1 of a 1x5 array gives
	 * row 0 column 3.
	 */
	public void setValue(ViewerCell cell, Object value) {
		if (cell == null) {
			return;
		}
		Array2D array = (Array2D) getCurrentValue();
		int row = tableViewer.getTable().indexOf((TableItem) cell.getItem());
		int col = cell.getColumnIndex()-getFirstContentColumn();
		if (ArrayRowUI.isRowColFlipped(array)) {
			int tmp = row;
			row = col;
			col = tmp;
		}
		// A cell outside the array, e.g. in an empty column, is ignored.
		if (row < 0 || row >= array.getNumRows() || col < 0 || col >= array.getNumColumns()) { // cell does not exist
			return;
		}

		// The array is changed in place, then stored again through the row adapter.
		array.set(row, col, value);
		getContainer().getRowAdapter().setValue(getRow(), array, true);
	}


	/**
	 * Uses the same index mapping as setValue; returns null for a null cell or one outside the
	 * array.
	 */
	public Object getValue(ViewerCell cell) {
		if (cell == null) {
			return null;
		}
		Array2D<?> array = (Array2D<?>) getCurrentValue();
		int row = tableViewer.getTable().indexOf((TableItem) cell.getItem());
		int col = cell.getColumnIndex()-getFirstContentColumn();
		if (ArrayRowUI.isRowColFlipped(array)) {
			int tmp = row;
			row = col;
			col = tmp;
		}
		if (row < 0 || row >= array.getNumRows() || col < 0 || col >= array.getNumColumns()) { // cell does not exist
			return null;
		}
		return array.get(row, col);
	}
	/**
	 * Only applies the value when the combo widget has a selection.
	 */
	@Override
	protected void applyValueInternal(int defaultIndex) {
		// An index of -1 means the combo has no selection, so nothing is applied.
		if (getTextControl().getSelectionIndex() >= 0) {
			super.applyValueInternal(defaultIndex);
		}
	}

	/**
	 * Context menu action that also serves as Hyperlink listener.
	 */
	private abstract class RowAction extends Action implements IHyperlinkListener {

		protected RowAction(String txt) {
			super(txt);
			// Registers with the outer UI so setRowActionEnabled reaches it; disposeContent
			// empties the list.
			rowActions.add(this);
		}

		@Override
		public void run() {
			// Does nothing unless the value is an Array2D; the array is changed first, then
			// written back and the columns updated.
			if (getCurrentValue() instanceof Array2D<?> array) {
		        modifyArray(array);
		        arrayStructreModified(array);
			}
		}

		/**
		 * Operation to execute on the {@code array}, will be called in {@link #run()}.
		 */
		protected abstract void modifyArray(Array2D<?> array);

		@Override
		public void linkEntered(HyperlinkEvent e) {
			// nop
		}

		@Override
		public void linkExited(HyperlinkEvent e) {
			// nop
		}

		@Override
		public void linkActivated(HyperlinkEvent e) {
            run();
        }

	}

	/**
	 * repaint merges each rectangle into one pending area and calls asyncExec; runOnSWTThread
	 * redraws that area and clears it. It also listens to the scroll bars.
	 */
	private class Repainter extends SWTAsyncExecOnce implements SelectionListener {

		private Rectangle rect;

		@Override
		public void widgetSelected(SelectionEvent e) {
			Table table = tableViewer.getTable();
			Composite parentComposite = getContainer().getParentComposite();

			Rectangle bounds = table.getBounds();
			Point loc = SWTUtilities.mapPoint(table.getLocation(), table, parentComposite);
			// The table's grandparent is the parent composite, so this redraws the strip from x 0
			// to the table's left edge at the table's height.
			tableViewer.getTable().getParent().getParent().redraw(0, loc.y, loc.x, bounds.height, false);
			repaint(bounds);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}

		public void repaint(Rectangle rect) {
			if (this.rect == null) {
				// The first rectangle is copied so later add calls don't change the caller's
				// object.
				this.rect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
			} else {
				this.rect.add(rect);
			}
			asyncExec();
		}

		@Override
		public void runOnSWTThread() {
			// The table may be gone by the time the queued redraw runs.
			if (rect != null && tableViewer != null && !tableViewer.getTable().isDisposed()) {
				tableViewer.getTable().redraw(rect.x, rect.y, rect.width, rect.height, false);
				rect = null;
			}
		}

	}

	private class DuplicateRowAction extends RowAction {

		private boolean above;

		protected DuplicateRowAction(boolean above) {
			super((above ? I18N.DUPLICATE_ROW_ABOVE : I18N.DUPLICATE_ROW_BELOW).value());
			this.above = above;
		}

		@Override
		protected void modifyArray(Array2D<?> array) {
			if (ArrayRowUI.isRowColFlipped(array)) {
				// Duplicates the selected row above or below; for a flipped array the displayed
				// row is a column.
				array.duplicateCol(getSelectedContentRow(), above);
			} else {
				array.duplicateRow(getSelectedContentRow(), above);
			}
		}
	}

	private class DeleteRowAction extends RowAction {

		protected DeleteRowAction() {
			super(I18N.DELETE_ROW.value());
		}

		@Override
		protected void modifyArray(Array2D<?> array) {
			if (ArrayRowUI.isRowColFlipped(array)) {
				// Deletes the selected displayed row, which is a column when the array is flipped.
				array.deleteCol(getSelectedContentRow());
			} else {
				array.deleteRow(getSelectedContentRow());
			}
		}
	}

	private static final class EmptyLabelProvider extends CellLabelProvider {
		@Override
		public void update(final ViewerCell cell) {
			// nop
		}
	}

	private class InsertRowAction extends RowAction {

        private boolean above;

        protected InsertRowAction(boolean above) {
            super((above ? I18N.INSERT_ROW_ABOVE : I18N.INSERT_ROW_BELOW).value());
            this.above = above;
        }

        @Override
        protected void modifyArray(Array2D<?> array) {
            // Inserts the default value above or below the selected displayed row, as a column
            // when the array is flipped.
            if (isRowColFlipped(array)) {
                ((Array2D) array).insertCol(getSelectedContentRow(), above, getDefaultValue());
            } else {
                ((Array2D) array).insertRow(getSelectedContentRow(), above, getDefaultValue());
            }
        }
    }

}
