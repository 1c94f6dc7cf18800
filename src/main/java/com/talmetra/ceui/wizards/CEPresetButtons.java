/*
 * Keeps a list of named presets, each a stored object with an optional user-data map and a
 * removable flag, and shows them in a combo with apply, save and delete buttons. Applying copies
 * field values and known user-data keys from the selected preset into the current attributes.
 * Saving copies the current attributes under the name typed in the combo and writes them to the
 * store when one is set; deleting removes the selected preset from the list and the store.
 * Instances linked by the copy constructor share the list, attributes, defaults, store and
 * instance list, so each change is mirrored in every instance's combo. The code relies on item i
 * of each combo matching preset i of the list.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.ceexport.IPresetButtons;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IAdaptableObjectStore;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.caf.FieldInfo;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.Version;
import org.corebounce.util.Version.OS;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class CEPresetButtons<P extends IStorableAdaptableObject> implements IPresetButtons
{
	/**
	 * Currently assigned presets
	 */
	protected List<Attributes> presets = new LinkedList<Attributes>();
	
	/**
	 * Widgets belong to a single instance and are set in createControl, while the data fields are
	 * shared between linked instances.
	 */
	protected final Managed<Combo> presetsUI		= new Managed<Combo>();
	protected final Managed<Button> removePresetUI	= new Managed<Button>();
	protected final Managed<Button> addPresetUI		= new Managed<Button>();
	protected final Managed<Button> applyPresetUI	= new Managed<Button>();

	/**
	 * The current attributes from which preset information is gathered when storing, and which are
	 * set when a preset is applied.
	 */
	protected Attributes attributes = new Attributes((IStorableAdaptableObject)null, true);
	
	/**
	 * The default attributes
	 */
	protected Attributes defaults = new Attributes((IStorableAdaptableObject)null, true);
	
	/**
	 * A store that can be used to store the presets in
	 */
	protected IAdaptableObjectStore store;
	
	/**
	 * All instances sharing the same presets
	 */
	protected List<CEPresetButtons<P>> instances;
	
	public CEPresetButtons(IAdaptableObjectStore store, P object, P sao)
	{
		this(store, object, null, sao, null);
	}
	
	/**
	 * Sets the current object and its user data and records the defaults. It starts a new instance
	 * list holding only this instance.
	 */
	public CEPresetButtons(IAdaptableObjectStore store, P object, Map<String, Object> map, P sao, Map<String, Object> userData)
	{
		setCurrentAttributes(object, map);
		defaults.sao = sao;
		defaults.userData = userData;
		this.store = store;
		
		instances = new ArrayList<CEPresetButtons<P>>();
		instances.add(this);
	}
	
	/**
	 * The same list, attribute and store objects are shared, not copied. Adding this instance to
	 * the shared list makes later store and remove calls update its combo too.
	 */
	public CEPresetButtons(CEPresetButtons<P> buttons)
	{
		this.presets = buttons.presets;
		this.attributes = buttons.attributes;
		this.defaults = buttons.defaults;
		this.store = buttons.store;
		this.instances = buttons.instances;
		this.instances.add(this);
	}
	
	@Override
	public void add(IStorableAdaptableObject object, boolean removable)
	{
		add(object, null, removable);
	}

	@Override
	public void add(IStorableAdaptableObject object, Map<String, Object> map, boolean removable)
	{
		// Appends only to the data list. The combo is filled from this list in createControl, so
		// presets added afterwards do not appear in a combo built earlier.
		presets.add(new Attributes(object, map, removable));
	}

	@Override
	public void setCurrentAttributes(IStorableAdaptableObject object)
	{
		setCurrentAttributes(object, null);
	}

	@Override
	public void setCurrentAttributes(IStorableAdaptableObject object, Map<String, Object> map)
	{
		attributes.sao = object;
		attributes.userData = map;
	}

	@Override
	public void applyPreset()
	{
		// The combo index is used directly as the preset list index. A value of -1 means no item
		// is selected, for example after a name has been typed.
		int idx = presetsUI.get().getSelectionIndex();
		
		if (idx < 0) 
			return;
		
		// collect preset attributes
		Attributes attrs = presets.get(idx);

		// apply the preset's values to the current attributes
		for (FieldInfo fi : attrs.sao.getFieldInfos())
		{
			String field = fi.getField();
			
			// Fields are matched by name, and fields the current object lacks are skipped.
			if (attributes.sao.getFieldInfo(field) != null)
				attributes.sao.getFieldInfo(field).trySet(attrs.sao.getFieldInfo(field).get());
		}
		
		if (attrs.userData != null)
			applyUserDataPreset(attrs.userData);
	}
	
	/**
	 * Does nothing when the current attributes have no user-data map.
	 */
	protected void applyUserDataPreset(Map<String, Object> userData)
	{
		if (attributes.userData != null)
		{
			for (Entry<String, Object> e : userData.entrySet())
			{
				// can only set pre-existing keys, new values are not allowed 
				if (attributes.userData.containsKey(e.getKey()))
					attributes.userData.put(e.getKey(), e.getValue());
			}
		}
	}
	
	protected void storePreset()
	{
		// The combo is editable, so its text is either the selected preset name or a name typed by
		// the user.
		String name = presetsUI.get().getText();
		storeNamedPreset(name);
	}

	private static boolean checkName(String name)
	{
		// check if name valid
		if (name == null || name.trim().isEmpty())
			return false;
		
		return true;
	}
	
	/**
	 * Saves the current attributes as a preset called name and replaces an existing removable
	 * preset of that name. Example with items [Default, A, B] and name "A": index 1 is dropped
	 * from the list and from every combo, then "A" is appended, giving [Default, B, A]. The copy
	 * is added as the last preset, so list and combos stay aligned. A name that matches the first
	 * item or a non-removable preset returns without saving.
	 */
	public void storeNamedPreset(String name)
	{
		if (checkName(name) == false)
		{
			MessageDialog.openError(null, I18N.INVALID_PRESET_NAME.value(), I18N.PRESET_NAME_CANNOT_BE_EMPTY_OR_WHITESPACES_ONLY.value());
			return;
		}
		
		// lookup the preset by name
		for (int idx = presetsUI.get().getItemCount(); --idx>=0;)
		{
			// The search runs from the last item down, and only the first match found is handled
			// before the loop ends.
			if (presetsUI.get().getItem(idx).equals(name))
			{
				// never overwrite the first presets if a set of defaults are set
				if((idx == 0 && defaults != null) || presets.get(idx).removable == false)
					return;
				
				// remove it from ALL preset / combo boxes
				presets.remove(idx);
				for (CEPresetButtons<?> instance : instances)
					if (instance.presetsUI.get() != null)
						instance.presetsUI.get().remove(idx);
				
				break;
			}
		}
		
		// add a new one to the list
        for (CEPresetButtons<?> instance : instances)
        	if (instance.presetsUI.get() != null)
        		instance.presetsUI.get().add(name);
        
		// always store a copy of the current attributes
		IStorableAdaptableObject copy	= attributes.sao.copy();
		// Values are copied through cloneValue so that, where the copy succeeds, later edits to
		// the current map, or to arrays, lists and maps in it, do not change the saved preset.
		Map<String, Object> userData	= null;

		if (attributes.userData != null)
		{
			userData = new LinkedHashMap<String, Object>();
			for (Entry<String, Object> e : attributes.userData.entrySet())
				userData.put(e.getKey(), cloneValue(e.getValue()));
		}

		// set the name
		copy.setKey(name);

		// and add this as a preset
        add(copy, userData, true);
        
		// store it if possible
		if (store != null)				
			AdaptableHelper.store(
					store,
					copy.getKey(), 
					copy,
					userData);
	}
	
	/**
	 * Copies arrays, maps and lists recursively and returns any other value itself. Arrays of
	 * primitives or String get a flat copy, so int[]{1, 2} becomes a new int[]{1, 2}, and other
	 * arrays have each element cloned. Maps and lists are rebuilt with the no-argument constructor
	 * of their own class. If that constructor fails, the original is returned and stays shared.
	 */
	@SuppressWarnings("unchecked")
	private Object cloneValue(Object value) 
	{
		if (value == null)
			return null;
		
		Class<?> c = value.getClass();
		
		if (c.isArray())
		{
			int length = Array.getLength(value);
			Object copy = Array.newInstance(c.getComponentType(), length);
			
			// Strings are immutable, so copying their references is enough.
			if (c.getComponentType().isPrimitive() || c.getComponentType() == String.class)
			{
				// simple cloning
				System.arraycopy(value, 0, copy, 0, length);
			}
			else 
			{
				// much more expensive cloning
				for (int idx=0;idx<length;idx++)
					ArrayUtilities.set(copy, idx, cloneValue(ArrayUtilities.get(value, idx)));
			}

			return copy;
		}
		
		if (value instanceof Map)
		{
			Map<Object, Object> copy;
			try
			{
				copy = (Map<Object, Object>)c.newInstance();
			} 
			catch(Exception e)
			{
				return value;
			}
			
			Map<Object, Object> map = (Map<Object, Object>)value;
			
			for (Entry<Object, Object> p : map.entrySet())
				copy.put(p.getKey(), cloneValue(p.getValue()));
			
			return copy;
		}
		
		if (value instanceof List)
		{
			List<Object> copy;
			try
			{
				copy = (List<Object>)c.newInstance();
			} 
			catch(Exception e)
			{
				return value;
			}
			
			List<Object> list = (List<Object>)value;
			
			for (Object o : list)
				copy.add(cloneValue(o));
			
			return copy;
		}
		
		return value;
	}
	
	/**
	 * Shows an error and changes nothing when no item is selected or the preset is not removable.
	 * Otherwise it removes the preset by index from the shared list and from each instance's
	 * combo. If a store is set, the preset is also removed there under its object's class and key.
	 */
	protected void removePreset()
	{
		int idx = presetsUI.get().getSelectionIndex();
		
		if (idx < 0 || presets.get(idx).removable == false)
		{
			MessageDialog.openError(null, I18N.CANNOT_DELETE.value(), I18N.SELECTED_PRESET_CANNOT_BE_DELETED_OR_HAS_ALREADY_BEEN_DELETED.value());
			return;	
		}
		
        // The preset is removed from the shared data list once, and each combo then drops the same
        // index.
        Attributes toRemove = presets.remove(idx);
        
        // remove it from ALL preset combo boxes
        for (CEPresetButtons<?> instance : instances)
        {
	        instance.presetsUI.get().remove(idx);
	        // Keeps a selection near the deleted item, at most the new last index. Each combo's
	        // own count is used, as the combos are reduced one after another.
	        instance.presetsUI.get().select(Math.min(idx, instance.presetsUI.get().getItemCount() - 1));
        }

		// remove it from the store
		if (store != null)				
			AdaptableHelper.remove(store, toRemove.sao.getClass(), toRemove.sao.getKey());
	}

	
	/**
	 * Builds a group spanning three parent columns, with nine columns inside: six for the combo
	 * and one each for the apply, save and delete buttons. This must run before applyPreset,
	 * storePreset, removePreset and the selection methods, because they read the combo. Choosing a
	 * combo item applies it at once.
	 */
	public void createControl(Composite parent)
	{
		Group grp = new Group(parent, SWT.NONE);
		grp.setText(I18N.PRESET.value());
		grp.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		GridLayout grpndLayout = new GridLayout();
		grpndLayout.numColumns = 9;
		grpndLayout.makeColumnsEqualWidth = false;
		grp.setLayout(grpndLayout);
		
		presetsUI.set(new Combo(grp, SWT.NONE));
		GridData textLd = new GridData();
		textLd.horizontalAlignment = GridData.FILL;
		textLd.horizontalSpan = 6;
		textLd.grabExcessHorizontalSpace = true;
		presetsUI.get().setLayoutData(textLd);

		applyPresetUI.set(new Button(grp, SWT.NONE));
		applyPresetUI.get().setToolTipText(I18N.APPLY_PRESET.value());
		GridData applyLd = new GridData();
		applyLd.horizontalAlignment = GridData.FILL;
		applyLd.horizontalSpan = 1;
		applyLd.grabExcessHorizontalSpace = false;
		// On macOS each button gets a fixed width of 2.5 times the combo's height, and its icon is
		// drawn by a paint listener instead of setImage.
		if (Version.getOS().equals(OS.MACOSX))
			applyLd.widthHint = (int) (2.5 * presetsUI.get().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);				
		applyPresetUI.get().setLayoutData(applyLd);
		if (Version.getOS().equals(OS.MACOSX))
	    	SWTUtilities.addButtonPaintListener(
	    			applyPresetUI.get(), 
	    			ImageRegistry.getPluginImage(Activator.ID, "/icons/apply.png"),
	    			null,
	    			null);
		else
		    applyPresetUI.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/apply.png"));

		addPresetUI.set(new Button(grp, SWT.NONE));
		addPresetUI.get().setToolTipText(I18N.SAVE_PRESET.value());
		// SWT layout data must not be shared between controls, so each button gets its own copy of
		// the apply button's GridData.
		addPresetUI.get().setLayoutData(copyLayoutData(applyLd));
		if (Version.getOS().equals(OS.MACOSX))
	    {
			SWTUtilities.addButtonPaintListener(
				addPresetUI.get(), 
				ImageRegistry.getPluginImage(Activator.ID, "/icons/save.png"),
				null,
				null);
	    }
	    else
	    	addPresetUI.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/save.png"));

		removePresetUI.set(new Button(grp, SWT.NONE));
		removePresetUI.get().setToolTipText(I18N.DELETE_PRESET.value());
		removePresetUI.get().setLayoutData(copyLayoutData(applyLd));
		if (Version.getOS().equals(OS.MACOSX))
	    {
	    	SWTUtilities.addButtonPaintListener(
				removePresetUI.get(), 
				ImageRegistry.getPluginImage(Activator.ID, "/icons/delete.gif"),
				null,
				null);
	    }
	    else
	    	removePresetUI.get().setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/delete.gif"));

		// fill the presets (names)		
        for (Attributes preset : presets)
			presetsUI.get().add(preset.sao.getPresetLabel());

		// Both combo selection and the apply button call applyPreset.
		presetsUI.addSelectionListener(new DefaultSelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				applyPreset();
			}});
		addPresetUI.addSelectionListener(new DefaultSelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				storePreset();
			}});
		removePresetUI.addSelectionListener(new DefaultSelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				removePreset();
			}});
		applyPresetUI.addSelectionListener(new DefaultSelectionListener(){				
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				applyPreset();
			}});
	}

	private static GridData copyLayoutData(GridData ld)
	{
		// Copies the alignment, grab, span and size-hint settings, and other GridData fields keep
		// their defaults.
		GridData copy = new GridData(ld.horizontalAlignment, ld.verticalAlignment,
				ld.grabExcessHorizontalSpace, ld.grabExcessVerticalSpace, ld.horizontalSpan, ld.verticalSpan);
		copy.widthHint = ld.widthHint;
		copy.heightHint = ld.heightHint;
		return copy;
	}

	@Override
	public void setSelection(int idx)
	{
		// SWT's Combo.select ignores indices that are out of range.
		presetsUI.get().select(idx);
	}
	
	@Override
	public int getSelection()
	{
		return presetsUI.get().getSelectionIndex();		
	}

	// preset attributes
	protected static class Attributes
	{
		/**
		 * When saved through storeNamedPreset, this object's key is the preset name.
		 */
		public IStorableAdaptableObject sao;
		/**
		 * Extra values kept with the object. When it is null, no user data is applied.
		 */
		public Map<String, Object> userData;
		/**
		 * False marks presets that storeNamedPreset may not replace and removePreset may not
		 * delete.
		 */
		public boolean removable;
		
		public Attributes(IStorableAdaptableObject sao, boolean removable)
		{
			this(sao, null, removable);
		}
		
		public Attributes(IStorableAdaptableObject sao, Map<String, Object> userData, boolean removable)
		{
			this.sao = sao;
			this.userData = userData;
			this.removable = removable;
		}
	}
}
