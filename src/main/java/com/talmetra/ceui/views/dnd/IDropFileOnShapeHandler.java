package com.talmetra.ceui.views.dnd;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;

import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.eclipse.core.resources.IFile;

/**
 * Applies a file dropped on a face of a shape in a 3D view: contributed to the extension point
 * Activator.ID + ".dropFileOnShapeHandler".
 */
public interface IDropFileOnShapeHandler {
	/**
	 * @param derivables the derivables of the selection when the face's shape was selected, else empty
	 */
	void handle(CEModel model, Set<IDerivable> derivables, C3DBufferGeometry.Face face, IFile file);
}
