/*
 * Wraps an algorithm in a one-page wizard that edits its attribute object. The constructor
 * initialises the algorithm on the given model. On Finish, the page writes its values into
 * attributes, and the algorithm is loaded with the current model's selected objects and those
 * attributes. It is then run through the wizard container and finished on the SWT execution
 * domain. Disposing the wizard also disposes the algorithm.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEAlgoAttributes;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class CEAlgoWizard<AT extends ICEAlgoAttributes, AL extends ICEAlgorithm<AT>>
		extends Wizard
		implements INewWizard {
	
	final static Log log = Activator.getDefault().log;

	private final AT attributes;
	private final AT defaultAttributes;
	private final List<AT> presetAttributes;

	private final String title;
	private final String description;

	private final AL algo;
	// Returned as performFinish's result, and read by CEAlgoWizardDialog to choose the shell
	// style.
	private final boolean modal;
	private final boolean cancelable;

	private CEAlgoWizardPage<AT> page;
	

	public CEAlgoWizard(final CEModel model, final AT attributes, final AT defaultAttributes, final List<AT> presetAttributes, final AL algo, final String title, final String description, final boolean modal, final boolean cancelable) {

		this.attributes = attributes;
		this.defaultAttributes = defaultAttributes;
		this.presetAttributes = presetAttributes;

		this.title = title;
		this.description = description;

		this.algo = algo;
		this.modal = modal;
		this.cancelable = cancelable;

		// Binds the algorithm to the model passed in, while performFinish reads the selection from
		// whatever model is current at that time.
		algo.init(model);
	}


	@Override
	public void addPages() {
		addPage(page = new CEAlgoWizardPage<AT>(attributes, defaultAttributes, presetAttributes, title, description));	
	}


	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {

		// The page must push its widget values into attributes before loadParams reads them.
		page.performFinish();
		algo.loadParams(CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().getSelectedObjectsSet(), attributes);
		
		try	{
			// Runs the algorithm forked, with cancelling allowed only when cancelable is set. An
			// InterruptedException returns false, which leaves the dialog open.
			getContainer().run(true, cancelable, algo);
			
			// Scheduled with Exec.SYNC, and only after the container run has returned without
			// exception.
			ExecDomain.SWT.schedule(new GuardedRunnable() {
				
				@Override
				public void runGuarded() {
					algo.finish();
				}
			}, Exec.SYNC);
		}
		catch (InterruptedException ex) {
			return false;
		}
		catch (InvocationTargetException e) {
			log.warning(e);

			// Shows the algorithm's own exception, not the wrapper, as its class name and message
			// on two lines.
			final Throwable cause = e.getTargetException();
			MessageDialog.openError(getShell(), I18N.ERROR_V2.value(), cause.getClass().getName() + "\n" + cause.getMessage());
			return false;
		}

		// Returning modal means a non-modal wizard reports Finish as not completed, so its dialog
		// stays open after a successful run and can be run again.
		return runModal();
	}


	public AT getAttributes() {
		return attributes;
	}


	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}


	@Override
	public void dispose() {
		super.dispose();
		algo.dispose();
	}
	
	

	
	@Override
	public boolean needsProgressMonitor() {
		return true;
	}
	
	public boolean runModal() {
		return modal;
	}
}
