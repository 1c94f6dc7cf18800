/*
 * Shows a dialog that lists the names of the selected objects beside the names they would get once
 * made unique, and applies that renaming when the user confirms. The selection is filtered into
 * the shared `objects` list and sorted, and up to MAX_ROWS before/after pairs go into `table`,
 * which this class serves to the viewer as its content provider. The chosen delimiter is kept in a
 * static field, so it carries over to the next opening of the dialog, and changing it recomputes
 * the preview. On OK the names are computed again for every filtered object, not only the
 * previewed rows, and passed with the old names to EditOperations.makeNamesUnique.
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.I18N;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.corebounce.ui.CBTableColumn;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.Managed;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.InputVerifiers.AbstractVerifier;
import org.corebounce.ui.ResizableDialog;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("restriction")
public class MakeNamesUniqueCommand extends CEAbstractCommand implements IStructuredContentProvider
{
	static final Log log = Activator.getDefault().log;

	private final static int MAX_ROWS = 256;
	/**
	 * Shown in both columns as one extra last row when more objects were selected than MAX_ROWS
	 * rows can show.
	 */
	private final static String[] CONTINUATION = new String[] { "...", "..." };

	/**
	 * Each row is {name before, name after}. The dialog fills it and getElements reads it.
	 */
	List<String[]> table = new ArrayList<>();
	final Managed<Combo> delimiterUI = new Managed<>();
	final Managed<TableViewer> tableUI = new Managed<>();
	/**
	 * Filled while the dialog area is built and read again after OK, so the confirm path depends
	 * on createDialogArea having run.
	 */
	List<IAttributeObject> objects = new ArrayList<>();
	static char delimiter = '_';

	/**
	 * While the combo is not disposed, its first character is stored as the static delimiter, and
	 * an empty text yields a space. Otherwise the last stored value is returned unchanged.
	 */
	char getDelimiter()
	{
		if(!delimiterUI.isDisposed())
		{
			String str  = delimiterUI.get().getText();
			setDelimiter(str.length()>0 ? str.charAt(0) : ' ');
		}
		return delimiter;
	}

	private static void setDelimiter(char c)
	{
		delimiter = c;
	}

	public static char getUserDelimiter()
	{
		return delimiter;
	}

	/**
	 * A missing name attribute becomes the empty string, so it can still be placed in the name
	 * arrays.
	 */
	static String getLabelNoNull(CEObjectAttributeMap attributeMap, IAttributeObject attObj)
	{
		String label = attributeMap.getString(attObj, "/ce/name");
		if(label==null)
			label = "";
		return label;
	}
	
	@Override
	public void execute(Event src, CEModel model)
	{
		ResizableDialog dlg = new ResizableDialog(WorkbenchUtilities.getActiveShell(true))
		{
			@Override
			protected Point getDefaultSize()
			{
				return new Point(300,200);
			}

			// Copies the before column into an array, lets makeUniqueByNumber rewrite that array
			// in place with the current delimiter, and writes the results back into the after
			// column in the same row order.
			void makeUnique()
			{
				String [] names = new String[table.size()];
				int i=0;
				for(String []row : table)
				{
					names[i++]=row[0];
				}

				TextUtilities.makeUniqueByNumber(names, getDelimiter());
				i=0;
				for(String []row : table)
				{
					row[1]=names[i++];
				}
			}

			@Override
			protected Control createDialogArea(Composite parent)
			{
				Composite composite = (Composite)super.createDialogArea(parent);
				composite.setLayout(new GridLayout(2,false));

				Label label  = new Label(composite, SWT.NONE);
				label.setText(I18N.DELIMITING_CHARACTER.value());
				label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				// Read-only, so the user can only pick one of the characters added below.
				delimiterUI.set(new Combo(composite, SWT.READ_ONLY|SWT.BORDER));
				delimiterUI.get().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				String acceptablechars = "_-.ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
				for(Character c : acceptablechars.toCharArray())
				{
					delimiterUI.get().add(c.toString());
				}
				// Preselects the delimiter stored from the last use.
				delimiterUI.get().setText(getUserDelimiter()+"");

				tableUI.set(new TableViewer(composite));
				tableUI.get().getTable().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));

				// Both columns read the row array at the model column index, so the first shows
				// row[0] and the second row[1].
				@SuppressWarnings("unchecked")
				CBTableColumn<String[],String> cols [] = new CBTableColumn[] {
					new CBTableColumn<String[],String>(ClassUtilities.CLS_String,I18N.BEFORE.value(),200) {
						@Override
						public String getValue(String[] strings, int modelColumn) {
							return strings[modelColumn];
						}
					},
					new CBTableColumn<String[],String>(ClassUtilities.CLS_String,I18N.AFTER.value(),200) {
						@Override
						public String getValue(String[] strings, int modelColumn) {
							return strings[modelColumn];
						}
					}
				};
				CBTableConfigurer.configure(tableUI.get(), cols);

				// Clearing keeps rows and objects from an earlier build of the dialog area from
				// carrying over.
				table.clear();
				objects.clear();
				filterNameObjects(model.getSelectionProvider().getSelectedObjectsSet(), objects);

				// Sorting comes before truncation, so the preview shows the first MAX_ROWS objects
				// in the same order the confirm path uses.
				CEModelUtilities.sort(objects);
				CEObjectAttributeMap attributeMap = model.getAttributeMap();
				int max = MAX_ROWS;
				for(IAttributeObject attObj : objects)
				{
					// Post-decrement: with MAX_ROWS 256, objects 0 to 255 get rows and the 257th
					// stops the loop.
					if(max--<=0) break;
					String name = getLabelNoNull(attributeMap, attObj);
					table.add(new String[]{name,name});
				}

				makeUnique();
				tableUI.get().getTable().setHeaderVisible(true);
				// The command itself supplies the rows, which getElements reads from `table`.
				tableUI.get().setContentProvider(MakeNamesUniqueCommand.this);
				tableUI.get().setInput(table);

				// Accepts a change only if its text is at most one character long and drawn from
				// the listed characters.
				delimiterUI.addVerifyListener(new VerifyListener() {
					@Override
					public void verifyText(VerifyEvent e) 
					{
						AbstractVerifier textLengthCheck = InputVerifiers.textLength(1);
						AbstractVerifier rangeCheck = InputVerifiers.textCharRange(acceptablechars);

						e.doit = textLengthCheck.isValid(e.text) && rangeCheck.isValid(e.text);
					}});

				// Each delimiter change recomputes the after column and redraws the table.
				delimiterUI.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						makeUnique();
						tableUI.get().refresh();
					}
				});

				return composite;
			}
		};


		// create builds the dialog area, so `objects` is filled before the dialog opens.
		dlg.create();
		dlg.getShell().setText(I18N.MAKE_NAMES_OF_SELECTED_OBJECTS_UNIQUE.value());
		if(dlg.open()==Window.OK)
		{
			try
			{
				// Parallel arrays, all indexed like `objects`.
				UUID objectUUIDs[] = new UUID[objects.size()];
				int CEObjects[] = new int[objects.size()];
				CEObjectAttributeMap attributeMap = model.getAttributeMap();
				String newNames[] = new String[objects.size()];
				// Names are read again from the model rather than from `table`, so objects beyond
				// the previewed rows are renamed too.
				for(int i=0; i<newNames.length; i++)
				{
					IAttributeObject attObj = objects.get(i);
					String name = getLabelNoNull(attributeMap, attObj);
					newNames[i]=name;

					objectUUIDs[i] = attObj.getUUID();
					CEObjects[i] = attObj.getSubObjId();
				}

				// Cloned before makeUniqueByNumber rewrites newNames in place, so the edit gets
				// both old and new names.
				String oldNames[] = newNames.clone();
				TextUtilities.makeUniqueByNumber(newNames, getDelimiter());

				EditOperations.makeNamesUnique(
						OperationManager.OP.COMMIT,
						model,
						objectUUIDs,
						CEObjects,
						oldNames,
						newNames);
			}
			catch(Exception e)
			{
				// A failure is only logged as a warning and is not passed on to the caller.
				log.warning(e);
			}
		}
	}

	/**
	 * For a derivation context, its derivable is added once, and only when the derivable is not
	 * itself in the selection.
	 */
	static void filterNameObjects(Set<Object> selection, List<IAttributeObject> objects)
	{
		for(Object obj : selection)
		{
			if(obj instanceof IAttributeObject)
			{
				IAttributeObject attObj = (IAttributeObject)obj;
				objects.add(attObj);
			}
			else if(obj instanceof DerivationContext)
			{
				DerivationContext cxt = (DerivationContext)obj;
				IDerivable d =cxt.getDerivable();
				if(!selection.contains(d) && !objects.contains(d))
				{
					// add the derivable only if it is not selected itself
					objects.add(d);
				}
			}
		}
	}


	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

	/**
	 * Example: 300 filtered objects give 256 table rows plus the continuation row, so 257
	 * elements.
	 */
	@Override
	public Object[] getElements(Object inputElement)
	{
		// The check is against `objects`, not `table`, because `table` never holds more than
		// MAX_ROWS rows.
		boolean continuation = objects.size()>MAX_ROWS ? true : false;
		Object[] objs = new Object[continuation ?  table.size()+1 : table.size()];
		table.toArray(objs);
		if(continuation)
		{
			objs[objs.length-1] = CONTINUATION;
		}
		return objs;
	}

}
