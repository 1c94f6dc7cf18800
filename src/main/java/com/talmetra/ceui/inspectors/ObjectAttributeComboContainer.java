/*
 * Builds the inspector rows for attribute objects, giving each attribute row either a combo widget
 * or a plain text row, plus a context menu of row actions. addNewLabelsAndCombos and
 * cleanUnusedCombo keep the shown rows in step with a new row list. getComboViewerValues supplies
 * each combo's choices. For list and table rows that choice is a single action, which opens
 * ListEditDialog over all input objects and then refreshes the row. Values are read through the
 * row adapter and the input's lead object, and written back with setValue.
 */
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.cemodel.AttributeRow;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.inspectors.rowui.AbstractRowUI;
import com.talmetra.ceui.inspectors.rowui.ArrayRowUI;
import com.talmetra.ceui.inspectors.rowui.ComboAction;
import com.talmetra.ceui.inspectors.rowui.ComboRowUI;
import com.talmetra.ceui.inspectors.rowui.IComboAction;
import com.talmetra.ceui.inspectors.rowui.IRowUI;
import com.talmetra.ceui.inspectors.rowui.TextRowUI;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.MenuCreator;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class ObjectAttributeComboContainer extends AttributeComboContainer<AttributeRow, IAttributeObject>
{
	public ObjectAttributeComboContainer( Composite parent, int style )
	{
		super( parent, style );
	}

	/** Adds a combo for every row that is not contained yet.
	 * @return the number of added combos */
	public int addNewLabelsAndCombos( List<AttributeRow> newRows, ListAdapter<AttributeRow> rowAdapter )
	{
		// Counts only rows that were not already shown, so rows already in the container are
		// skipped and not counted.
		int n = 0;

		for( AttributeRow row : newRows )
			if( !containsRow( row ) )
			{
				addCombo( row, rowAdapter );
				n++;
			}

		return n;
	}

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	protected void addCombo( AttributeRow row, ListAdapter<AttributeRow> rowAdapter )
	{
		if( DBG )
			System.out.println( "addCombo " + row.getName() + " " );

		AbstractRowUI uiActionRow = null;

		// Immutable rows always get a text row, even when they are lists or colors; a mutable row
		// gets a combo if it passes any one of the five checks.
		if( row.isMutable() && (isTable(row) || isList(row) || isReadOnlyCombo(row) || isFile(row) || isColorRow(row)) )
		{
			ComboRowUI<AttributeRow> uiCombo = null;

			// Tables take this branch too, because isTable is only true for rows that are also
			// lists.
			if( isList(row) )
				uiCombo = new ArrayRowUI<>( this, row, false );
			else
				uiCombo = new ComboRowUI<>( this, row, false );

			// Fills the combo's items before the row is registered and given its menu.
			uiCombo.updateComboItems( null );
			uiActionRow = uiCombo;
		}
		else
		{
			uiActionRow = new TextRowUI<>( this, row );
		}

		// The row UI is registered first, and the menu is then attached to that UI's control.
		addRowUI( row, uiActionRow );
		addMenu( uiActionRow, row, rowAdapter );
	}

	/** @return the number of removed combos */
	public int cleanUnusedCombo( Collection<AttributeRow> validAttributes )
	{
		// Copies the current rows and drops every valid one; what is left gets removed. Example:
		// current {a, b, c} and valid {b} removes a and c and returns 2.
		List<IAttributesRow<?>> actionsToRemove = new ArrayList<>( getCurrentRows() );
		actionsToRemove.removeAll( validAttributes );
		removeRows( actionsToRemove );
		return actionsToRemove.size();
	}

	protected void addMenu( IRowUI uiWidget, final AttributeRow row, ListAdapter<AttributeRow> rowAdapter )
	{
		Menu mnu = new Menu( uiWidget.getControl() );

		// Duplicate is offered for every row, while Edit and Delete are offered only for mutable
		// rows.
		MenuCreator.newItem( mnu, new ObjectAttributeInspector.RowAction<>( rowAdapter, row, ObjectAttributeInspector.Operation.DUPLICATE ) );

		if( row.isMutable() )
		{
			MenuCreator.newItem( mnu, new ObjectAttributeInspector.RowAction<>( rowAdapter, row, ObjectAttributeInspector.Operation.EDIT ) );
			MenuCreator.newItem( mnu, new ObjectAttributeInspector.RowAction<>( rowAdapter, row, ObjectAttributeInspector.Operation.DELETE ) );
		}

		uiWidget.setMenu( mnu );
	}

	@Override
	public List<IComboAction<AttributeRow>> getComboViewerValues( AttributeRow row, String row_label )
	{
		List<IComboAction<AttributeRow>> choices = new ArrayList<IComboAction<AttributeRow>>();

		// Tables are tested before lists because every table is also a list. Bool rows get boolean
		// items, and all other rows get enum values plus the file and color actions.
		if( isTable(row) )
			choices.add( createListEditAction( true ) );
		else if( isList(row) )
			choices.add( createListEditAction( false ) );
		else if( row.getType() == CGABackendInfo.Type.BOOL )
			addBooleanItems( choices );
		else
		{
			addEnumValues( row, choices );
			addFileAndColorActions( row, choices );
		}

		return choices;
	}

	private IComboAction<AttributeRow> createListEditAction( final boolean table )
	{
		return new ComboAction<AttributeRow>( table ? ObjectAttributeInspector.EDIT_TABLE : ObjectAttributeInspector.EDIT_LIST )
		{
			@Override
			public void execute( ComboRowUI<AttributeRow> uiCombo, int code )
			{
				// The cast holds because this action is only added for list and table rows, which
				// are ArrayRow instances.
				AttributeRow.ArrayRow arrayRow = (AttributeRow.ArrayRow) uiCombo.getRow();

				// The dialog edits the array across every object of the input, not just the lead
				// one.
				ListEditDialog dialog = new ListEditDialog( getShell(), getModel().getAttributeMap(), (IAttributeObject[]) getInput().getObjects( null ), arrayRow,
						arrayRow.getUIName(), table );
				dialog.open();

				// Afterwards the combo text is redrawn and focus moves to the row's label.
				refreshComboText( arrayRow );
				getUI( arrayRow ).getLabel().forceFocus();
			}
		};
	}

	@Override
	protected boolean isColorRow( AttributeRow row )
	{
		if( super.isColorRow( row ) )
			return true;

		// Also counts a row as a color when its current value is a string starting with "#", for
		// example "#ff0000". Null and non-string values give false.
		Object o = getRowAdapter().getValue( row );
		return o instanceof String ? ((String) o).startsWith( "#" ) : false;
	}

	@Override
	public void applyTextValue( AttributeRow row, int style )
	{
		String text = getUI( row ).getText();

		// The text "?" is never applied; any other text is parsed by the row and then set.
		if( !text.equals( "?" ) )
			setValue( row, row.parse( text ), style );
	}

	protected String toShortPath( IAttributesRow<?> row, CEFolder ceFolder, String fileName )
	{
		// resolve against the project of the reference file, otherwise against the current editor
		final IFile refFile = WorkspaceResources.toIFile( getRowAdapter().getRefFile(), true );

		// Paths are made short relative to the reference file's project when it resolves to a
		// workspace file, otherwise relative to the current editor.
		if( refFile != null )
			return CEProjectFolders.toString( ceFolder, refFile.getProject(), WorkspaceResources.toIResource( fileName, false ) );

		return CEProjectFolders.toString( ceFolder, CEModelEditor.getCurrentCEEditor(), WorkspaceResources.toIResource( fileName, false ) );
	}

	protected boolean isList( IAttributesRow<?> row )
	{
		return row instanceof AttributeRow.ArrayRow;
	}

	protected boolean isTable( IAttributesRow<?> row )
	{
		if( isList( row ) )
		{
			// A list is a table only if its name has an underscore and another visible array
			// shares the prefix up to and including the first underscore. For example, "wall_h" is
			// a table when "wall_w" exists, but is a plain list when it is alone.
			String name = row.getName();

			if( name.contains( "_" ) )
			{
				final String prefix = name.substring( 0, name.indexOf( "_" ) + 1 );

				// The sibling check runs only when the input's single object is an
				// IAttributeObject; otherwise the row counts as a plain list.
				if( getInput().getObject() instanceof IAttributeObject )
				{
					Set<String> allVisibleArrays = new HashSet<>();
					IAttributeObject object = (IAttributeObject) getInput().getObject();

					// Collects into the set the array names of the object and its parent.
					getModel().getAttributeMap().getArrayNamesObjectAndParent( object, allVisibleArrays );

					for( String anArray : allVisibleArrays )
						if( anArray.startsWith( prefix ) && !anArray.equals( name ) )
							return true;
				}
			}
		}

		return false;
	}

	@Override
	public void refreshComboText( AttributeRow row )
	{
		// do not update the combo of a non existing (removed) object
		if( getInput().getObject() != null )
		{
			IRowUI widget = getUI( row );

			// The widget may be missing or already disposed, and in either case the update is
			// skipped.
			if( widget != null && !widget.isDisposed() )
				widget.updateText();
		}
	}

	@Override
	protected String getCurrentLeadStringValue( AttributeRow row )
	{
		// With several objects selected, the shown value comes from the lead element, or from the
		// first element if there is no lead.
		return row.getValueString( (IAttributeObject) getInput().getLeadOrFirstElement( null ) );
	}
}
