/*
 * Adds a combo to the start rule chooser that decides whether the chosen start rule goes to all
 * given shapes or only to those without a valid start rule in the selected rule file.
 * createDialogArea counts the shapes without one, shows a matching message and sets the combo's
 * choice and enabled state. close reads the combo, closes the dialog, and on OK or Skip turns on
 * automatic derivation for every shape before passing the rule-file and start-rule targets to
 * AssignRuleFileCommand.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.AssignRuleFileCommand;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAUtilities;

import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.ui.Managed;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Start rule chooser that assigns the chosen rule either to all selected shapes
 * or only to those without a valid start rule
 */
public class StartRuleChooser extends SimpleStartRuleChooser {

    private static final String SET_ALL= I18N.APPLY_TO_ALL_SELECTED_SHAPES.value();
	private static final String SET_ILL= I18N.APPLY_ONLY_TO_SHAPES_WITH_INVALID_START_RULE.value();

    /**
     * true means every shape gets the start rule; it mirrors combo index 1.
     */
    private boolean setAll= false;
	private final Managed<Combo> setAllUI= new Managed<Combo>();

	public StartRuleChooser(  Shell parentShell, IDerivable ...derivables) {
		this( parentShell, null, derivables);
	}

	public StartRuleChooser( Shell parentShell, CERuleFile currentRuleFile, IDerivable ...derivables) {
		// A Skip button is offered only when a current rule file is given, so the one-argument
		// constructor never shows it.
		super( parentShell, currentRuleFile, currentRuleFile!= null, derivables);
    }
    
	@Override
	protected Control createDialogArea(Composite parent) {
		Control control= super.createDialogArea(parent);
		int nbInvalid=0;
		// Counts the shapes that have no valid start rule in selectedRuleFile.
		for( IDerivable derivable: derivables) {
			if( !CGAUtilities.hasValidStartRule( selectedRuleFile, derivable))
				nbInvalid++;
		}
		boolean editable=false;
		// For several shapes, the combo can only be changed when some but not all lack a valid
		// start rule; for example, 3 shapes with 1 invalid leave it editable. When none are
		// invalid it is fixed on all; when all are invalid it stays on the first entry, which then
		// covers every shape anyway.
		if( derivables.length>1 ) {
			if( nbInvalid== 0) {
				setMessage(I18N.ALL_OF_THE_SELECTED_SHAPES_HAVE_ALREADY_A_VALID_START_RULE.value(), IMessageProvider.INFORMATION);
				editable= false;
				setAll= true;
			}
			else if( nbInvalid == derivables.length) {
				setMessage(I18N.NONE_OF_THE_SELECTED_SHAPES_HAS_A_VALID_START_RULE.value(), IMessageProvider.INFORMATION);
			}
			else {
				setMessage(I18N.SOME_OF_THE_SELECTED_SHAPES_HAVE_ALREADY_A_VALID_START_RULE.value(), IMessageProvider.INFORMATION);
				editable= true;
			}
		}
		else {
			if( nbInvalid== 0) {
				setMessage(I18N.THE_SELECTED_SHAPE_HAS_ALREADY_A_VALID_START_RULE.value(), IMessageProvider.INFORMATION);
				editable= false;
				setAll= true;
			}
			else if( nbInvalid== 1) {
				setMessage(I18N.THE_SELECTED_SHAPE_DOES_NOT_HAVE_A_VALID_START_RULE.value(), IMessageProvider.INFORMATION);
			}
		}
		setAllUI.set(new Combo((Composite) control , SWT.READ_ONLY  ));
		setAllUI.get().setItems( new String[] { SET_ILL, SET_ALL });
		// Index 0 is SET_ILL and index 1 is SET_ALL, matching the item order set just above.
		setAllUI.get().select( setAll ? 1: 0);
		setAllUI.get().setEnabled(editable);
		GridData gd = new GridData( GridData.FILL_HORIZONTAL );
		// The combo spans 3 columns when the Skip button exists and 2 otherwise.
		gd.horizontalSpan= addSkip ? 3 : 2; 
		setAllUI.get().setLayoutData( gd );
		
		return control;
	}

	@Override
	public boolean close() {
		// The selection is read before super.close, which disposes the widgets.
		if( !setAllUI.isDisposed())
			setAll=  setAllUI.get().getSelectionIndex()==1;
		boolean rc= super.close();
    	if( getReturnCode()== Window.OK || getReturnCode()== IDialogConstants.SKIP_ID) {

        	IDerivable[] rulefileTargets= null;
        	IDerivable[] startRuleTargets= null;
        	String startRuleName= null;
	    	// Automatic derivation is turned on for all shapes on both OK and Skip.
	    	for( IDerivable derivable: derivables)
    			derivable.setDeriveAutomatically(true);
        	
	    	// A start rule is assigned only on OK with a chosen rule; on Skip, startRuleName and
	    	// startRuleTargets stay null.
	    	if( getReturnCode()== Window.OK && getResult()!= null) {
	    		if( !setAll ) {
	    			// only shapes without a valid start rule get the new start rule
	    			Set<IDerivable> targets= new IdentityHashSet<IDerivable>();
	    			for( IDerivable derivable: derivables) {
	    				if( !CGAUtilities.hasValidStartRule(selectedRuleFile, derivable))
	    					targets.add(derivable);
	    			}
	    			startRuleTargets= targets.toArray(new IDerivable[targets.size()]);
	    		}
	    		else {
	    			startRuleTargets=derivables;	    			
	    		}
				startRuleName= getResult().getName();
	    	}	    
	    	// The rule file goes to every shape whenever one is selected, on Skip as well as OK.
	    	if( selectedRuleFile != null ) { 
	    		rulefileTargets= derivables;
	    	}
	    	
	    	AssignRuleFileCommand.assignRuleFileAndStartRule(CEModelEditor.getCurrentCEEditor().getModel(), selectedRuleFile, startRuleName, rulefileTargets, startRuleTargets, true);
    	}
    	return rc;
	}

}
