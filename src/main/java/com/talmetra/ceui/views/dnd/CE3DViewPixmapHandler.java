/*
 * Handles dropping one file of a supported frame-source type onto a shape in the 3D view, handing
 * the work to handlers registered as extensions. handles requires the cursor to be over a face.
 * dragOver then highlights the hover objects that the drag handlers add. drop forwards the file,
 * face and affected derivables to the drop handlers. When the shape under the cursor is in the
 * current selection, the derivables of the whole selection are affected; otherwise the drop
 * selects the hovered face and passes an empty set.
 */
package com.talmetra.ceui.views.dnd;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.views.CE3DView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.rcp.ExtensionRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Handles drag and drop operations of image files.
 */
public final class CE3DViewPixmapHandler extends CE3DViewTargetHandler {

	/**
	 * Handlers that fill the hover-object list during a drag, looked up under this plugin's id.
	 */
	private static final ExtensionRegistry<IDragFileOverShapeHandler> DRAG_FILE_OVER_SHAPE_HANDLERS = new ExtensionRegistry<IDragFileOverShapeHandler>(Activator.ID, "dragFileOverShapeHandler");
	
	private static final ExtensionRegistry<IDropFileOnShapeHandler> DROP_FILE_ON_SHAPE_HANDLER = new ExtensionRegistry<IDropFileOnShapeHandler>(Activator.ID, "dropFileOnShapeHandler");

	/**
	 * Filled from the frame source registry when the class loads; only these types are accepted.
	 */
	private final static HashSet<String> HANDLED_TYPES = new HashSet<String>(Arrays.asList(FrameSourceSinkRegistry.getSupportedSourceTypes()));

	public CE3DViewPixmapHandler(CE3DView view) {
		super(view);
	}

	@Override
	public boolean handles(DropTargetEvent event, String[] types) {
		// Exactly one transfer type must be offered, so the loop checks just that one, and it is
		// accepted only while the cursor is over a face.
		if (types.length != 1) return false; 
		for (String type: types) {
			if (HANDLED_TYPES.contains(type)) {
				C3DBufferGeometry.Face hoverFace = getHoverFace(getCursorFromEvent(event));
				if (hoverFace != null) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		C3DContext c3d = getOnscreen().getC3DContext();
		UIVector cursor = getCursorFromEvent(event);
		C3DBufferGeometry.Face hoverFace = getHoverFace(cursor);
		if (hoverFace != null) {
			@SuppressWarnings("unchecked")
			CEGeometry hoverObject = (CEGeometry) hoverFace.getGeometry().getContainer();
			ArrayList<Object> hoverObjects = new ArrayList<Object>();
			Set<Object> current = SelectionUtilities.elements(getModel().getSelectionProvider().getSelection(), true);
			Set<IDerivable> currentDerivables = new HashSet<IDerivable>();
			if (current.contains(hoverObject)) { // hover object is selected: collect the derivables of the whole selection
				for (Object e: current) {
					if (e instanceof IDerivable) {
						currentDerivables.add((IDerivable) e);
					}
					if (e instanceof IDerivableSource) {
						CollectionUtilities.addAll(currentDerivables, ((IDerivableSource) e).getDerivables(false));
					}
				}
			}
			for (IDragFileOverShapeHandler handler: DRAG_FILE_OVER_SHAPE_HANDLERS.getRegistry().values()) {
				// Each handler gets the view, the collected derivables (empty when the hovered
				// shape is not selected), the face, null, and the list it may add hover objects
				// to.
				handler.handle(getView(), currentDerivables, hoverFace, null, hoverObjects);
			}
			// Both branches set the same hover objects and accept the drop, so selection state
			// does not change the feedback.
			if (!getModel().getSelectionProvider().isSelected(hoverObject)) {
				c3d.setHoverObjects(hoverObjects);
				event.detail = DND.DROP_DEFAULT;
			} else {
				c3d.setHoverObjects(hoverObjects);
				event.detail = DND.DROP_DEFAULT;
			}
		} else {
			// Clears the hover highlight and requests a redraw.
			c3d.setHoverObjects(new ArrayList<Object>());
			c3d.renderHost.doRedraw(Exec.ASYNC);
			// event.detail is not set on this path.
			return;
		}
		c3d.renderHost.doRedraw(Exec.ASYNC);
	}
	
	@Override
	public void drop(DropTargetEvent event, Object[] data) {
		// Without a file in the data the drop does nothing.
		IFile file = getFirstFile(data);
		CEModel model = getModel();
		// Identity-based set, so equal but distinct derivables are each kept.
		Set<IDerivable> derivables = new IdentityHashSet<IDerivable>();
		
		if (file != null) {
			UIVector cursor = getCursorFromEvent(event);
			IDerivable hoverObject = getHoverObject(cursor);
			// Both a hover object and a face under the cursor are required.
			if (hoverObject == null) return;
			C3DBufferGeometry.Face hoverFace = getHoverFace(cursor);
			if (hoverFace == null) return;
			
			Set<Object> current = SelectionUtilities.elements(model.getSelectionProvider().getSelection(), true);
			if (current.contains(hoverObject)) {
				for (Object e: current) {
					if (e instanceof IDerivable) {
						derivables.add((IDerivable) e);
					}
					if (e instanceof IDerivableSource) {
						CollectionUtilities.addAll(derivables, ((IDerivableSource) e).getDerivables(false));
					}
				}
			} else {
				// An unselected target becomes the selection through its face, and the handlers
				// then get an empty derivable set.
				model.getSelectionProvider().setSelection(new StructuredSelection(hoverFace));
			}

			// Every registered drop handler gets the same model, derivables, face and file.
			for (IDropFileOnShapeHandler handler: DROP_FILE_ON_SHAPE_HANDLER.getRegistry().values()) { 
				handler.handle(getModel(), derivables, hoverFace, file);
			}
		}
	}
	
}
