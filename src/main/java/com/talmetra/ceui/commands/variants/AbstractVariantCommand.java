/*
 * Base handler for variant commands. Both execution and enablement read the target variant from
 * the evaluation-context variable named SELECTED_VARIANT, then pass it with the current model to
 * subclass hooks. A missing context or a value that is not a CEVariant yields null. In that case
 * execute still calls the subclass with null, and the default enablement rule disables the
 * command.
 */
package com.talmetra.ceui.commands.variants;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractVariantCommand extends AbstractHandler
{
	public static final String SELECTED_VARIANT = "com.talmetra.ceui.commands.variants.selectedVariant"; //$NON-NLS-1$

	/**
	 * Always returns null, because the work is done by the subclass hook and there is no result
	 * value.
	 */
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException
	{
		// Get the current model
		CEModel model = CEModelProvider.getDefault().getCurrentModel();

		// Get the active shell from the workbench			
		final Shell shell = WorkbenchUtilities.getActiveShell();
		
		CEVariant variant = null;

		// Extract selected variant
		Object applicationContext = event.getApplicationContext();
		if (applicationContext instanceof IEvaluationContext)
		{
			IEvaluationContext context = (IEvaluationContext) applicationContext;
			variant = extractVariant(context);
		}

		//	Perform
		execute(shell, model, variant);

		//	Done
		return null;
	}

	@Override
	public void setEnabled(Object evaluationContext)
	{
		// Any other kind of context leaves the enabled state as it was.
		if (evaluationContext instanceof IEvaluationContext)
		{
			IEvaluationContext context = (IEvaluationContext)evaluationContext;
			CEVariant variant = extractVariant(context);
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			setBaseEnabled(isEnabled(model, variant));
		}
	}

	private CEVariant extractVariant(IEvaluationContext context)
	{
		Object sel = context.getVariable(SELECTED_VARIANT);
		return sel instanceof CEVariant ? (CEVariant)sel : null;
	}

	protected abstract void execute(Shell shell, CEModel model, CEVariant variant);
	
	/**
	 * Default rule: enabled only when a variant was found. Subclasses may add conditions to it or
	 * replace it.
	 */
	protected boolean isEnabled(CEModel model, CEVariant variant)
	{
		return variant != null;
	}

}
