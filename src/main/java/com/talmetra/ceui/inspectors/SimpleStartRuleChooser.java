/*
 * Sets up the rule chooser with the start-rule title, prompt and rule label texts and, when
 * addSkip is set, adds a Skip button to its button bar.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.CERuleFile;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that lets the user choose a start rule,
 * optionally offering a skip button
 */
public class SimpleStartRuleChooser extends AbstractRuleChooser {
	protected final boolean addSkip;

	public SimpleStartRuleChooser(Shell parentShell, CERuleFile currentRuleFile, boolean addSkip, IDerivable...derivables) {
		super(parentShell, I18N.SET_START_RULE.value(), 
				I18N.SELECT_A_RULE_FROM_N.value(), 
				I18N.RULE.value(),
				currentRuleFile, 
				derivables);
		
		this.addSkip= addSkip;
	}

	@Override
	protected Button addButton(Composite buttonBar) {
    	// With addSkip a non-default button with SKIP_ID is added, and pressing it makes SKIP_ID
    	// the dialog's return code; without it no extra button is added and null is returned.
    	if( addSkip)
    		return createButton(buttonBar, IDialogConstants.SKIP_ID, I18N.SKIP.value(), false);
    	else
    		return null;
	}

}
