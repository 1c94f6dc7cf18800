/*
 * Shows the attributes of the selected shape tree nodes as a read-only two-column key/value table
 * inside a vertically scrolled composite. createPartControl builds the widgets, binds the table
 * viewer to the shared rows list through a list adapter, and registers the inspector as a
 * multi-object listener. Every added, removed or changed notification rebuilds rows in updateRows,
 * which merges the per-node rows from getRows. The scroll origin is saved in a static field on
 * dispose and restored asynchronously by the next instance that builds its controls, so all
 * instances share it.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.RowAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.ui.Managed;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;

/**
 * Inspector for shape tree node
 */
public class ShapeTreeNodeInspector	extends MultiEditInspector<IShapeTreeNode>  implements IMultiObjectListener<IShapeTreeNode> {

	private Managed<Table>			   		tableUI= new Managed<Table>();
	private Managed<TableViewer> 	   		tableVUI= new Managed<TableViewer>();
	private String multiLabel;
	ListAdapter<ShapeTreeNodeRow> listAdapter;
	/**
	 * The list adapter reads this list through getFromModel, so updateRows clears and refills this
	 * same instance rather than replacing it.
	 */
	List<ShapeTreeNodeRow> rows= new ArrayList<ShapeTreeNodeRow>();
	
	/**
	 * Shared by every instance of this inspector; it stays null until the first dispose, and while
	 * it is null the restore step does nothing.
	 */
	static private Point lastScroll= null;
	private ScrolledComposite sc;

	
	public void createPartControl(Inspector inspector, Composite composite) {
		
		// Only vertical scrolling is offered: the content stretches to the width but keeps its
		// packed height, so the bar scrolls when the table is taller than the view.
		sc = new ScrolledComposite(composite, SWT.V_SCROLL | SWT.BORDER);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(false);
		sc.setAlwaysShowScrollBars(true);

		// Content
		Composite contentComposite = new Composite(sc, SWT.NONE);
		createContent(contentComposite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 1;
		contentComposite.setLayout(layout);
		contentComposite.setLayoutData(new GridData( GridData.FILL_BOTH ));

		GridData data = fillHorizontal();

		this.tableUI.set(new Table(contentComposite,  SWT.HIDE_SELECTION | SWT.V_SCROLL
 		));

		// The two booleans are passed straight to the shared table styling of the adapter factory.
		ObjectAdapterFactory.styleTable(tableUI.get(), true, true);

		tableUI.get().setLayoutData(data);

		tableVUI.set(new TableViewer(this.tableUI.get()));
		
		// The adapter only reflects rows: getFromModel hands out the live list, setModelTo ignores
		// edits and createRow builds nothing, so rows come only from updateRows.
		listAdapter= new ListAdapter<ShapeTreeNodeRow>() {
			@Override
			protected ShapeTreeNodeRow createRow(ShapeTreeNodeRow pool) {
				return null;
			}

			@Override
			protected List<ShapeTreeNodeRow> getFromModel() {
				return rows;
			}

			@Override
			protected void setModelTo(List<ShapeTreeNodeRow> list) {
			}
		};
		// The flags from createListFlags carry the row adapter that maps each row to its key and
		// value columns.
		listAdapter.register(tableVUI.get(), createListFlags());
		// scroll the surrounding composite with the mouse wheel
		tableUI.get().addListener(SWT.MouseWheel, new Listener() {
			  public void handleEvent(Event event) {
			    // Each wheel click moves the origin 3 pixels, so a count of 2 moves it 6 pixels
			    // toward the top and a count of -2 moves it 6 pixels down.
			    int clicks = event.count;
			    sc.setOrigin(0, sc.getOrigin().y - clicks * 3);
			  }
		});
		final InspectorInput<IShapeTreeNode> input = (InspectorInput<IShapeTreeNode>) getInput();
		input.addMultiObjectListener(this);
		// The content is packed before it is handed to the scrolled composite, so its size is
		// known when scrolling starts.
		contentComposite.pack();
		sc.setContent(contentComposite);

		// restore the scroll position of the previous inspector
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				if(lastScroll!= null && !sc.isDisposed()) {
					sc.setOrigin(lastScroll);
				}
			}
		});
	}

	/**
	 * Rows cannot be edited, and the row adapter's two column names match columns 0 and 1 in its
	 * getValue.
	 */
	private static Flags createListFlags() {
    	Flags flags= new Flags(new Flags.Flag[] { Flags.Flag.NO_ROW_EDIT });
		ShapeTreeNodeRowAdapter rowAdapter = new ShapeTreeNodeRowAdapter();
		rowAdapter.setColumnNames(new String[] { "key", "value" });
		flags.set(Flags.Flag.ROW_ADAPTER, rowAdapter);
		return flags;			
	}
	
	public void disposeInspectorAdapter() {
		((InspectorInput<IShapeTreeNode>) getInput()).removeMultiObjectListener(this);
		if (sc != null && !sc.isDisposed()) {
			// The origin is saved before disposal because it can no longer be read once the
			// composite is disposed.
			lastScroll = sc.getOrigin();
			sc.dispose();
		}
		super.disposeInspectorAdapter();
	}


	@Override
	public void objectsAdded(InspectorInput<IShapeTreeNode> input, Collection<? extends IShapeTreeNode> objects) {
		updateRows();
	}

	@Override
	public void objectsRemoved(InspectorInput<IShapeTreeNode> input, Collection<? extends IShapeTreeNode> objects) {
		updateRows();
	}

	@Override
	public void objectsChanged(InspectorInput<IShapeTreeNode> input) {
		updateRows();
	}

	/**
	 * A key that several nodes share gets one row; if their values differ, the row shows "?". For
	 * example, nodes with height 10 and height 12 give one row "height ?", and a key found on only
	 * one node keeps that node's value.
	 */
	private void updateRows()
	{
		if(rows== null )
			return;
		rows.clear();
		final IShapeTreeNode source= getInput().getObject();
		Map<Object, IShapeTreeNode[]> mapDerivable2Nodes= new IdentityHashMap<Object,IShapeTreeNode[]>();
		mapDerivable2Nodes.put(source.getShapeTree().getDerivationContext().getDerivable(), getInput().getObjects(null));
		for( IShapeTreeNode node: getInput().getObjects(null)) {
			List<ShapeTreeNodeRow> nodeRows=getRows(node);
			for( ShapeTreeNodeRow nodeRow: nodeRows) {
				boolean alreadyIn=false;
				// The loop runs over a copy of rows, and the row already in the list keeps its
				// place while only its value may change.
				for( ShapeTreeNodeRow row: new ArrayList<ShapeTreeNodeRow>(rows)) {
					if( nodeRow.key.equals(row.key)){
						alreadyIn= true;
						// differing values of the same key are shown as "?"
						if( !nodeRow.value.equals(row.value)){
							row.value="?";
						}
					}
				}
				if( !alreadyIn )
					rows.add(nodeRow);
			}
		}
		// Rows are ordered by key using plain String order, so capitals sort before lowercase; the
		// viewer is refreshed only after the list is complete.
		Collections.sort(rows);
		tableVUI.get().refresh();
	}
	
	/**
	 * Builds one row per attribute of each of six kinds, with scalars converted by toString and
	 * arrays by TextUtilities.toString. A node without attributes gives an empty list.
	 */
	private static List<ShapeTreeNodeRow> getRows(IShapeTreeNode node) {
		List<ShapeTreeNodeRow> rows= new ArrayList<ShapeTreeNodeRow>();
		if( !node.hasAttributes())
			return rows;
		Set<String> boolKeys = node.getAttrsBoolean();
		Set<String> doubleKeys = node.getAttrsFloat();
		Set<String> stringKeys = node.getAttrsString();

		Set<String> doubleArrayKeys = node.getAttrsFloatArrays();
		Set<String> stringArrayKeys = node.getAttrsStringArrays();
		Set<String> bolArrayKeys = node.getAttrsBoolArrays();
		for( String key: boolKeys) {
			rows.add( new ShapeTreeNodeRow( key, node.getAttrValueBoolean( key).toString()));
		}
		for( String key: doubleKeys) {
			rows.add( new ShapeTreeNodeRow( key, node.getAttrValueDouble( key).toString()));
		}
		for( String key: stringKeys) {
			rows.add( new ShapeTreeNodeRow( key, node.getAttrValueString( key).toString()));
		}
		for( String key: doubleArrayKeys) {
			rows.add( new ShapeTreeNodeRow( key, TextUtilities.toString(node.getAttrValueDoubleArray( key))));
		}
		for( String key: stringArrayKeys) {
			rows.add( new ShapeTreeNodeRow( key, TextUtilities.toString(node.getAttrValueStringArray( key))));
		}
		for( String key: bolArrayKeys) {
			rows.add( new ShapeTreeNodeRow( key, TextUtilities.toString(node.getAttrValueBoolArray( key))));
		}
		return rows;
	}

	/**
	 * The superclass label is computed once and cached; a leading "C E " (four characters) is
	 * dropped, so "C E X" becomes "X".
	 */
	@Override
	public String getMultiLabel() {
		if( multiLabel== null ){
			multiLabel= super.getMultiLabel();
			if(multiLabel.startsWith("C E ")) multiLabel= multiLabel.substring(4);
		}
		return multiLabel;
	}

	/**
	 * value is mutable because updateRows overwrites it with "?" when nodes disagree; ordering and
	 * matching use key only.
	 */
	static class ShapeTreeNodeRow  implements Comparable<ShapeTreeNodeRow>  {
		String key;
		String value;

		public ShapeTreeNodeRow(final String key, final String value) {
			super();
			this.key= key;
			this.value= value;
		}
		
		public void merge(IShapeTreeNode node) {
		}
		
		@Override
		public int compareTo(ShapeTreeNodeRow target) {
			return this.key.compareTo(target.key);
		}
		
	}
	
	static class ShapeTreeNodeRowAdapter extends RowAdapter<ShapeTreeNodeRow> {
		
		protected ShapeTreeNodeRowAdapter() {
			// The two columns are 100 and 80 wide, both hold Strings, and both are flagged
			// read-only.
			super( new int[]{100,80},new Class<?>[]{ClassUtilities.CLS_String, ClassUtilities.CLS_String}, 
					new Flags[]{new Flags(Flags.Flag.GUI_READONLY),new Flags(Flags.Flag.GUI_READONLY)
			});
		}

		@Override
		public ShapeTreeNodeRow createRow(ShapeTreeNodeRow reference) {
			return null;
		}
		@Override
		public Object getValue(List<ShapeTreeNodeRow> rows, ShapeTreeNodeRow row, int column) {
			// Column 0 is the key and column 1 is the value; any other index gives null.
			switch( column) {
			case 0:
				return row.key;
			case 1:
				return row.value;
			default:
				return null;
			}
		}
		public void set(List<ShapeTreeNodeRow> rowList, ShapeTreeNodeRow row, int column, Object value) {
		}
	}
	
	static Flags valueFlags( ) {
    	
    	// Float display with 5 digits, null shown as a question mark, and read-only.
    	Flags flags= new Flags(Flags.Flag.FLOAT, Flags.Flag.NULL_AS_QESTIONMARK, Flags.Flag.GUI_READONLY);
    	flags.set(Flags.Flag.DIGITS, 5);
    	return flags; 
    }
	
}
