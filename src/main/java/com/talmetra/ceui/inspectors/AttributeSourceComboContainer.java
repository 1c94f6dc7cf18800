/*
 * Inspector container for attribute source rows. It builds one widget per row, chosen by row kind,
 * fills each combo's drop-down with value entries and source actions, and attaches a popup slider
 * to ranged float rows. Refreshing a row updates its text, value font and label style; the label
 * style marks local edits with arrow and asterisk suffixes, bolds and highlights the label when
 * the selection is below an edit location, and greys rows outside the usedRows set. Typed text
 * must pass checkInputValidity before it is parsed and set. The static resetLocalEdit deletes
 * local-edit entries from the model's attribute map for each selected derivable and commits the
 * change through AttributeOperations inside an OperationManager level.
 */
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IAttributesRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.talmetra.cemodel.AttributeOperations;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceui.inspectors.rowui.ArrayRowUI;
import com.talmetra.ceui.inspectors.rowui.ColorRowUI;
import com.talmetra.ceui.inspectors.rowui.ComboAction;
import com.talmetra.ceui.inspectors.rowui.ComboRowUI;
import com.talmetra.ceui.inspectors.rowui.GroupRowUI;
import com.talmetra.ceui.inspectors.rowui.IComboAction;
import com.talmetra.ceui.inspectors.rowui.IRowUI;
import com.talmetra.ceui.inspectors.rowui.LabelRowUI;
import com.talmetra.ceui.inspectors.rowui.SeparatorRowUI;
import com.talmetra.cga.CGAAttributeGroup;
import com.talmetra.cga.CGAAttributeRow;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.IDefaultValueProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.swt.SWTAccessors;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.CBPopupSlider;
import org.corebounce.ui.CBTableColumn;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.NumberUtilities;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
* Container for attribute sources. 
*/
public class AttributeSourceComboContainer extends AttributeComboContainer<IAttributeSourceRow, IAttributeSourceProvider> 
{
    /**
     * Holds only the most recently created tooltip; each new debug tooltip disposes the previous
     * one.
     */
    private AttributeWidgetTooltip debugTip;                
	/**
	 * Left false, so addCombo creates no debug tooltips.
	 */
	private boolean DBG_TOOLTIP = false;
 	private Color highlightColor80;
    /**
     * Null means no filter: every row's label is drawn enabled.
     */
    private Set<IAttributeSourceRow> usedRows;

	
    public AttributeSourceComboContainer(Composite parent, int style) {
        super(parent, style);      
        // Keeps the preference's hue and saturation and scales brightness by 0.8, e.g. a
        // brightness of 1.0 becomes 0.8.
        float[] hsbvals = PreferenceConstants.HIGHLIGHT_COLOR.getHSB();
        highlightColor80 = ColorRegistry.getSWTColor(new RGB(hsbvals[0], hsbvals[1], hsbvals[2]*0.8f));
    }
 
    @Override
    public AttributeSourceRowAdaper getRowAdapter() {
        // The cast relies on the adapter held by the superclass being an AttributeSourceRowAdaper.
        return (AttributeSourceRowAdaper) super.getRowAdapter();
    }
            
    @Override
	protected void removeRow(IAttributesRow<?> row) {
		// Focus-lost updates are off while the row is removed and are turned back on in finally,
		// even if removal throws.
		disableFocusLostUpdate();
    	try {
			super.removeRow(row);
    	} finally {
    		enableFocusLostUpdate();
    	}
	}

	/**
	 * Returns false without change when the row already has a widget. Typed rows get a value
	 * widget with this container's menu, placed above the successor's widget when one is given;
	 * untyped rows become a separator or a plain label.
	 */
	public boolean addLabelAndCombo(IAttributeSourceRow row, IAttributeSourceRow firstChild) 
    {      
        if (!containsRow(row))
        {     
            if (row.getType() != null) {
            	IRowUI rowUI = addCombo(row);
            	addRowUI(row, rowUI);
            	rowUI.setMenu(getMenu());
            	
            	if (firstChild != null) {
            		rowUI.moveAbove(this.getUI(firstChild));
            	}       
            } else {            	
            	if (SeparatorRowUI.isSeparator(row))
            		addRowUI(row, new SeparatorRowUI<>(this, row));  
            	else
            		addRowUI(row, new LabelRowUI<>(this, row));            		
            }
            
            return true;
        }
        
        return false;
    }
    
