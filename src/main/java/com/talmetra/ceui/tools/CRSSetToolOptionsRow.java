/*
 * Provides a combo-box tool option row for choosing the active custom reference system from the
 * current model's CRS set, with an extra "save as" action. The row follows the active model by
 * moving its object-sets listener from the old model's CRS set to the new one. Picking a name
 * opens the editing dialog for the edit entry, or becomes an undoable reference-system change
 * through the owning tool's operation merger. Changes to the CRS set and newly saved systems both
 * end in tool.fireToolOptionsChanged().
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectSet;
import com.talmetra.cemodel.CEObjectSets;
import com.talmetra.cemodel.CRSEntry;
import com.talmetra.cemodel.CustomReferenceSystem;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.cemodel.ReferenceSystem;
import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.ceui.CEObjectSetDialog;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.NewCRSCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.ui.CBCombo;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class CRSSetToolOptionsRow extends ToolOptionRow implements
ICEActiveCEModelChangeListener, CEObjectSets.ICEObjectSetsChangedListener {
	
	private CEModel cemodel;
	protected AbstractToolCSTool tool;
	
	public CRSSetToolOptionsRow(String name, String iconPath, AbstractToolCSTool tool) {
		super(name, iconPath, null);
		
		this.tool = tool;
		// Registering first and then replaying a change from null attaches the row to whatever
		// model is already current, without waiting for the first switch.
		CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
		
		activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
	}

	@Override
	public IToolOptionRow.Type getType() {
		return IToolOptionRow.Type.COMBO;
	}
	
	private void reset() {
		tool.fireToolOptionsChanged();
	}

	@Override
	public void activeModelChanged(CEModel oldModel, CEModel newModel) {
		this.cemodel = newModel;
		// The listener moves from the old CRS set to the new one, so only the active model's set
		// can trigger objectSetsChanged here.
		if (oldModel != null && oldModel.getCRSSet() != null)
			oldModel.getCRSSet().removeObjectSetsChangedListener(this);
		if (newModel != null) {
			assert newModel.getCRSSet() != null;
			newModel.getCRSSet().addObjectSetsChangedListener(this);
		}
	}

	@Override
	public Collection<Object> getValues() {
		// The list holds the set names in order, a separator only when the set is non-empty, and
		// always the edit entry last: for sets "A" and "B" it is [A, B, SEPARATOR, edit]; for an
		// empty set it is just [edit]; with no model it is empty.
		List<Object> ret = new ArrayList<>();
		if (cemodel == null) return ret;
		CEObjectSets crsSet = cemodel.getCRSSet();
		for (String crssetname : crsSet.getNames())
			ret.add(crssetname);
		if (crsSet.size() > 0)
			ret.add(CBCombo.SEPARATOR);
		ret.add(I18N.EDIT_CRSS_.value());
		return ret;
	}

	@Override
	public Object getValue() {
		if (cemodel == null) return null;
		// The shown value is the globally current reference system's name, not a lookup in this
		// model's set.
		return ReferenceSystemProvider.getCurrentReferenceSystem().getName();
	}

	@Override
	protected void setValueImpl(Object value) {
		// A null selection is ignored rather than converted to the string "null".
		if (value == null) return;
		setStringValueImpl(value.toString());
	}
	
	protected void setStringValueImpl(String value) {
		// The edit entry is checked first, so a CRS entry that happens to carry the same label
		// opens the dialog instead.
		if (tryEditCRSs(value)) {
			return;
		} else {
			CustomReferenceSystem crs = getCRSFromCRSSet(value);
			// Non-CRS entries, unknown names and re-selecting the current system all stop here, so
			// no empty undo step is recorded.
			if (crs == null || crs == ReferenceSystemProvider.getCurrentReferenceSystem()) return;
			
			addCRSChangeUndoRedoOp(crs);
		}
	}

	protected void addCRSChangeUndoRedoOp(ReferenceSystem crs) {
		AbstractToolCSTool.CSToolUndo csu = new AbstractToolCSTool.CSToolUndo(crs, tool);
		// Going through the merger rather than executing directly lets this change be combined
		// with other partial operations of the tool.
		tool.getOperationMerger().performPartialOperation(csu);
	}

	/**
	 * Shows the crs and crss editing dialog if value is equal to the I18N.EDIT_CRSS_.value().
	 */
	protected boolean tryEditCRSs(String value) {
		if (value.equals(I18N.EDIT_CRSS_.value())) {
			new CEObjectSetDialog(WorkbenchUtilities.getActiveShell(true), cemodel.getCRSSet()).open();
			return true;
		}
		return false;
	}

	/**
	 * Returns the crs with given name from the crs set or null, if the
	 * entry with given name is not a crs entry.
	 */
	protected CustomReferenceSystem getCRSFromCRSSet(String value) {
		// An unknown name gives no set, and instanceof on null is false, so it also yields null.
		CEObjectSet set = cemodel.getCRSSet().getObjectSet(value);
		if (!(set instanceof CRSEntry)) return null;
		return ((CRSEntry) set).getCRS();
	}

	@Override
	public Object getExtraAction() {
		return saveCRSListener;
	}
	
	private final SelectionListener saveCRSListener = new SelectionListener() {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			ReferenceSystem crs = NewCRSCommand.execute(cemodel);
			// A null result from the command means nothing was created, and re-saving the current
			// system needs no switch.
			if (crs == null) return;
			if (crs == ReferenceSystemProvider.getCurrentReferenceSystem()) return;
			
			/*Reset the reposition of the new and of all reference systems*/
			if (!isInRepositionMode()) {
				// Both reset calls run only when isInRepositionMode returns false; this class
				// returns true, so here they run only under an override.
				crs.resetReposition();
				ReferenceSystemProvider.resetRepositionAllCRSs();
			}
			
			// Selecting by name takes the same path as a combo choice, including the undoable
			// change and the current-system check.
			setStringValueImpl(crs.getName());
			
			/*Notify the tool that its options changed*/
			reset();
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) { }
	};

	@Override
	public String getExtraActionComment() {
		return I18N.SAVE_CRS_AS_.value();
	}

	@Override
	public boolean isExtraActionEnabled() {
		return isEnabled();
	}
	
	@Override
	public Object getDefaultValue() {
		return I18N.TEMPORARY.value();
	}

	@Override
	public void objectSetsChanged(CEModel model) {
		// Any change to the CRS set, such as edits made in the dialog, notifies the tool so its
		// option rows can be rebuilt.
		reset();
	}

	/* When false, saving a new crs resets the reposition of the reference systems. */
	protected boolean isInRepositionMode() {
		return true;
	}

}
