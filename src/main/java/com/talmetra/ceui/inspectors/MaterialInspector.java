/*
 * Lists the materials of a single selected geometry in a virtual table with a material count and
 * one texture-path column, and lets the user add, remove and edit them. The rows list mirrors the
 * geometry's materials and is rebuilt by updateRows whenever the input changes. Both the
 * ListAdapter and the TextureInfoRowAdapter read it. Materials and the face map (row 1 of
 * getFaces(), one start index per material) are kept as parallel arrays. Adding and editing write
 * to the geometry directly. Removing goes through OperationManager with a SetMaterialState that
 * can redo and undo the swap.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.I18N;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.RowAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;

public class MaterialInspector extends MultiEditInspector<CEGeometry> implements IMultiObjectListener<CEGeometry> {

	private Managed<Table> tableUI = new Managed<Table>();
	private Managed<TableViewer> tableVUI = new Managed<TableViewer>();
	private Managed<Label> numMaterialsUI = new Managed<Label>();
	private String multiLabel;
	/**
	 * Created in createPartControl; its getFromModel hands out the same rows list that updateRows
	 * refills.
	 */
	ListAdapter<Row> listAdapter;
	/**
	 * The nearest enclosing ScrolledComposite with a vertical bar, or null if none is found.
	 */
	ScrolledComposite scrollableParent = null;
	/**
	 * Kept only so disposeInspectorAdapter can detach it from the table's MouseWheel events.
	 */
	Listener mouseWheelListener = null;

	List<Row> rows = new ArrayList<Row>();

	public void createPartControl(Inspector part, Composite parent) {
		createContent(parent);
		GridData gridData = fillHorizontal();
		// Fixed 150-pixel height for the table, which is given this layout data further down.
		gridData.heightHint = 150;
		new Label(getContent().get(), SWT.NONE).setText(I18N.NUM_MATERIALS.value());
		numMaterialsUI.set(new Label(getContent().get(), SWT.NONE));
		numMaterialsUI.get().setLayoutData(fillHorizontal(2));

		// walk up the composites until we find a scrollable parent
		Composite scrollParent = parent;
		// Stops at the first ScrolledComposite that has a vertical bar, or when the parent chain
		// runs out.
		while(scrollParent != null && scrollableParent == null) {
			if (scrollParent instanceof ScrolledComposite)
				if (((ScrolledComposite)scrollParent).getVerticalBar() != null)
					scrollableParent = (ScrolledComposite)scrollParent;
			scrollParent = scrollParent.getParent();
		}

		// create the table itself
		tableUI.set(new Table(getContent().get(), SWT.MULTI | SWT.V_SCROLL | SWT.HIDE_SELECTION | SWT.FULL_SELECTION | SWT.VIRTUAL));
		// style table
		ObjectAdapterFactory.styleTable(tableUI.get(), true, true);
		tableUI.get().setLayoutData(gridData);

		// create actual table viewer
		tableVUI.set(new TableViewer(tableUI.get()));
		// The returned listener is stored so it can be removed from the table's MouseWheel events
		// on dispose.
		mouseWheelListener = propagateScrollEvent(tableVUI.get().getTable(), scrollableParent);

		listAdapter = new ListAdapter<Row>() {
			@Override public List<Row> getFromModel() {
				return rows;
			}
			@Override public Row createRow(Row after) {
				// A null "after" means a fresh row, which opens a file dialog; otherwise the new
				// material copies the texture path of the given row.
				return after == null ? createRowWithUI() : addMaterial((CEGeometry) getInput().getObject(),after.material.getWSTexturePath());
			}
			@Override public void removeRow(int index) {
				MaterialInspector.this.removeRow(index);
			}
			@Override public String getRowLabel() {
				return I18N.MATERIAL.value();
			}
		};
		listAdapter.register(tableVUI.get(), createListFlags());
		// Registered last, because updateRows touches the label, table and viewer built above.
		getInput().addMultiObjectListener(this);
	}

	private Flags createListFlags() {
		Flags flags = new Flags();
		
		TextureInfoRowAdapter rowAdapter = new TextureInfoRowAdapter();
		rowAdapter.setColumnNames(new String[]{I18N.PATH.value()});
		flags.set(Flags.Flag.ROW_ADAPTER, rowAdapter);

		return flags;
	}

	@Override public void disposeInspectorAdapter() {
		// Each link is checked because dispose may run when the viewer or table was never built.
		if (tableVUI != null && tableVUI.get() != null && tableVUI.get().getTable() != null)
			tableVUI.get().getTable().removeListener(SWT.MouseWheel, mouseWheelListener);
		getInput().removeMultiObjectListener(this);
		super.disposeInspectorAdapter();
	}

	public void objectsAdded(InspectorInput<CEGeometry> inputElement, Collection<? extends CEGeometry> objects) {
		updateRows();
	}

	public void objectsRemoved(InspectorInput<CEGeometry> inputElement, Collection<? extends CEGeometry> objects) {
		updateRows();
	}

	public void objectsChanged(InspectorInput<CEGeometry> inputElement) {
		updateRows();
	}

	void updateRows() {
		// Bails out if the rows list is null; otherwise the rows are refilled, and the label shows
		// "?" while the input is not exactly one geometry.
		if (rows == null)
			return;
		rows.clear();
		numMaterialsUI.get().setText("?");
		if (getInput().size() == 1) {
			CEGeometry geometry = getInput().getObject();
			CEGeometry.Material[] materials = geometry.getMaterials();
			numMaterialsUI.get().setText(Integer.toString(materials.length));
			// Row i records index i, which set() later uses to address the material array.
			for (int i=0; i<materials.length;i++)
				rows.add(new Row(materials[i],i));
		}
		// The table is SWT.VIRTUAL, so the item count must be set explicitly before refresh for
		// rows to show.
		tableUI.get().setItemCount(rows.size());
		tableVUI.get().refresh();
		layout();
	}

	@Override
	public String getMultiLabel() {
		if(multiLabel == null) {
			multiLabel = super.getMultiLabel();
			if (multiLabel.startsWith("C E "))
				multiLabel = multiLabel.substring(4);
		}
		return multiLabel;
	}

	public boolean isInitiallyCollapsed() {
		return true;
	}

	Row createRowWithUI() {
		WorkspaceFileDialog dlg = new WorkspaceFileDialog(getContent().get().getShell(), SWT.OPEN | SWT.SINGLE, I18N.SELECT_TEXTURE.value(),
				WorkspaceResources.getWorkspaceRoot(), null, StillFrameSource.getPixmapExtensions() );

		// open the dialog to select a *single* file
		if (dlg.open() == Window.OK) {
			// Returns null on cancel; on OK the chosen resource becomes a path string relative to
			// the assets folder through CEProjectFolders, for the active editor.
			return addMaterial((CEGeometry) getInput().getObject(), CEProjectFolders.toString(CEFolder.ASSETS, WorkbenchUtilities.getActiveEditor(), (IResource) dlg.getSingleResult()));
		}
		return null;
	}
	
	private Row addMaterial(CEGeometry geometry, String wsTexturePath) {
		CEGeometry.Material[] materials = geometry.getMaterials();
		int[] fmap = geometry.getFaces()[1];
		// Materials and face-map entries must correspond one to one.
		assert materials.length == fmap.length;
		// grow one
		CEGeometry.Material[] mat = Arrays.copyOf(materials, materials.length+1);
		mat[materials.length] = new CEGeometry.Material(wsTexturePath);
		// update face map
		fmap = Arrays.copyOf(fmap, fmap.length+1);
		// The new material's start is the face count, so its range is empty. For example, 40 faces
		// with map {0,10,25} becomes {0,10,25,40}, and no face is moved.
		fmap[fmap.length-1] = geometry.getFaces()[0].length; // add one after last face
		// Written directly rather than through OperationManager, so this change is not undoable
		// here.
		CEGeometry.setMaterials(geometry, mat, fmap); //TODO undo/redo
		numMaterialsUI.get().setText(Integer.toString(mat.length));

		// optimized addition instead of rebuilding whole table
		return new Row(mat[materials.length],rows.size());
	}

	void removeRow(int index) {
		CEGeometry geometry = getInput().getObject();
		CEGeometry.Material[] oldMaterials = geometry.getMaterials();
		int[] oldFaceMap = geometry.getFaces()[1];
		assert oldMaterials.length == oldFaceMap.length;
		CEGeometry.Material[] newMaterials;
		int[] newFaceMap;
		// The last material is never dropped; it is replaced by a texture-less material and the
		// face map is kept.
		if (oldMaterials.length == 1) {
			newMaterials = new CEGeometry.Material[] { new CEGeometry.Material(null) }; // empty material
			newFaceMap = oldFaceMap;
		} else {
			assert index < oldMaterials.length;
			newMaterials = (CEGeometry.Material[]) ArrayUtilities.remove(oldMaterials,index);
			// Dropping the start entry of the removed material merges its faces into the preceding
			// one, except for index 0, where entry 1 is dropped so the first range still starts at
			// 0. For example, {0,10,25} minus material 1 gives {0,25}, and minus material 0 also
			// gives {0,25}, so faces 0 to 24 go to the former material 1.
			newFaceMap = ArrayUtilities.remove(oldFaceMap,index == 0 ? 1 : index);
		}

		// Hands both before and after arrays to OperationManager, so the swap is recorded as one
		// operation.
		commitSetTexture(OperationManager.OP.COMMIT, CEModelProvider.getDefault().getCurrentModel(), new SetMaterialState(geometry, oldMaterials, newMaterials, oldFaceMap, newFaceMap));
		numMaterialsUI.get().setText(Integer.toString(newMaterials.length));

		updateRows();
	}

	public static void commitSetTexture(OperationManager.OP op, CEModel model, SetMaterialState state) {
		switch (op) {
		case COMMIT:
			// COMMIT only passes the state to OperationManager; DO and REDO apply the new arrays,
			// UNDO restores the old ones, and other values do nothing.
			OperationManager.execute( null, model, new Object[]{state});
			break;
		case DO:
		case REDO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
			break;
		default:
			break;
		}
	}

	private static class Row {

		public final CEGeometry.Material material;
		public final int index;

		public Row(CEGeometry.Material material, int index) {
			this.material = material;
			this.index = index;
		}
	}
	
	class TextureInfoRowAdapter extends RowAdapter<Row>{

		public TextureInfoRowAdapter() {
			// One column, 250 wide, of String values.
			super(new int[]{250}, new Class<?>[]{ClassUtilities.CLS_String}, new Flags[]{new Flags()});
		}

		@Override
		public Row createRow(Row after) {
			return after == null ? createRowWithUI() : addMaterial((CEGeometry) getInput().getObject(),after.material.getWSTexturePath());
		}

		@Override public Object getValue(List<Row> rows, Row row, int columnIndex) {
			// Ignores columnIndex; the table has only the path column.
			return row.material.getWSTexturePathShortened();
		}

		@Override public void set(List<Row> rows, Row row, int columnIndex, Object value) {
			CEGeometry geometry = getInput().getObject();
			// Builds the array from rows rather than from the geometry, relying on rows matching
			// the geometry's materials.
			CEGeometry.Material[] materials = new CEGeometry.Material[rows.size()];
			for (int i=0,n=rows.size(); i<n; ++i) 
				materials[i] = rows.get(i).material;
			// dispose it
			materials[row.index] = (CEGeometry.Material) C3DUtilities.tryDispose(materials[row.index]);
			// set new one
			materials[row.index] = new CEGeometry.Material(value.toString().equals("") ? null : value.toString());

			// Uses the overload without a face map and bypasses OperationManager, so edits are not
			// undoable.
			CEGeometry.setMaterials(geometry,materials);
			updateRows();
		}
	}

	/**
	 * Holds both sides of a material swap so it can be applied in either direction.
	 */
	public static class SetMaterialState {
		CEGeometry geom;
		CEGeometry.Material[] oldMaterial,newMaterial;
		int[] oldMat2Face,newMat2Face;
		public SetMaterialState(CEGeometry geom, CEGeometry.Material[] oldMaterial, CEGeometry.Material[] newMaterial, int[] oldMat2Face, int[] newMat2Face) {
			this.geom = geom;
			this.oldMaterial = oldMaterial;
			this.newMaterial = newMaterial;
			this.oldMat2Face = oldMat2Face;
			this.newMat2Face = newMat2Face;
		}
		public void undo() {
			CEGeometry.setMaterials(geom,oldMaterial,oldMat2Face);
			// Materials present only in the new array are disposed after the old one is restored.
			disposeDelta(newMaterial,oldMaterial);
		}
		public void dodo() {
			CEGeometry.setMaterials(geom,newMaterial,newMat2Face);
			disposeDelta(oldMaterial,newMaterial);
		}
		/**
		 * Disposes every material of mats that does not occur, by identity, in compagainst. For
		 * example, going from {A,B,C} to {A,C} disposes B, while undoing disposes nothing.
		 */
		private void disposeDelta(CEGeometry.Material[] mats, CEGeometry.Material[] compagainst) {
			for (CEGeometry.Material m : mats) {
				boolean kept = false;
				for (CEGeometry.Material m2 : compagainst)
					if (m2 == m)
						{ kept = true; break; }
				if (!kept)
					C3DUtilities.tryDispose(m);
			}
			CEModel model = geom.getModel();
			// Fires PROPERTY_CHANGED on the model for this geometry after each swap.
			model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, model, Collections.singletonList(geom));
		}
	}
}
