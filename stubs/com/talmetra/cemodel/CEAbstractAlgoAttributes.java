// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import java.lang.reflect.Field;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Base of algorithm settings: the fields are the {@link AdaptableField} getters and public fields of the subclass, and
 * of the groups it adds; they can be stored as presets under a key.
 */
public abstract class CEAbstractAlgoAttributes extends AdaptableHelper implements ICEAlgoAttributes {
	private String key;
	private WizardDialog wizardDialog;

	protected CEAbstractAlgoAttributes() {
		addFields(this);
	}

	/** Adds a field per annotated public field of the object; a number is kept within its min and max. */
	@SuppressWarnings("serial")
	private void addFields(final Object owner) {
		for (final Field f : owner.getClass().getFields()) {
			final AdaptableField af = f.getAnnotation(AdaptableField.class);
			if (af == null) continue;
			AbstractAdapter<Object> adapter = new AbstractAdapter<Object>() {
				@Override
				protected Object getFromModel() {
					try {
						return f.get(owner);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}

				@Override
				protected void setModelTo(Object value) {
					try {
						f.set(owner, value);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}

				@Override
				protected Object convert(Object value) {
					Class<?> t = f.getType();
					if (t == float.class || t == double.class || t == int.class) {
						double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value).trim());
						if (d < af.min() || d > af.max()) throw new IllegalArgumentException(af.name() + " out of range");
						return t == float.class ? (Object) (float) d : t == int.class ? (Object) (int) d : (Object) d;
					}
					if (t == boolean.class) return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
					if (t.isEnum() && value instanceof String) return Enum.valueOf(t.asSubclass(Enum.class), (String) value);
					return value;
				}
			};
			Flags flags = new Flags((Object) af.flags());
			if (!af.tooltip().isEmpty()) flags.set(Flags.Flag.TOOLTIP, af.tooltip());
			add(af.name(), adapter, flags).setSortKey(af.prefix() + af.name());
		}
	}

	/** Adds a group of fields (the annotated public fields of the group object) shown under the name. */
	@SuppressWarnings("serial")
	protected void add(final Object group, Object owner, String name, Flags.Style style) {
		add(name, new AbstractAdapter<Object>() {
			@Override
			protected Object getFromModel() {
				return group;
			}

			@Override
			protected Object convert(Object value) {
				throw new IllegalArgumentException("read-only group");
			}
		}, new Flags().set(Flags.Flag.GROUP_STYLE, style));
		addFields(group);
	}

	/** A disabled field is shown read-only. */
	public void setEnabled(String field, boolean enabled) {
		FieldInfo info = getFieldInfo(field);
		if (info == null) return;
		if (enabled) info.getFlags().remove(Flags.Flag.GUI_READONLY);
		else info.set(Flags.Flag.GUI_READONLY);
		info.update();
	}

	@Override
	public void setWizardDialog(WizardDialog dialog) {
		wizardDialog = dialog;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	/** The key, "Default" for attributes not stored under one (e.g. an algorithm's default settings). */
	@Override
	public String getPresetLabel() {
		return key != null ? key : "Default";
	}

	/** A new object of this class with the same field values (the key is not copied). */
	@Override
	public IStorableAdaptableObject copy() {
		try {
			CEAbstractAlgoAttributes copy = getClass().getDeclaredConstructor().newInstance();
			for (FieldInfo info : getFieldInfos()) {
				FieldInfo target = copy.getFieldInfo(info.getField());
				if (target != null && !info.contains(Flags.Flag.GROUP_STYLE)) target.trySet(info.get());
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