    private IRowUI addCombo(IAttributeSourceRow row) 
    {
        if (DBG) System.out.println("addCombo " + row.getName() + " ");

    	IRowUI rowUI;
    	// Group rows are checked first, then colour rows; only the remaining rows are split into
    	// array and single-value combos.
    	if (row instanceof CGAAttributeGroup) {
    		rowUI = new GroupRowUI<>(this, row);
    	} else if (isColorRow(row)) {
        	rowUI = new ColorRowUI<>(this, row, true);
        } else {
	        if (row.getType().isArray())
	        	rowUI = new ArrayRowUI<>(this, row, true);	        		
	        else
	        	rowUI = new ComboRowUI<>(this, row, true);
        } 
               
        if (DBG_TOOLTIP) {
	        if (debugTip != null)
	        	debugTip.dispose();
	        if (!isDisposed()) 
	        	setDebugTooltip(rowUI.getControl(), row);
        }
	   
        return rowUI;
    }
  
    /**
     * The tooltip captures the input objects and model current at creation and is shown on mouse
     * hover over the control.
     */
    protected void setDebugTooltip(Control rui, IAttributeSourceRow row) 
    {
        debugTip = new AttributeWidgetTooltip(getDisplay());
        debugTip.setRow(row);
        debugTip.setContainer(this);
        debugTip.setControl(rui);
        debugTip.setInputObjects(getInput().getObjects(null));
        debugTip.setModel(getModel());
        
        rui.addListener(SWT.MouseHover, debugTip);
    }
       
    /**
     * Return a list of values that will be displayed in the combo list
     */
    @Override
    public List<IComboAction<IAttributeSourceRow>> getComboViewerValues(IAttributeSourceRow row, String currentValue) 
    {                   
        // Resulting order for non-array rows: the current value when it is missing (prepended),
        // then boolean, colour or enum entries, a separator if any entry exists, then file and
        // colour actions. Every row then ends with either one delete-local-edit entry or the reset
        // and connect-source pair.
        List<IComboAction<IAttributeSourceRow>> allObjects = new ArrayList<IComboAction<IAttributeSourceRow>>();        
              
    	Annotation.EnumRange enumRange = row.getEnumRange();
        
        if (!row.getType().isArray()) {
            if (row.getType() == CGABackendInfo.Type.BOOL)
                addBooleanItems(allObjects);       
            else if (isColorRow(row))       	     
        		addColorValues(enumRange, allObjects);
            else
            	addEnumValues(row, allObjects);

            // Free float rows (no enum range) get no current-value entry; all other non-array
            // types do.
            if ( ! (row.getType()==CGABackendInfo.Type.FLOAT && enumRange==null)) {
                addCurrentValue(allObjects, currentValue);
            }
            
            // add separator between scene/default and custom values           
            if (allObjects.size()>0) 
            {
                // The separator only divides the list; selecting it does nothing.
                IComboAction<IAttributeSourceRow> separator = new ComboAction<IAttributeSourceRow>(CBCombo.SEPARATOR) {
					@Override
                    public void execute(ComboRowUI<IAttributeSourceRow> rui, int code) {}
                };
          
                allObjects.add( separator );
            }

            addFileAndColorActions(row, allObjects);
        }
                
        ILocalEdits localEdits = getModel().getSelectionProvider().getLocalEdits();
        // When the row has edit locations, deleting the local edit replaces the reset and
        // connect-source entries.
        if (localEdits!=null && localEdits.hasEditLocations(row.getNameWithStyle())) 
        {
        	IComboAction<IAttributeSourceRow> deleteLocalEdit = new ComboAction<IAttributeSourceRow>( CBTableColumn.DEFAULT ) {
                @Override
                public void execute(ComboRowUI<IAttributeSourceRow> rui, int code) {
                    // Removes only this attribute's highlighted edit at the current edit location
                    // (resetAll false, deleteHere true).
                    resetLocalEdit(getModel(), false, true, rui.getRow().getNameWithStyle());              
                    refreshAfterComboSelection(rui.getRow());
                }
            };
                
        	allObjects.add(deleteLocalEdit);
        } 
        else 
        {
        	// Reset to default (scene)             
            IComboAction<IAttributeSourceRow> resetToDefaultAction = new ComboAction<IAttributeSourceRow>( row.getDefaultValueLabel() ) {              
                @Override
                public void execute(ComboRowUI<IAttributeSourceRow> rui, int code) {
                    IAttributeSourceRow row = rui.getRow();
                    // CGA rows are reset to the rule source id, other rows to a null source.
                    java.util.UUID nullUUID = row instanceof CGAAttributeRow ? CEObjectAttributeMap.RULE_UUID : null;
					getRowAdapter().setSource(row, nullUUID);
                    refreshAfterComboSelection(row);
                }
            };              
        	allObjects.add(resetToDefaultAction);
        	
        	IComboAction<IAttributeSourceRow> chooseNewSource = new ComboAction<IAttributeSourceRow>( CBTableColumn.CONNECT_ATTRIBUTE ) {              
                @Override
                public void execute(ComboRowUI<IAttributeSourceRow> rui, int code) {
                    chooseNewSource(rui.getRow());
                    refreshAfterComboSelection(rui.getRow());
                }
            };              
        	allObjects.add(chooseNewSource);
        }
        
        return allObjects;
    }

