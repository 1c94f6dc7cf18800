/*
 * Asks every open CE3DView to frame the scene objects of selected layers or of given objects.
 * Layers are expanded into scene objects through a shared filter, and a bounding box is gathered
 * per object. Each view's C3DContext then frames the whole list with the chosen queue flag. A
 * static model still being derived may have no box yet, so the lookup polls for up to about ten
 * seconds per object. The Async helpers schedule this work on the SWT domain.
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Event;

public class FrameLayerCommand extends
    CEAbstractCommand {
    private static final CELayer.DefaultScene3DObjectFilter FILTER =
        new CELayer.DefaultScene3DObjectFilter(true, false);

    @Override
    protected void execute(final Event event, final CEModel model) {
        // Only CELayer entries in the selection are framed; all other selected objects are
        // ignored.
        final List<CELayer> liveLayers = new ArrayList<CELayer>();
        for (final Object object : model.getSelectionProvider().getSelectedObjects()) {
            if (object instanceof CELayer) {
                liveLayers.add((CELayer)object);
            }
        }
        FrameLayerCommand.frame(liveLayers);
    }

    /**
     * Returns the bounding box of the object. For static models of a UIDerivationContext that have
     * no bounding box yet, waits a limited time until one is available.
     */
    private static C3DBoundingBox waitAndGetBoundingBox(
        final IC3DObject root) {
        C3DBoundingBox bb = root.getBoundingBox();

        // Only a UIDerivationContext whose derivable is a CEStaticModel is polled; any other
        // object returns its box, possibly null, at once.
        if (bb == null && root instanceof UIDerivationContext) {
            final IDerivable derivable = ((UIDerivationContext)root).getDerivable();
            if (derivable instanceof CEStaticModel) {
                // poll up to 100 times, 100 ms apart
                int numLoop = 0;
                // Polling stops after at most 100 sleeps of 100 ms, about 10 s; after that, null
                // is returned and still goes into the box list.
                while (numLoop < 100 && bb == null) {
                    ThreadUtilities.sleep(100);
                    bb = root.getBoundingBox();
                    ++numLoop;
                }
            }
        }

        return bb;
    }

    public static void frame(
        final Collection<CELayer> liveLayers) {
        // The frame request defaults to asynchronous queueing.
        frame(liveLayers, Exec.ASYNC);
    }

    public static void frame(
        final Collection<CELayer> liveLayers,
        final Exec queueFlag) {
        // Objects from every layer accumulate in one list, so all views frame them together.
        final List<IC3DObject> all = new ArrayList<IC3DObject>();
        for (final CELayer liveLayer : liveLayers) {
            liveLayer.getScene3DObjects(FrameLayerCommand.FILTER, all);
        }
        frameObjects(all, queueFlag);
    }

    public static void frameObjects(
        final Collection<IC3DObject> all,
        final Exec queueFlag) {
        // if there's nothing to frame, don't do anything...
        if (all.isEmpty()) {
            return;
        }

        final List<C3DBoundingBox> bbs = new ArrayList<C3DBoundingBox>();
        for (final IC3DObject root : all) {
            // All boxes are gathered before any view is touched, so the polling blocks the calling
            // thread first.
            bbs.add(waitAndGetBoundingBox(root));
        }
        // Views without a C3DContext adapter are skipped; every other view gets the same box list.
        for (final CE3DView view : (CE3DView[])WorkbenchUtilities.getViews(CE3DView.class, false)) {
            final C3DContext ctx = (C3DContext)view.getAdapter(C3DContext.class);
            if (ctx != null) {
                ctx.frame(bbs, queueFlag);
            }
        }
    }

    public static void frameAsync(
        final Collection<CELayer> layers) {
        ExecDomain.SWT.schedule(new GuardedRunnable() {
            @Override
            protected void runGuarded() throws Throwable {
                FrameLayerCommand.frame(layers);
            }
        }, Exec.ASYNC);
    }

    public static void frameObjectsAsync(
        final Collection<IC3DObject> objects) {
        ExecDomain.SWT.schedule(new GuardedRunnable() {
            @Override
            protected void runGuarded() throws Throwable {
                // add the renderable derivation contexts of derivables; static models are framed only through them
                final List<IC3DObject> all = new ArrayList<IC3DObject>();
                for (final IC3DObject object : objects) {
                    // A derivable adds its renderable derivation context, if it has one. A static
                    // model then stops there, while any other object is added itself as well.
                    if (object instanceof IDerivable) {
                        final DerivationContext derivationContext =
                            ((IDerivable)object).getDerivationContext();
                        if (derivationContext != null && derivationContext instanceof IRenderableDerivationContext) {
                            all.add((IRenderableDerivationContext)derivationContext);
                        }
                    }
                    if (!(object instanceof CEStaticModel)) {
                        all.add(object);
                    }

                }
                FrameLayerCommand.frameObjects(all, Exec.ASYNC);
            }
        }, Exec.ASYNC);
    }
}
