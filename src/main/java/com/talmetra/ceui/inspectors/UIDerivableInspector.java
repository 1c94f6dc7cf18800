/*
 * Shows the random seed and object id of the selected derivables as labeled text fields.
 * createPartControl builds one label and one text field for each non-hidden field of
 * DerivableAttributes; its annotated getters supply the values and its setter writes the seed back
 * through a model operation. The inspector registers for notifications about the input's type, and
 * each added, removed or changed notification calls attrs.updateAll. The labels and text fields it
 * creates are kept in two lists so that disposeInspectorAdapter can dispose them.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cga.CGAOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IntegerAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.ISelectionHandler;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Activator;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** 
 * Inspector for C/E IUIDerivable
 */
public class UIDerivableInspector extends MultiEditInspector<IUIDerivable> implements IMultiObjectListener<IUIDerivable> {
    
	/**
	 * Records failures to create a field's selection handler without showing a dialog.
	 */
	final static Log log = Activator.getDefault().log;
	
    
    /**
     * These names tie the annotated accessors together and also appear as the label texts.
     */
    private static final String F_SEED= "Random Seed";
    private static final String F_OID= "OID";
    
    /**
     * The adaptable source whose field infos createInputFields turns into widgets.
     */
    DerivableAttributes attrs= new DerivableAttributes();
	/**
	 * Every created label and control is recorded here so disposeWidgets can dispose them.
	 */
	private List<Label> labelList = new ArrayList<Label>();
	private List<Control> controlList = new ArrayList<Control>();

	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<IUIDerivable> selection) {

		createContent(parent);
		createInputFields( getContent().get(), attrs);
		pack(getContent().get());
		((InspectorInput<IUIDerivable>) selection).addMultiObjectListener(this, Collections.singleton(selection.getType()));
    }
    
	@Override
	public void disposeInspectorAdapter() {
		((InspectorInput<IUIDerivable>) getInput()).removeMultiObjectListener(this);
		disposeWidgets();
		super.disposeInspectorAdapter();
	}

    private void disposeWidgets() {
		for(Label label: labelList) {
			if(!label.isDisposed()) {
				label.dispose();
			}
		}
		for(Control control: controlList) {
			if(!control.isDisposed()) {
				control.dispose();
			}
		}		
	}

    /**
     * Reports that this inspector starts collapsed.
     */
    public boolean isInitiallyCollapsed() {
    	return true;
    }
    
	@Override
	public void objectsAdded(InspectorInput<IUIDerivable> input, Collection<? extends IUIDerivable> objects) {
		attrs.updateAll( );
	}

	@Override
	public void objectsRemoved(InspectorInput<IUIDerivable> input,	Collection<? extends IUIDerivable> objects) {
		attrs.updateAll( );
		
	}

	@Override
	public void objectsChanged(InspectorInput<IUIDerivable> input) {
		attrs.updateAll( );
	}

	/**
	 * Creates a label and a text field for every visible field of the source
	 */
	private void createInputFields(Composite parent, IAdaptableObject source) {
		Composite composite= new Composite(parent, SWT.NONE);
	    composite.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false, 1 ,1));
	    GridLayout layout = new GridLayout();
	    // The column counts come from AttributeComboContainer; each label and each text field
	    // spans its share of equal-width columns.
	    layout.numColumns = AttributeComboContainer.totalNbOfColumns;
	    layout.makeColumnsEqualWidth= true;
	    layout.horizontalSpacing= 10;
	    composite.setLayout(layout);

	    // estimate the required minimum column width
	    int minLabelWidth= 16;
		
		for( FieldInfo fieldInfo: source.getFieldInfos() ) {
			String field= fieldInfo.getField();
			if ( !source.getFieldInfo(field).contains(Flags.Flag.HIDDEN) ) {
				minLabelWidth= Math.max(minLabelWidth, TextUtilities.getStringWidthInPixels(field, parent));
			}
		}
		
		// for controls
		for( FieldInfo info: source.getFieldInfos() ) {
			String field= info.getField();
			if ( !source.getFieldInfo(field).contains(Flags.Flag.HIDDEN) ) {
				Flags flags = source.getFieldInfo(field).getFlags();
				if (flags == null)
					throw new NullPointerException("No flags for:" +field);
				AbstractAdapter adapter = source.getFieldInfo(field).getAdapter();
				if (adapter == null)
					throw new NullPointerException("No adapter for:" +field);
				
				Label label= new Label(composite,SWT.NONE); 
				label.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false,
						AttributeComboContainer.nbOfColumnsForLabel ,1));
				label.setText( field);
				label.setBackground(composite.getBackground());
				labelList.add(label);

				ISelectionHandler handler= null;
				// A BUTTON flag holding a Class is instantiated as the selection handler; if that
				// fails, the error is logged and the field is built without a handler.
				if( flags.get(Flags.Flag.BUTTON)instanceof Class ) {
	                try {
						handler= (ISelectionHandler) ((Class<?>)flags.get(Flags.Flag.BUTTON)).newInstance();
					} catch (Throwable e) {
						log.severeNoDialog(e);
					}
				}
				
				Text t= new Text(composite, SWT.BORDER );
				Object value = info.get();
				String text = (value == null) ? null : value.toString();
				// Read-only fields get their text once and stay unbound. Editable ones get the
				// handler, if any, and are bound to Integer or String adapters; any other adapter
				// type leaves the text field unbound.
				if( flags.contains(Flags.Flag.GUI_READONLY)) {
					t.setEditable( false);
					AbstractAdapter.setText(t, text);
				}
				else {
					if( handler!= null )  {
						t.addSelectionListener(new ObjectAdapterFactory.ButtonListener(source, field, handler ));
					}
					if( (Object) adapter instanceof IntegerAdapter ) {
						((IntegerAdapter) (Object) adapter).register( t);
					} else if( adapter  instanceof StringAdapter) {
						((StringAdapter)adapter).register( t);
					}
					SWTUtilities.addListenersForTextSelection(t);
				}
				t.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false,
						AttributeComboContainer.nbOfColumnsForControl ,1));
				controlList.add(t);
				
				
			}
		}
	}
    
    class DerivableAttributes extends AdaptableHelper {
    
    	/**
    	 * Getter and setter are paired by the F_SEED name; the prefix is set only on the getter.
    	 */
    	@AdaptableField(name= F_SEED, prefix="a3")
    	public Integer getSeed() {
        	// An empty input shows 0. Otherwise the first object's seed is returned, or null as
        	// soon as any selected object's seed differs from it.
        	if( getInput().isEmpty()) return 0;
			Integer seed= getInput().getObject().getSeed();
    		for( IUIDerivable derivable: getInput().getObjects(null)) {
    			if( seed== derivable.getSeed()) continue;
				seed= null;
				break;
    		}
    		return seed;
    	}
    	
    	@AdaptableField(name= F_SEED)
    	public void setSeed( int value) {
    		// The value is applied to all selected objects as one committed operation on the model
    		// of the first object.
    		CGAOperations.setSeed( OperationManager.OP.COMMIT, getModel(), new CGAOperations.SetSeedState( getModel(), (IDerivable[]) getInput().getObjects(null)), value);
    	}

    	@AdaptableField(name= F_OID, prefix="a4")
    	public String getOID() {
        	// An empty input, or any object whose UUID or sub-object id differs from the first,
        	// gives null; Objects.equals lets null ids compare equal.
        	if( getInput().isEmpty()) return null;
			final UUID uuid= getInput().getObject().getUUID();
			final Integer subId= getInput().getObject().getSubObjId();
    		for( IUIDerivable derivable: getInput().getObjects(null)) {
    			if( Objects.equals(uuid, derivable.getUUID()) && Objects.equals(subId, derivable.getSubObjId())) continue;
				return null;
    		}
    		// Only reached when every object matches, so the first object's text stands for all of
    		// them.
    		return CEModelUtilities.toString( (IAttributeObject) getInput().getObject());
    	}
    	
    	public Shell getShell() {
    		return getContent().get().getShell();
    	}
    	
		/**
		 * The model is looked up from the first input object, so this needs a non-empty input.
		 */
		public CEModel getModel() {
			return CEModelUtilities.getCEModelFor(getInput().getObject());
		}
    }

}