	/**
	 * Labels are compared with Predicate.isEqual, so a null current value is matched without
	 * error. With entries "true" and "false" and current value "true", nothing is added; with
	 * "maybe", an entry for it goes to index 0.
	 */
	private void addCurrentValue( List<IComboAction<IAttributeSourceRow>> allObjects, String currentValue ) 
	{
		// add the current value in front, unless an entry with that label already exists
		boolean currentValueFound = allObjects.stream().map(i -> i.getLabel()).filter(Predicate.isEqual(currentValue)).findAny().isPresent();                        
		if (!currentValueFound) {
			IComboAction<IAttributeSourceRow> currentValueAction = new ComboAction<IAttributeSourceRow>( currentValue ) {                
			    @Override
			    public void execute(ComboRowUI<IAttributeSourceRow> rui, int code) {
			        refreshAfterComboSelection(rui.getRow());
			    }
			};    
			allObjects.add(0, currentValueAction);
		}
	}

	@Override
    public CBPopupSlider addSlider( IAttributeSourceRow row, CBCombo combo ) 
    {
        CBPopupSlider slider = null;
        
        Annotation.FloatRange annotationFloatRange = row.getAnnotationFloatRange();
        // CGA rows with a unit and no enum range take the annotation, unit or undefined range;
        // other rows fall to the plain float branch.
        if (isCGAAttributeWithUnit(row) && row.getEnumRange()==null) {

        	// attributes
        	CGAAttributeRow aattr = (CGAAttributeRow) row;
        	Annotation.FloatRange aRange = aattr.getAnnotationOrUnitOrUndefFloatRange(); // if no range defined, use undef range
        	if (aRange.isValid()) { 
	        	double min = aRange.min;
	        	double max = aRange.max;
	        	double stepsize = aRange.stepsize;
	        	Double un = getDefaultValue(row);
	        	
	        	// convert for display in UI without I/O unit conversions
	        	double displayFactor = aattr.getDisplayFactor();
	        	// Only min and max are scaled by the display factor, not the step: range 0..10
	        	// with factor 100 becomes 0..1000 with the same step size.
	        	NumberUtilities.Range range = new NumberUtilities.Range(min*displayFactor, max*displayFactor, stepsize);
	        	
	        	String unit = aattr.getUnit();        	        	
                // With a unit, the slider reads typed text by keeping what precedes the unit, e.g.
                // "12.5m" with unit "m" gives 12.5. String.split treats the unit as a regular
                // expression.
                if(unit != null && !unit.equals("")) {
                    slider = new CBPopupSlider(combo, range, un) {
                        public double parseTextToValue(String text) {
                            return Double.parseDouble(text.split(unit)[0]);
                        }
                    };
                } else {
                	slider = new CBPopupSlider(combo, range, un);
                }    
        	}
            
            
        } else { 
        
	        // Other float rows get a slider only when an annotation range exists and neither bound
	        // equals the Double constant it is compared with.
	        if (row.getType() == CGABackendInfo.Type.FLOAT && annotationFloatRange != null && annotationFloatRange.min != Double.MIN_VALUE && annotationFloatRange.max != Double.MAX_VALUE)
	        {
	        	Double un = getDefaultValue(row);
	            slider = new CBPopupSlider(combo, annotationFloatRange, un);
	        }
        }
	            
        return slider;
    }

