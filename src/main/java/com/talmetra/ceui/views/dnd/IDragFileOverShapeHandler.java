package com.talmetra.ceui.views.dnd;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceui.views.CE3DView;

import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.eclipse.core.resources.IFile;

/**
 * Told while a file is dragged over a face of a shape in a 3D view: contributed to the extension
 * point Activator.ID + ".dragFileOverShapeHandler".
 */
public interface IDragFileOverShapeHandler {
	/**
	 * @param derivables the derivables of the selection when the hovered shape is selected, else empty
	 * @param file the dragged file, null while it is not known yet
	 * @param hoverObjects filled with the objects to highlight
	 */
	void handle(CE3DView view, Set<IDerivable> derivables, C3DBufferGeometry.Face hoverFace, IFile file, List<Object> hoverObjects);
}
