// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.concurrent.atomic.AtomicBoolean;

/** The running generation; cancel stops it before its next derivable. */
public final class GenerateJob {
	private static final AtomicBoolean CANCEL = new AtomicBoolean();

	private static final java.util.concurrent.atomic.AtomicLong HANDLES = new java.util.concurrent.atomic.AtomicLong();
	private final IPRTDelegate delegate;
	private final com.talmetra.cga.CEModelGenerateContext ctx;

	/** A job generating the context's derivables for the delegate; the stand-in draws nothing, so render, options and the last two go unused. */
	public GenerateJob(IPRTDelegate delegate, NativeRender render, com.talmetra.cga.CEModelGenerateContext ctx, EncoderOptionsList options, Object listener, Object monitor) {
		this.delegate = delegate;
		this.ctx = ctx;
	}

	/**
	 * Runs in the context (forked where it can): hands the delegate model i of derivable i (new buffer handles, the
	 * derivable's bounds) until done or cancelled, then ends. The stand-in runtime generates no geometry.
	 */
	public void generate(org.eclipse.jface.operation.IRunnableContext context) throws java.lang.reflect.InvocationTargetException, InterruptedException {
		context.run(true, true, monitor -> {
			final java.util.List<IDerivable> ds = new java.util.ArrayList<>(ctx.getDerivables());
			monitor.beginTask(String.valueOf(delegate), ds.size());
			takeCancel();
			GenerateSlice.ACTIVE.incrementAndGet();
			try {
				for (int i = 0; i < ds.size() && !monitor.isCanceled() && !takeCancel(); i++) {
					delegate.addModel(this, i, HANDLES.incrementAndGet(), HANDLES.incrementAndGet(), ds.get(i).getBoundingBox());
					monitor.worked(1);
				}
			} finally {
				GenerateSlice.ACTIVE.decrementAndGet();
				delegate.generateEnd(this);
				monitor.done();
			}
		});
	}

	public static void cancel() {
		CANCEL.set(true);
	}

	/** True once if a cancel was requested since the last call (the request is consumed). */
	public static boolean takeCancel() {
		return CANCEL.getAndSet(false);
	}
}
