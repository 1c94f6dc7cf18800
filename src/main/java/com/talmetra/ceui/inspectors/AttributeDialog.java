/*
 * Dialog that edits a storable attribute object through an Inspector, with preset buttons filled
 * from the current style and from every preset stored for the object's class. The constructor
 * registers a global set callback that stores the object under a key derived from the title on
 * each change to it; close removes it, so every opened dialog must be closed. When a stored preset
 * carries that key, it is selected and applied as the dialog area is built, restoring the
 * last-used settings.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.wizards.CEPresetButtons;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.ISetCallback;
import org.corebounce.inspectors.Inspector;
import org.corebounce.ui.Managed;
import org.corebounce.ui.ResizableTitleAreaDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for modifying an attribute set
 *
 */
public class AttributeDialog extends ResizableTitleAreaDialog {

	protected final Managed<Inspector> inspectorUI = new Managed<Inspector>();
	private CEPresetButtons<IStorableAdaptableObject> presets;
	protected IStorableAdaptableObject attributes;
	protected String title;
	protected String description;
	protected boolean usePresets = true;

	protected int previousSettings = -1;

	private ISetCallback callback;

	public AttributeDialog(Shell shell, CEModel store, final String title,
			String description,
			final IStorableAdaptableObject attributes,
			IStorableAdaptableObject current) {
		super(shell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);

		// The presets use the supplied store, so the stored presets and the remembered settings
		// come from the same place.
		presets = new CEPresetButtons<IStorableAdaptableObject>(store, attributes, current);
		this.attributes = attributes;
		this.title = title;
		this.description = description;
		// add current (possibly just committed) style in position 0
		if (current != null) {
			presets.add(current, false);
		}
		String myKey = getPreviousKey(title); 
		// previousSettings stays -1 unless a loaded preset's key equals myKey. It then holds that
		// preset's index in the preset list, which starts with the current style when there is one.
		int cc = current != null ? 0 : -1;
		// The counter advances only for presets that load. With a current style and keys A and B
		// where B equals myKey, cc goes 0, 1, 2, so previousSettings is 2.
		for (String key : store.getAOSKeys(attributes.getClass())) {
			IStorableAdaptableObject o = AdaptableHelper.load(store,
					attributes.getClass(), key);
			if (o != null) {
				o.setKey(key);
				presets.add(o, true);
				cc++;
				if (key.equals(myKey)) {
					previousSettings = cc;
				}
			}
		}
		// Fires for changes to any adapter, but only changes to this dialog's attributes object
		// are stored, under myKey, for the next dialog with the same title to pick up.
		callback = new ISetCallback() {
			@Override
			public void set(AbstractAdapter<?> adapter, Object oldValue,
					Object newValue) {
				if (adapter.domainObject == attributes) {
					AdaptableHelper.store(store, myKey, attributes);
				}
			}
		};
		AbstractAdapter.addSetCallback(callback, false);
	}


	protected Point getDefaultSize() {
		return new Point(800, 800);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite parentComposite = (Composite) super.createDialogArea(parent);
		getShell().setText(title);
		setTitle(title);
		setMessage(description);
		inspectorUI.set(new Inspector(parentComposite, 0));
		inspectorUI.get().setLayoutData(
				new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
		if (usePresets) {
			presets.createControl(inspectorUI.get());
			// The remembered preset is applied before the inspector receives its input.
			if (previousSettings>=0) {
				presets.setSelection(previousSettings);
				presets.applyPreset();
			}
		}
		inspectorUI.get().setInput(attributes);
		subEdit(attributes);
		return parentComposite;
	}

	private void subEdit(Object o) {
		// Reads each field's current value and writes it back through trySet.
		for (FieldInfo info : ((IStorableAdaptableObject) o).getFieldInfos()) {
			Object value = info.get();
			info.trySet(value);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only one button is created: it has the OK id but shows the Close label.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL,
				true);
	}

	@Override
	public boolean close() {
		assert callback != null;
		// Unregistering here keeps the global callback from storing changes made after the dialog
		// has gone.
		AbstractAdapter.removeSetCallback(callback);
		return super.close();
	}

	public static String getPreviousKey(String title) {
		// The SETTINGS suffix is added only when the title does not already end with it, so a
		// title already ending in the settings word does not get it twice.
		return I18N.PREVIOUS_title_title_endsWith_SETTINGS_SETTINGS.value(title,
				!title.endsWith(I18N.SETTINGS.value()) ? I18N._SETTINGS.value() : "");
	}

}
