// Stand-in for the host renderer's framing actions, written from the plug-in's calls: frame the context's
// selection (or, with nothing selected, everything visible).
package org.corebounce.lib3d2.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.threads.Exec;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class FrameActions {
	private final C3DContext context;
	public final Action frameSelectionAction;
	public final Action frameAllAction;

	public FrameActions(C3DContext context, ImageDescriptor frameIcon) {
		this.context = context;
		frameSelectionAction = new Action("Frame Selection", frameIcon) {
			@Override
			public void run() {
				frameSelection();
			}
		};
		frameAllAction = new Action("Frame All") {
			@Override
			public void run() {
				frameAll();
			}
		};
	}

	public void frameSelection() {
		Collection<IC3DObject> objects = context.getSelectedObjects();
		if (objects.isEmpty())
			objects = context.getVisibleObjects();
		frame(objects);
	}

	public void frameAll() {
		frame(context.getVisibleObjects());
	}

	private void frame(Collection<IC3DObject> objects) {
		final List<C3DBoundingBox> boxes = new ArrayList<>();
		for (IC3DObject o : objects)
			boxes.add(o.getBoundingBox());
		context.frame(boxes, Exec.ASYNC);
	}

	/** Frames everything visible; animate: whether the camera moves there gradually (the stand-in camera jumps). */
	public void frameAll(boolean animate) {
		frameAll();
	}
}
