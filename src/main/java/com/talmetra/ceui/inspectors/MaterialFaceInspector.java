/*
 * Shows a read-only combo of the materials of the geometry that owns the selected faces, and moves
 * those faces to whichever material the user picks. Input events from the listener rebuild the
 * combo through updateRows. That method caches the face list and owning geometry in fields, and
 * selectionChanged later reads them. The selected faces are reassigned, the geometry data is
 * replaced, the moved faces are reselected in the model and a 3D view is activated.
 * createPartControl must run first, because it creates the combo and registers the listener.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.views.CE3DView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.corebounce.collections.IntList;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public class MaterialFaceInspector extends MultiEditInspector<C3DBufferGeometry.Face> implements IMultiObjectListener<C3DBufferGeometry.Face> {

	/**
	 * The empty Managed is only a placeholder that createPartControl replaces; updateRows calls
	 * combo.get(), so it must not run before the real combo exists.
	 */
	private Managed<Combo> combo = new Managed<Combo>();
	private String multiLabel;
	/**
	 * Written by updateRows and read by selectionChanged; it holds the owning geometry from the
	 * last non-empty, single-geometry selection and is not cleared when a later selection spans
	 * several geometries.
	 */
	private CEGeometry geometry;
	private List<Face> faces = new ArrayList<C3DBufferGeometry.Face>();

	public void createPartControl(Inspector part, Composite parent, InspectorInput<C3DBufferGeometry.Face> inputElement) {
		createContent(parent);

		// Read-only, so the only way to choose is to pick an existing entry, and the selection
		// index doubles as the material index.
		combo = new Managed<Combo>(new Combo(parent, SWT.READ_ONLY));

		combo.addSelectionListener(new SelectionListener() {
			
			@Override public void widgetSelected(SelectionEvent e) {
				int materialIndex = ((Combo)e.widget).getSelectionIndex();
				selectionChanged(materialIndex);
			}
			
			@Override public void widgetDefaultSelected(SelectionEvent e) {
				System.out.println("sdfsdf");
			}
		});
		
		// Registered after the combo exists, since every callback ends in updateRows, which fills
		// the combo.
		inputElement.addMultiObjectListener(this, Collections.singleton(inputElement.getType()));
	}

	@Override public void disposeInspectorAdapter() {
		// The listener is detached before super disposes the adapter, so no update reaches a
		// disposed combo.
		getInput().removeMultiObjectListener(this);
		super.disposeInspectorAdapter();
	}

	public void objectsAdded(InspectorInput<C3DBufferGeometry.Face> inputElement, Collection<? extends C3DBufferGeometry.Face> objects) {
		updateRows();
	}

	public void objectsRemoved(InspectorInput<C3DBufferGeometry.Face> inputElement, Collection<? extends C3DBufferGeometry.Face> objects) {
		updateRows();
	}

	public void objectsChanged(InspectorInput<C3DBufferGeometry.Face> inputElement) {
		updateRows();
	}
	
	void updateRows() {
		// Clearing first leaves the combo empty when getFaces reports faces from more than one
		// geometry.
		combo.get().removeAll();

		faces = getFaces(getInput());
		if (faces != null && !faces.isEmpty()) {
			geometry = (CEGeometry) faces.get(0).getContainer();
	
			for (CEGeometry.Material material : geometry.getMaterials()) {
				String wsPath = material.getWSTexturePathShortened();
				// A material without a texture still gets an empty entry, so that combo position i
				// stays equal to material i and select(materialIndex) below hits the right item.
				if (wsPath == null) wsPath = "";
				combo.get().add(wsPath);
			}
			int materialIndex = getMaterialIndex(faces, geometry);
			if (materialIndex != -1) {
				combo.get().select(materialIndex);
			}
		}
		layout();
	}

	// returns null if the faces belong to more than one geometry
	static private List<C3DBufferGeometry.Face> getFaces(InspectorInput<C3DBufferGeometry.Face> inputElement) {
		List<C3DBufferGeometry.Face> faces = new ArrayList<C3DBufferGeometry.Face>();
		CEGeometry container = null;
		for (Face face : inputElement.getObjects(null)) {
			// The first face fixes the container, and any later face with a different container
			// (compared by identity) aborts with null.
			CEGeometry _container = (CEGeometry)face.getContainer();
			if (container == null)
				container = _container;
			else if(container != _container)
				return null;
			faces.add(face);
		}
		return faces;
	}

	// returns -1 if the faces use different materials
	private static int getMaterialIndex(List<Face> faces, CEGeometry geometry) {
		int index = -1;

		// Row 1 of getFaces() holds, per material, the index of its first face;
		// C3DMaterialUtilities maps a face index onto that table to find its material.
		int[] materialStarts = geometry.getFaces()[1];
		for (Face face : faces) {
			int fi = C3DMaterialUtilities.getMaterialIndex(materialStarts, face.getIndex());
			// An empty face list never enters the loop and yields -1, so no entry is selected.
			if (index == -1)
				index = fi;
			else if (index != fi)
				return -1;
		}
		return index;
	}
	
	@Override public String getMultiLabel() {
		if(multiLabel == null) {
			multiLabel = super.getMultiLabel();
			// Strips the four-character "C E " prefix once; the result is cached, so later calls
			// skip super.getMultiLabel().
			if (multiLabel.startsWith("C E "))
				multiLabel = multiLabel.substring(4);
		}
		return multiLabel;
	}
	
	
	public boolean isInitiallyCollapsed() {
		return true;
	}
	
	void selectionChanged(int material) {

		int[] materialStarts = geometry.getFaces()[1];
		IntList map = new IntList();
		for (Face face : faces) {
			int i = face.getIndex();
			// don't map already mapped
			if (C3DMaterialUtilities.getMaterialIndex(materialStarts, i) != material)
				map.add(i);
		}

		// is it a no-op
		if (map.isEmpty())
			// we're done
			return;

		// create GeometryData
		C3DGeometryData geometryData = EditOperations.createGeometryData(geometry);
		int[] faceMapping = (int[]) map.toSimpleArray();
		geometryData = C3DMaterialUtilities.assignMaterial(geometryData, faceMapping, material);

		// End of the target material's range after reassignment: the face count (length of row 0)
		// if it is the last material, otherwise the next material's start. For example, if
		// material 1 now ends at 40 and 5 faces moved, faceStart is 40.
		int faceStart = material + 1 == geometryData.getFaces()[1].length ? geometryData.getFaces()[0].length  :  geometryData.getFaces()[1][material + 1];
		// The moved faces sit at the end of that range, so with the numbers above the new
		// selection covers indices 35 to 39.
		int faceCount = faceStart - faceMapping.length;

		// collect the faces that now lie at the end of the material's range
		List<C3DBufferGeometry.Face> newSelFaces = new ArrayList<C3DBufferGeometry.Face>();
		// Faces are taken from the geometry's components before geometry.set replaces its data,
		// and matched purely by index.
		for (C3DBufferGeometry.Face face : geometry.getComponents().getFaces()) {
			int i2 = face.getIndex();
			if (i2 >= faceCount && i2 < faceStart)
				newSelFaces.add(face);
		}

		// The selection is set on the current model of the default provider.
		CEModelProvider modelProvider = CEModelProvider.getDefault();
		CEModel model = modelProvider.getCurrentModel();
		
		// TODO make an operation
		geometry.set(geometryData);

		// set new selection to those faces
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(newSelFaces));

		// activate the 3D view
		activateC3DViewHack();
	}

	private static void activateC3DViewHack() {
		for (IWorkbenchPartReference part : WorkbenchUtilities.getAllParts()) {
			// getPart(false) does not restore parts that are not yet created and returns null for
			// them, which the instanceof test skips; only the first CE3DView found is activated.
			IWorkbenchPart p = part.getPart(false);
			if (p instanceof CE3DView) {
				WorkbenchUtilities.activate(p);
				return;
			}
		}
	}

}
