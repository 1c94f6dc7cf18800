/*
 * Lets the user pick a rule file from the workspace and assign it, with a start rule where needed,
 * to the selected derivable objects. execute opens a single-selection dialog that starts in the
 * rules folder and is filtered to rule-file extensions.
 * assignRuleFileAndStartRuleOrOpenStartRuleChooser then finds the derivables without a valid start
 * rule for the chosen file. If the file has a unique start rule, it applies that rule to them;
 * otherwise a StartRuleChooser dialog takes over. assignRuleFileAndStartRule commits the two
 * assignments, wrapped in one composite operation when both apply and the caller requests it.
 */
package com.talmetra.ceui.commands;

import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.inspectors.AbstractRuleChooser;
import com.talmetra.ceui.inspectors.StartRuleChooser;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAOperations;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class AssignRuleFileCommand extends CEAbstractCommand {
	
	/**
	 * The title is resolved once, when the class is initialized.
	 */
	private static final String TITLE = I18N.ASSIGN_RULE_FILE.value();
	
	@Override
	public void execute(Event triggerEvent, CEModel model) {
		final IDerivable[] derivables = CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects());
		execute(model, derivables);
	}
	
	@SuppressWarnings("deprecation")
	public static void execute(final CEModel model, final IDerivable[] derivables) {
		// With no derivables selected, no dialog is shown.
		if (derivables.length > 0) {
			final Shell shell = WorkbenchUtilities.getActiveShell();
			
			final WorkspaceFileDialog dialog = new WorkspaceFileDialog(
					shell, 
					SWT.SINGLE, 
					TITLE,
					ResourcesPlugin.getWorkspace().getRoot(), 
					CEProjectFolders.getContainer(CEFolder.RULES, CEModelEditor.getCurrentCEEditor(), true),
					RuleFile.CGA_VCGA_CGB_RPK_EXT
			);
			
			if (dialog.open() == Window.OK) {
				final IResource result = (IResource)dialog.getSingleResult();
				// A chosen resource that is not a file, such as a folder, is ignored.
				if (result instanceof IFile) {
					final CERuleFile ruleFile = CERuleFile.get((IFile)result);
					assignRuleFileAndStartRuleOrOpenStartRuleChooser(model, ruleFile, true, derivables);
				}
			}
		}
	}
	
	//returns true if the start rule chooser dialog was opened, otherwise false
	public static boolean assignRuleFileAndStartRuleOrOpenStartRuleChooser(final CEModel model, final CERuleFile ruleFile, boolean compositeOperation, final IDerivable... derivables) {
		
		try {
			
			List<IDerivable> unsetStartRuleDerivables = new ArrayList<IDerivable>(derivables.length);
			// A null info means the file has errors. A warning is shown and the list stays empty,
			// so only the rule file is assigned, with no start rule.
			if (ruleFile.getInfo() != null) {
				for (IDerivable d : derivables)
					if (!CGAUtilities.hasValidStartRule(ruleFile, d)) unsetStartRuleDerivables.add(d);
			}
			else MessageDialog.openWarning(WorkbenchUtilities.getActiveShell(), TITLE, I18N.THE_RULE_FILE_ruleFile_getName_CONTAINS_ERRORS_CHECK_THE_PROBLEMS_VIEW.value(ruleFile.getName()));
			
			// Example: three derivables, one without a valid start rule, and a file with a unique
			// start rule. The rule file goes to all three and the start rule only to that one. If
			// none lacks a start rule, a null startRule skips the start-rule step.
			if (unsetStartRuleDerivables.size() > 0) {
				ISimpleAnnotated uniqueStartRule = CGAUtilities.getUniqueStartRule(ruleFile);
				if (uniqueStartRule == null) {
					// The chooser receives every derivable, not only the unset ones, and nothing
					// is assigned here.
					new StartRuleChooser(WorkbenchUtilities.getActiveShell(), ruleFile, derivables).open();
					return true;
				}
				else assignRuleFileAndStartRule(model, ruleFile, AbstractRuleChooser.toString(uniqueStartRule), derivables, unsetStartRuleDerivables.toArray(new IDerivable[unsetStartRuleDerivables.size()]), compositeOperation);
			}
			else assignRuleFileAndStartRule(model, ruleFile, null, derivables, null, compositeOperation);
			
		}
		catch (Throwable e) {
			// Any failure is reported in an error dialog showing the exception's string.
			MessageDialog.openError(WorkbenchUtilities.getActiveShell(), TITLE, String.valueOf(e));
		}
		
		// Also reached when an exception was thrown above, since the catch only reports it.
		return false;
	}
	
	public static void assignRuleFileAndStartRule(final CEModel model, final CERuleFile ruleFile, final String startRule, final IDerivable[] groupsToAssignRuleFile, final IDerivable[] groupsToAssignStartRule, boolean compositeOperation) {
		// Each step runs only when its value is non-null and its target array is non-empty.
		final boolean assignRuleFile = ruleFile != null && groupsToAssignRuleFile != null && groupsToAssignRuleFile.length > 0;
		final boolean assignStartRule = startRule != null && groupsToAssignStartRule != null && groupsToAssignStartRule.length > 0;
		
		// A composite is begun only when both steps will run. The finally block checks the same
		// condition, so begin and close stay paired even if an assignment throws.
		if (compositeOperation && assignRuleFile && assignStartRule)
			OperationManager.beginCompositeOperation(I18N.ASSIGN_RULE_FILE_AND_START_RULE.value(), model);
		try {
		
		// This state carries the rule-file string and no start rule; the start-rule state below
		// carries only the start rule.
		if (assignRuleFile) CGAOperations.assignRuleFile(
				OperationManager.OP.COMMIT,
				model,
				new CGAOperations.AssignRuleFileState(
						model,
						groupsToAssignRuleFile,
						CEProjectFolders.toString(CEFolder.RULES, CGAUtilities.getActiveCEEditor(true), ruleFile.getIFile()),
						null
				)
		);
		
		if (assignStartRule) CGAOperations.assignStartRule(
				OperationManager.OP.COMMIT,
				model,
				new CGAOperations.AssignRuleFileState(
						model,
						groupsToAssignStartRule,
						null,
						startRule
				)
		);
		
		} finally {
		if (compositeOperation && assignRuleFile && assignStartRule)
			OperationManager.closeCompositeOperation();
		}
	}

}
