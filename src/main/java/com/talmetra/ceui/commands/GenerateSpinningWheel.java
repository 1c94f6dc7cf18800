package com.talmetra.ceui.commands;

import com.talmetra.ceui.Activator;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.BusyAnimation;
import org.corebounce.ui.IBusyAnimationCallback;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.e4.ui.workbench.renderers.swt.AbstractContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.swt.graphics.Image;

/**
 * This class provides a spinning wheel of death animation on the generate
 * toolbar item for use during time consuming operations, such as generation.
 * 
 */
public final class GenerateSpinningWheel
{
    private static final Log LOG = Activator.getDefault().log;

    /**
     * Holds one latch per call to startSpinningWheelOfDeath. The animation runnable drains this
     * queue and waits on each latch in turn.
     */
    private static final ConcurrentLinkedQueue<CountDownLatch> LATCHES = new ConcurrentLinkedQueue<>();
    /**
     * True while an animation runnable is scheduled or running; getAndSet lets only one caller
     * schedule it.
     */
    private static final AtomicBoolean ANIMATION_RUNNING = new AtomicBoolean(false);

    private static Runnable runnable;

    // model animation

    static private BusyAnimation iconAnimation;
    static private AbstractContributionItem toolBarItem;
    private static final IBusyAnimationCallback ANIMATION_CALLBACK = new IBusyAnimationCallback()
    {
        @Override
        public void setImage(Image image)
        {
            WorkbenchUtilities.changeIcon(toolBarItem, image);
        }

        @Override
        public Image getNormalImage()
        {
            return ImageRegistry.getPluginImage(Activator.ID, "/icons/toolbar/CE-toolbar-generate.svg");
        }
    };

    /**
     * Starts the spinning wheel of death animation when generating. It does
     * accept invocations from multiple sources. The animation keeps running
     * until all returned latches have been counted down.
     * 
     * @return a latch the caller has to count down once its work is finished
     */
    public static CountDownLatch startSpinningWheelOfDeath()
    {
        // Looked up on first use. If no matching toolbar item is found, this stays null and the
        // lookup is repeated on the next start.
        if (toolBarItem == null) {
            toolBarItem = getToolbarItem();
        }

        // enqueue client waiting on the animation
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is queued before the running flag is checked, so a runnable that is already
        // waiting can still pick it up.
        LATCHES.add(latch);

        // animation may be already running!
        if (ANIMATION_RUNNING.getAndSet(true) == false) {

            // Created once and reused for every later run of the animation.
            if (iconAnimation == null) {
                iconAnimation = new BusyAnimation(ANIMATION_CALLBACK);
            }

            runnable = new Runnable()
            {

                @Override
                public void run()
                {
                    try {
                        // start animation
                        iconAnimation.beginTask();

                        // wait for finishing latches
                        while (true) {
                            // Polls until the queue is empty, so latches added while waiting keep
                            // the animation going. await blocks until that caller counts its latch
                            // down.
                            CountDownLatch latch = LATCHES.poll();
                            if (latch == null) {
                                break;
                            }
                            latch.await();
                        }
                    }
                    catch (InterruptedException e) {
                        LOG.severe("Generate command failed");
                    }
                    finally {
                        // Runs even after an interruption. The flag is cleared so the next start
                        // schedules a new runnable.
                        iconAnimation.done();
                        ANIMATION_RUNNING.set(false);
                        // A latch queued after the last poll but before the flag was cleared
                        // would otherwise be left without a runnable, so schedule another run.
                        if (!LATCHES.isEmpty() && ANIMATION_RUNNING.compareAndSet(false, true)) {
                            ExecDomain.THREAD.schedule(this, Exec.ASYNC);
                        }
                    }
                }
            };

            ExecDomain.THREAD.schedule(runnable, Exec.ASYNC);
        }

        return latch;
    }

    /**
     * Looks for the deriveCommand item inside the models toolbar. Returns null when the toolbar or
     * the item is absent, or when the item is not an AbstractContributionItem.
     */
    private static AbstractContributionItem getToolbarItem() {
        for (IContributionItem i : WorkbenchUtilities.getCoolbarManager().getItems()) {
            if (i instanceof ToolBarContributionItem && "com.talmetra.ceui.modelsToolbar".equals(i.getId())) {
                for (IContributionItem j : ((ToolBarContributionItem) i).getToolBarManager().getItems()) {
                    if ("deriveCommand".equals(j.getId())) {
                        if (j instanceof AbstractContributionItem) {
                            return (AbstractContributionItem) j;
                        }
                    }
                }
            }
        }
        return null;
    }

}
