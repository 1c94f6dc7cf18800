/*
 * Regenerates all derivables reachable from the model's layers. It starts the generate toolbar
 * animation, gathers each distinct derivable that has a derivation context from layer objects that
 * are derivable sources, and passes the array with the animation latch to
 * CGAUtilities.deriveMultiple.
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cga.CGAUtilities;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import org.corebounce.collections.IdentityHashSet;
import org.eclipse.swt.widgets.Event;

/**
 * Regenerate command.
 */
public final class RegenerateCommand extends CEAbstractCommand
{
    @Override
    public void execute(Event e, CEModel model)
    {
        // The animation keeps running until this latch is counted down, so the latch goes to
        // deriveMultiple with the work.
        final CountDownLatch latch = GenerateSpinningWheel.startSpinningWheelOfDeath();

        // Identity set, so a derivable reached from several sources is added only once.
        IdentityHashSet<IDerivable> derivables = new IdentityHashSet<IDerivable>();

        for (CELayer layer : model.getLayers()) {
            for (ICELayerObject ssComponent : (Collection<ICELayerObject>) (Collection) layer.getLayerObjects()) {
                if (ssComponent instanceof IDerivableSource) {
                    final IDerivableSource source = (IDerivableSource) ssComponent;
                    for (IDerivable derivable : source.getDerivables(false)) {

                        // only add actual derivables
                        if (derivable.getDerivationContext() != null) {
                            derivables.add(derivable);
                        }
                    }
                }
            }
        }
        CGAUtilities.deriveMultiple(latch, derivables.toArray((new IDerivable[derivables.size()])));
    }
}