	/**
	 * Reads from the input's lead or first element: CGA rows use their current value, other rows
	 * must implement IDefaultValueProvider; both results are cast to Double.
	 */
	private Double getDefaultValue( IAttributeSourceRow row ) 
	{
		
		IAttributeSourceProvider leadObject = getInput().getLeadOrFirstElement(row);        	

		Double un;
		
		if (row instanceof CGAAttributeRow) {
			un = (Double) row.getValue(leadObject);
		} else { 
			un = (Double)((IDefaultValueProvider)row).getDefaultValue(leadObject);
		}

		return un;

	}

    /**
     * Updates text first, then the value font with focus taken into account, then the label style.
     */
    public void refreshRow(IAttributeSourceRow row) 
    {
    	refreshComboText(row);
    	refreshFont(row, true);
    	refreshLocalEditsStyle(row);
    }        
    
    @Override
    public void refreshComboText(IAttributeSourceRow row) 
    {
        disableFocusLostUpdate();                
        try {
            IRowUI rowUI = getUI(row);
            // Skipped when the input has no object or the row's widget is missing or disposed.
            if (getInput().getObject()!=null &&  rowUI != null
            		&& !rowUI.isDisposed()
            ) {            	
                rowUI.updateText();    
            }
        } finally {
            enableFocusLostUpdate();
        }        
    }

    /**
     * The four flags stay false unless local edits exist and have edit locations for the row's
     * styled name. For edits above and here, the label becomes the UI name plus " ↑*".
     */
    void refreshLocalEditsStyle(IAttributeSourceRow row) 
    {
    	IRowUI rowUI = getUI(row);
    	if (rowUI==null) 
    		return;
    	
    	boolean selectedObjectBelow = false;
    	boolean highlightedLocalEditsAbove = false;
    	boolean highlightedLocalEditsHere = false;
    	boolean highlightedLocalEditsBelow = false;
    	    	      	
        ILocalEdits localEdits = getModel().getSelectionProvider().getLocalEdits();              
        String nameWithStyle = row.getNameWithStyle();
        if (localEdits!=null) 
        {                	
        	if (localEdits.hasEditLocations(nameWithStyle)) {
        		selectedObjectBelow = localEdits.isBelowSelection(nameWithStyle);
        		highlightedLocalEditsAbove = localEdits.hasEditsAbove(nameWithStyle);
        		highlightedLocalEditsBelow = localEdits.hasEditsBelow(nameWithStyle);
        		highlightedLocalEditsHere = localEdits.hasEditsHere(nameWithStyle);
        	}            	
        }           
           
  		String text = row.getUIName();
  		
  		if (highlightedLocalEditsAbove || highlightedLocalEditsHere || highlightedLocalEditsBelow )
			text += ' ';
		if (highlightedLocalEditsAbove)   
			text += '\u2191';
		if (highlightedLocalEditsHere)   
			text += '*';
		if (highlightedLocalEditsBelow) 
			text += '\u2193';
		         
		rowUI.setLabelText(text);
             		
		boolean enabled = usedRows==null || usedRows.contains(row);
		if (selectedObjectBelow) {
			// The bold font is derived from the label's current font and paired with the darkened
			// highlight colour.
			Font boldFont = SWTUtilities.deriveFont(rowUI.getLabel().getFont(), SWT.BOLD);
			rowUI.setLabelFontAndColor(boldFont, highlightColor80);
		} else {		   
			rowUI.setLabelFontAndColor(getFont(), enabled ? ColorRegistry.getText1Color() : ColorRegistry.getText4Color());            		                	
		}
    }

