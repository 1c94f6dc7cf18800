/*
 * Shows read-only report summaries for the derivables in the inspector input, as a table. The
 * table is rebuilt from GlobalReportCenter.computeRowSummaries when objects are added or removed,
 * when contexts are disposed, and when reports arrive for the input's own contexts. Column titles
 * switch between single and multi wording, depending on whether more than one object has a
 * derivation context. createPartControl builds the table and registers the listeners, and
 * disposeInspectorAdapter unregisters them.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.ICGAListener;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IUIDerivable;
import com.esri.prt.clients.ce.ReportRow;
import com.talmetra.ceexport.IReportRow.ReportColumn;
import com.talmetra.cemodel.GlobalReportCenter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.RowAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.caf.Flags.Flag;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.Managed;
import org.corebounce.ui.actions.CopySelectionToClipboardAction;
import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;

public class ReportInspector extends MultiEditInspector<IUIDerivable> implements IMultiObjectListener<IUIDerivable>, ICGAListener
{
	private Managed<Table> tableUI = new Managed<>();
	Managed<TableViewer> tableVUI = new Managed<>();

	ListAdapter<ReportRow> listAdapter;

	List<ReportRow> rows = new LinkedList<>();

	ScrolledComposite scrollableParent = null;
	Listener mouseWheelListener = null;

	public void createPartControl( Inspector inspector, Composite parent, InspectorInput<IUIDerivable> input )
	{
		createContent( parent );

		// Walks up the parents to the nearest ScrolledComposite with a vertical bar. The listener
		// built later from it is removed for SWT.MouseWheel on dispose.
		for( Composite _parent = parent; _parent != null && scrollableParent == null; _parent = _parent.getParent() )
			if( _parent instanceof ScrolledComposite && ((ScrolledComposite) _parent).getVerticalBar() != null )
				scrollableParent = (ScrolledComposite) _parent;

		tableUI.set( new Table( getContent().get(), SWT.MULTI | SWT.HIDE_SELECTION | SWT.FULL_SELECTION ) );
		ObjectAdapterFactory.styleTable( tableUI.get(), true, true );
		tableUI.get().setLayoutData( fillBoth() );

		tableVUI.set( new TableViewer( tableUI.get() ) );
		// The adapter reads the shared rows list. updateRows refills that list in place and then
		// refreshes the viewer. The adapter's createRow and removeRow do nothing, so the table
		// cannot be edited.
		listAdapter = createListAdapter();
		listAdapter.register( tableVUI.get(), createListFlags() );

		input.addMultiObjectListener( this, Collections.singleton( input.getType() ) );
		CopySelectionToClipboardAction.enableLegacyCopyOnTableViewer( tableVUI.get() );

		mouseWheelListener = propagateScrollEvent( tableVUI.get().getTable(), scrollableParent );

		CGAListenerRegistry.addCGAListener( this );
	}

	@Override
	public void disposeInspectorAdapter()
	{
		if( tableVUI != null && tableVUI.get() != null && tableVUI.get().getTable() != null )
			tableVUI.get().getTable().removeListener( SWT.MouseWheel, mouseWheelListener );

		CGAListenerRegistry.removeCGAListener( this );
		getInput().removeMultiObjectListener( this );
		super.disposeInspectorAdapter();
	}

	private ListAdapter<ReportRow> createListAdapter()
	{
		return new ListAdapter<ReportRow>()
		{
			@Override
			protected ReportRow createRow( ReportRow row )
			{
				return null;
			}

			@Override
			protected List<ReportRow> getFromModel()
			{
				return rows;
			}

			@Override
			public void removeRow( int index )
			{
			}
		};
	}

	private static Flags createListFlags()
	{
		Flags flags = new Flags( Flags.Flag.NO_ROW_EDIT );
		// The arrays are sized by valuesro() and indexed by each column's ordinal, so the columns
		// it returns must have ordinals from 0 to length-1.
		final String[] names = new String[ReportColumn.valuesro().length];
		final int[] sizes = new int[names.length];

		Class<?>[] types = new Class[names.length];
		Flags[] flags2 = new Flags[names.length];

		for( ReportColumn col : ReportColumn.valuesro() )
		{
			int index = col.ordinal();
			names[index] = col.getSingle();
			sizes[index] = col.getWidth();
			types[index] = col.getType();
			flags2[index] = new Flags( Flag.GUI_READONLY );

			// Both percent columns and all Double columns are shown with 2 digits.
			if( col == ReportColumn.Percent || col == ReportColumn.PercentTotal )
			{
				flags2[index].set( Flag.DIGITS, 2 );
			}
			else if( col.getType() == ClassUtilities.CLS_Double )
				flags2[index].set( Flag.DIGITS, 2 );
		}

		flags.set( Flag.ROW_ADAPTER, new RowAdapter<ReportRow>( names, sizes, types, flags2 )
		{
			@Override
			public void set( List<ReportRow> model, ReportRow row, int colIndex, Object value )
			{
			}

			@Override
			public ReportRow createRow( ReportRow nullRow )
			{
				return null;
			}

			@Override
			public Object getValue( List<ReportRow> model, ReportRow row, int index )
			{
				// Maps the column index back to its ReportColumn by its position in valuesro().
				return row.getField( ReportColumn.valuesro()[index] );
			}
		} );
		return flags;
	}

	public void objectsAdded( InspectorInput<IUIDerivable> input, Collection<? extends IUIDerivable> objectsToAdd )
	{
		updateRows();
	}

	public void objectsRemoved( InspectorInput<IUIDerivable> input, Collection<? extends IUIDerivable> objectsToRemove )
	{
		updateRows();
	}

	public void objectsChanged( InspectorInput<IUIDerivable> input )
	{

	}

	private void updateRows()
	{
		// Nothing is rebuilt when no row list exists.
		if( rows == null )
		{
			// no model
			return;
		}

		rows.clear();

		Map<?, ReportRow> sum = new TreeMap<>();

		// Counting stops as soon as it passes 1. For example, with three objects that have
		// contexts the loop breaks at 2 and the multi titles are used.
		int withContexts = 0;

		for( IDerivable ud : getInput().getObjects( null ) )
		{
			if( ud.getDerivationContext() != null )
				withContexts++;

			if( withContexts > 1 )
				break;
		}

		if( withContexts > 1 )
		{
			for( ReportColumn column : ReportColumn.valuesro() )
				tableUI.get().getColumn( column.ordinal() ).setText( column.getMulti() );
		}
		else
		{
			for( ReportColumn column : ReportColumn.valuesro() )
				tableUI.get().getColumn( column.ordinal() ).setText( column.getSingle() );
		}

		// Rows are refilled in the order of the summary map's values.
		sum = GlobalReportCenter.computeRowSummaries( getInput().getObjects( null ) );
		CollectionUtilities.addAll( rows, sum.values() );

		// After the refresh, the enclosing shelf is adjusted to the new table content.
		tableVUI.get().refresh();

		CBTableConfigurer.findAndAdjustPShelf( getContent().get() );
	}

	public boolean isInitiallyCollapsed()
	{
		return true;
	}

	public void setReports( Set<DerivationContext> reports )
	{
		// The product is computed as a long so that it cannot overflow. For example, 200 reports
		// times 60 objects gives 12000, which is over 10000, so the table is refreshed without
		// matching.
		long reportCells = reports.size();
		reportCells *= getInput().size();

		if( reportCells > 10000L ) // too many combinations to check, just refresh the table
		{
			updateRows();
			return;
		}

		for( IUIDerivable ud : getInput().getObjects( null ) )
			for( DerivationContext context : reports )
				if( ud.getDerivationContext() == context )
				{
					updateRows();
					return;
				}
	}

	public void disposed( Collection<DerivationContext> objectsToRemove )
	{
		updateRows();
	}

	public void derivedOnSWTThread( Set<DerivationContext> createdObjects ) {}

}
