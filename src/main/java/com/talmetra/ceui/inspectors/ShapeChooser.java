/*
 * A dialog for choosing a start shape from the shape library's rule file for the given derivables.
 * When it is closed with OK, the chosen rule's name is assigned as the start rule of all the
 * derivables. This runs as a DO operation on the model of the first derivable.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAOperations;
import com.talmetra.lang.cga.CELibProjectNature;

import org.corebounce.operations.OperationManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ShapeChooser extends AbstractRuleChooser
{
	public ShapeChooser( Shell parentShell, CERuleFile oldStartRule, IDerivable... derivables )
	{
		// The "for name" part of the message is empty when there is no old start rule.
		super( parentShell, I18N.SELECT_INITIAL_SHAPE.value(),
				I18N.SELECT_INITIAL_SHAPE_ruleFile_null_FOR_N_ruleFile_getName.value( oldStartRule == null ? "" : I18N.FOR_N_ruleFile_getName
						.value( oldStartRule.getName() ) ), I18N.SHAPE.value(), CERuleFile.get( CELibProjectNature.getShapeLibFile() ), derivables );
	}

	@Override
	public boolean close()
	{
		boolean didClose = super.close();

		// The rule is assigned only after an OK close and only when at least one derivable was
		// given; otherwise this behaves like a plain close.
		if( getReturnCode() == Window.OK && derivables.length > 0 )
		{
			CEModel model = CEModelUtilities.getCEModelFor( derivables[0] );
			CGAOperations.AssignRuleFileState state = new CGAOperations.AssignRuleFileState( model, derivables, null, getResult().getName() );
			CGAOperations.assignStartRule( OperationManager.OP.DO, model, state );
		}
		return didClose;
	}
}
