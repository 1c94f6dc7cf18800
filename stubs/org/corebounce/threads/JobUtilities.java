// Stand-in for the host framework's job helpers, written from the plug-in's calls: hands on to Eclipse jobs.
package org.corebounce.threads;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public final class JobUtilities {
	private JobUtilities() {}

	/** How long a job runs, mapped to the Eclipse job priorities. */
	public enum Priority {
		SHORT(Job.SHORT), LONG(Job.LONG), BUILD(Job.BUILD);

		final int jobPriority;

		Priority(int jobPriority) {
			this.jobPriority = jobPriority;
		}
	}

	/** Schedules the job as one the user started (shown in the progress view), system jobs hidden. */
	public static Job scheduleUser(Priority priority, boolean system, ISchedulingRule rule, Job job) {
		job.setPriority(priority.jobPriority);
		job.setUser(!system);
		job.setSystem(system);
		if (rule != null)
			job.setRule(rule);
		job.schedule();
		return job;
	}
}
