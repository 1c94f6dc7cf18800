package com.talmetra.ceui.views;

import com.talmetra.ceui.I18N;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** A loading job that shows progress of a input that implements {@link IInputLoadProgress}. */
public class InputLoadingJob extends Job {
	/** The parent navigator. */
	private Navigator navigator;
	/** The input that is being loaded. */
	private IInputLoadProgress input;
	/** Canceled or not. */
	private boolean canceled = false;

	/**
	 * Create a loading job for the navigator and input
	 * @param parentNavigator The navigator that is loading.
	 * @param input The input to get the progress update from.
	 */
	public InputLoadingJob(Navigator parentNavigator, IInputLoadProgress input) {
		super(I18N.LOADING_NAVIGATOR_INPUT.value());
		this.navigator = parentNavigator;
		this.input = input;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		updateStatus(input.getStatus());
		// Steps until the input reports it is finished or the job is cancelled; each step's status
		// is pushed to the navigator.
		while (!input.isLoadFinished() && !monitor.isCanceled()) {
			input.nextStep();
			updateStatus(input.getStatus());
		}
		// A null status is sent last, after the loop ends, whether loading finished or was
		// cancelled.
		updateStatus(null);
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}

	/** Schedule on display thread and update navigator */
	private void updateStatus(String status) {
		ExecDomain.SWT.schedule(new Runnable() {
			@Override
			public void run() {
				// Updates still queued when canceling runs are dropped.
				if (!canceled) {
					navigator.itemChanged(input);
					navigator.setLoadingText(status);
				}
			}
		}, Exec.ASYNC);
	}

	@Override
	protected void canceling() {
		canceled = true;
	}
}