	/**
	 * Moving focus to the label takes it off the combo once the text and style are redrawn; the
	 * row must have a widget.
	 */
	protected void refreshAfterComboSelection(IAttributeSourceRow row) {
		refreshComboText(row);
		refreshLocalEditsStyle(row);
		
		IRowUI iRowUI = getUI(row);
		iRowUI.getLabel().forceFocus();
	}
    
    @Override
    public void applyTextValue(IAttributeSourceRow row, int operation) 
    {
    	IRowUI rowUI = getUI(row);
        // On rejected text the widget shows the stored value and style again, and focus moves to
        // the label.
        String input = checkInputValidity(row, rowUI.getText());
        if (input != null)
        {  
            setValue(row, row.parse(input), operation);
        } 
        else
        {
        	refreshComboText(row);
        	refreshLocalEditsStyle(row);
        	
        	rowUI.getLabel().forceFocus();
        }
    }
    
    private void chooseNewSource(IAttributeSourceRow row) 
    {               
        // The dialog starts from the row's current source on the lead or first element; the source
        // changes only when the user confirms with OK.
        SourceChooser dialog = new SourceChooser(getInput(), getRowAdapter().getObjectSource(getInput().getLeadOrFirstElement(row), row), row);
        if (dialog.open()==Window.OK) 
        {
			getRowAdapter().setSource(row, dialog.getSource());
        }
    }
    
    /**
     * resetAll deletes every local edit of each selected derivable; otherwise only the edited
     * derivable is narrowed to the highlighted edits for nameWithStyle, with deleteHere passed to
     * that lookup.
     */
    public static void resetLocalEdit(CEModel model, boolean resetAll, boolean deleteHere, String nameWithStyle) 
    {
    	IDerivable[] allSelectedDerivables = CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects()); 
    	IDerivable editDerivable = null;
    	Object editObject = model.getSelectionProvider().getEditObject();
 		if (editObject != null && editObject instanceof IRenderableDerivationContext) {
 			IRenderableDerivationContext editContext = (IRenderableDerivationContext) editObject;
 			if (editContext.getDerivable()!=null)
 				editDerivable = editContext.getDerivable();
 		}
 		
