package com.talmetra.ceui.views.dnd;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.AssignRuleFileCommand;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.cga.CERuleFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.threads.Exec;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Drop of a single rule file (cga, vcga, cgb, rpk) onto a shape: the rule file is assigned to the
 * shape under the mouse, or to the whole selection when that shape is selected.
 */
public final class CE3DViewRuleHandler extends CE3DViewTargetHandler {

	public CE3DViewRuleHandler(CE3DView view) {
		super(view);
	}

	@Override
	public boolean handles(DropTargetEvent event, String[] types) {
		return types.length == 1 && isRuleFile(event.data) && getHoverObject(getCursorFromEvent(event)) != null;
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		final IDerivable hover = getHoverObject(getCursorFromEvent(event));
		final List<Object> hoverObjects = new ArrayList<Object>();
		if (hover != null)
			hoverObjects.add(hover);
		getOnscreen().getC3DContext().setHoverObjects(hoverObjects);
		event.detail = hover != null ? DND.DROP_LINK : DND.DROP_NONE;
		getOnscreen().doRedraw(Exec.ASYNC);
	}

	@Override
	public void drop(DropTargetEvent event, Object[] data) {
		final IFile file = getFirstFile(data);
		final CEModel model = getModel();
		final UIVector cursor = getCursorFromEvent(event);
		final IDerivable hover = getHoverObject(cursor);
		if (file == null || model == null || hover == null)
			return;
		final Set<IDerivable> derivables = new LinkedHashSet<IDerivable>();
		final Set<Object> current = SelectionUtilities.elements(model.getSelectionProvider().getSelection(), true);
		// A shape that is part of the selection passes the rule file to every selected derivable.
		if (current.contains(hover) || current.contains(getHoverSource(cursor))) {
			for (Object e : current) {
				if (e instanceof IDerivable)
					derivables.add((IDerivable) e);
				if (e instanceof IDerivableSource)
					CollectionUtilities.addAll(derivables, ((IDerivableSource) e).getDerivables(false));
			}
		} else {
			derivables.add(hover);
		}
		AssignRuleFileCommand.assignRuleFileAndStartRuleOrOpenStartRuleChooser(model, CERuleFile.get(file), true,
				derivables.toArray(new IDerivable[derivables.size()]));
		dragLeave(event);
	}

	/** Whether the drag data is exactly one file with a rule file extension. */
	private static boolean isRuleFile(Object data) {
		if (!(data instanceof IStructuredSelection) || ((IStructuredSelection) data).size() != 1)
			return false;
		final IFile file = getFirstFile(((IStructuredSelection) data).toArray());
		return file != null && Arrays.asList(RuleFile.CGA_VCGA_CGB_RPK_EXT).contains(file.getFileExtension());
	}
}
