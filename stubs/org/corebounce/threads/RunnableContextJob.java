// Stand-in for the host framework's job helpers, written from the plug-in's calls: an Eclipse job that runs what it
// is handed as a JFace runnable context (forked: as the scheduled job; else at once on the calling thread).
package org.corebounce.threads;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class RunnableContextJob extends Job implements IRunnableContext {
	private final JobUtilities.Priority priority;
	private final ISchedulingRule schedulingRule;
	private final boolean system;
	private volatile IRunnableWithProgress runnable;

	public RunnableContextJob(String name, JobUtilities.Priority priority, ISchedulingRule rule, boolean system) {
		super(name);
		this.priority = priority;
		this.schedulingRule = rule;
		this.system = system;
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		if (!fork) {
			runnable.run(new NullProgressMonitor());
			return;
		}
		this.runnable = runnable;
		JobUtilities.scheduleUser(priority, system, schedulingRule, this);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			runnable.run(monitor);
			return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		} catch (InvocationTargetException e) {
			return Status.error(getName(), e.getCause());
		}
	}
}
