/*
 * Edits the open scene's coordinate system and whether handles are shown, through a field-editor
 * preference page. The page reads and writes the scene model's "_MODEL_" store, or an in-memory
 * store when no scene is open. getPreferenceStore rebinds the store and the description on every
 * call, and getModel sets an error message whenever no model is current. On OK or Apply the
 * superclass first stores the field values, and then the stored handle flag is pushed to the
 * handle tool's persistence state.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.coords.ui.CoordSysFieldEditor;

import org.corebounce.lib3d2.ui.tools.ToolRegistry;
import org.corebounce.rcp.preferences.MemoryPreferencesStore;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page for the current scene.
 */
public class ScenePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public ScenePreferencePage() {
		// Called only for its side effect: with no open scene it sets the error message before the
		// page is shown.
		getModel();
	}

	@Override
	protected void createFieldEditors() {
		// Without a model no editors are added, so the page shows only the error message set by
		// getModel.
		if (getModel() != null) {
			addField(new CoordSysFieldEditor("sceneCS", I18N.SCENE_COORDINATE_SYSTEM.value(), getFieldEditorParent()));

			// handle state
			getPreferenceStore().setDefault("useHandles", true);
			BooleanFieldEditor fieldEditor = new BooleanFieldEditor("useHandles", I18N.SHOW_HANDLES.value(), BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent());
			addField(fieldEditor);
			// The page's store is resolved again here, so this editor writes to the same model
			// store that flushHandleState reads.
			fieldEditor.setPreferenceStore(getPreferenceStore());
		}

		getContainer().updateMessage();
	}

	@Override
	public boolean performOk() {
		// The superclass stores the field values first, so flushHandleState reads the value the
		// user just chose.
		boolean result = super.performOk();
		flushHandleState();
		return result;
	}

	@Override
	protected void performApply() {
		super.performApply();
		flushHandleState();
	}

	@Override
	public void init(IWorkbench workbench) {
		// nothing to do
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		CEModel model = getModel();
		if (model == null) {
			// A new memory store on each call means edits made with no scene open stay in memory
			// and reach no model.
			setPreferenceStore(new MemoryPreferencesStore());
		} else {
			setPreferenceStore(model.getStore("_MODEL_"));
			setDescription(I18N.SETTINGS_FOR_CEModelProvider_getDefault_getFile_model_getName.value(
					CEModelProvider.getDefault().getFile(model).getName()));
		}
		return super.getPreferenceStore();
	}

	private CEModel getModel() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			setErrorMessage(I18N.NO_OPEN_SCENE_CHANGES_WILL_HAVE_NO_EFFECT.value());
		}
		return model;
	}

	/**
	 * Applies the stored handle preference to the persistence state of the handle tool.
	 */
	private void flushHandleState() {
		CEModel model = getModel();
		if (model == null) {
			return;
		}

		// This reads the model store directly, not the page's store, so it sees what performOk or
		// performApply has just stored.
		boolean handlesActive = PreferencesUtilities.getBoolean(model.getStore("_MODEL_"),
				"useHandles");

		ToolRegistry.getDefault().getTool("handleTool")
				.setPersistence(handlesActive ? ITool.PersistenceState.PERSISTENT : ITool.PersistenceState.NOT_PERSISTENT);
	}
}