   	    for (int e=0; e<allSelectedDerivables.length; e++) 
   	    {
   	    	IDerivable selectedDerivable = allSelectedDerivables[e];
   	    	
	 		Set<String> rulePathsToDelete = new HashSet<>();
	 		
	 		Set<String> derivableAttributeMapKeys = new HashSet<>();
	 		String path = "/shapeTree/localEdits/";
	 		// Collects all attribute names stored under the local-edits path for this derivable
	 		// and sub-object.
	 		derivableAttributeMapKeys.addAll(model.getAttributeMap().getNames(selectedDerivable.getUUID(), selectedDerivable.getSubObjId(), new HashSet<String>(), path));
	 		
	 		boolean resetAllHere = resetAll;
	 		// Compared by identity: every selected derivable except the one being edited loses all
	 		// of its local edits.
	 		if (editDerivable!=selectedDerivable)
	 			// objects other than the edited one get all their local edits reset
	 			resetAllHere = true;
	 		
	 		if (resetAllHere) 
	 		{
	 			// reset all local edits below/above/here
	 			rulePathsToDelete = derivableAttributeMapKeys;                	
	 		} 
	 		else 
	 		{
	 			// only reset attribute we're interested in, and only at the edit location at hand
        		ILocalEdits localEdits = model.getSelectionProvider().getLocalEdits();
                if (localEdits!=null) {
                	rulePathsToDelete.addAll(localEdits.findHighlightedLocalEditsToDelete(deleteHere, nameWithStyle));                		
                }	            		
	 		} 
	 		

    		if (rulePathsToDelete.size()>0) 
    		{         
    			// build attribute maps
    			Set<IDerivable> derivables = new HashSet<>();
    			derivables.add(selectedDerivable);
    			
				// Snapshot taken before deletion; the one after deletion becomes the result passed
				// with it to the commit.
				CEObjectAttributeMap init = new CEObjectAttributeMap(derivables, model.getAttributeMap());

				// delete the collected local edits
				for (String rulePathToDelete : rulePathsToDelete) {
					model.getAttributeMap().remove(selectedDerivable, rulePathToDelete);	                	
	            }	        
    			
	            CEObjectAttributeMap result = new CEObjectAttributeMap(derivables, model.getAttributeMap());

	            try {
	                // The commit runs only when incOpLevel returns true, while decOpLevel runs in
	                // finally in every case.
	                if (OperationManager.incOpLevel()) {                        
	                	AttributeOperations.removeAttributes(OperationManager.OP.COMMIT, model, init, result);     
	                }
	            } finally {
	                OperationManager.decOpLevel();
	            }
			}
    	}
    }
    
    /**
     * Returns null to reject. Text ending in "(name)" for any source label of the row is rejected.
     * Free float rows accept "nan" in any case as "NaN" and otherwise need text Double can parse,
     * so "NAN" gives "NaN" and "abc" gives null. A lone "?" is rejected for every type.
     */
    protected String checkInputValidity(IAttributeSourceRow row, String text) 
    {                
        for (String sceneName : row.getSourceLabels(getModel())) 
            if (text.endsWith(new StringBuilder().append('(').append(sceneName).append(')').toString()))
                return null;
        
        if (row.getType() == CGABackendInfo.Type.FLOAT && row.getEnumRange() == null) {
            if (text.equalsIgnoreCase("nan"))
                text = "NaN";
            else {
                try {
                    Double.parseDouble(text);
                } catch (Throwable th) {
                    return null;
                }                    
            }
        }
        
        // check for gibberish
        if (text.equals("?"))
            return null;

        return text;
    }
    
	@Override
	public void refreshFont(IAttributeSourceRow row, boolean defaultFont) 
	{
		Control control = getControl(row);
		if (control != null && !control.isDisposed()) {
			// Uses the adapter's default font when focus handling is requested and the control has
			// focus, or when its drop-down list is open; otherwise the row's own font. The font is
			// set only when it differs.
			Font valueFont = (defaultFont && control.isFocusControl()) || SWTAccessors.getListVisible(control) ? getRowAdapter().getDefaultFont() : getRowAdapter().getFont(row);
			if (valueFont  != null && !valueFont.equals(control.getFont())) {
    			control.setFont(valueFont);
			}
		}
	}
	
	/**
	 * False for any row that is not a CGA attribute row.
	 */
	public boolean isCGAAttributeWithUnit(IAttributeSourceRow row) {
		if (row instanceof CGAAttributeRow) {
			CGAAttributeRow attr = (CGAAttributeRow) row;
			return attr.isCGAAttributeRowWithUnit();
		} else
			return false;
	}

	public void setUsedRows( Set<IAttributeSourceRow> usedRows ) {
		this.usedRows = usedRows;
	}

	@Override
	protected String getCurrentLeadStringValue( IAttributeSourceRow row ) 
	{
		// Formats the row's value for the input's lead or first element.
		return row.getValueString(getInput().getLeadOrFirstElement(row));
	}
}
