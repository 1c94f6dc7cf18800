/*
 * Holds import settings as an ordered string-keyed map that accepts only values of allowed types.
 * It builds a FieldInfo with a typed adapter for each entry of a standard type, and that adapter
 * reads and writes the value back through this map. put checks the value's type and registers the
 * field info. getFieldInfos builds the field infos in insertion order and caches them as an array,
 * which is cleared whenever the set or order of infos changes. Subclasses compute the bounding box
 * and coordinate system, which stays cached until invalidated, and named settings are stored in
 * and loaded from the current model.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.ceui.Activator;
import com.talmetra.coords.CoordSys;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.adapters.DoubleAdapter;
import org.corebounce.adapters.DoubleArrayAdapter;
import org.corebounce.adapters.EnumAdapter;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.adapters.LongAdapter;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.Flags.Flag;
import org.corebounce.caf.Flags.Style;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.collections.Tuple2;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.rcp.Log;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;

public abstract class CEImportParams extends LinkedHashMap<String, Object> implements IStorableAdaptableObject, IImportParams {
	
	enum FinishState {OK, EXCEPTION, NAN_OR_INF, NOTHING_TO_IMPORT};

	private static final long serialVersionUID = 5329519900022393395L;
	private static final Log log = Activator.getDefault().log;
	/**
	 * Only values of these types get a field info and adapter; other accepted types, such as
	 * CEVariant, are stored without one.
	 */
	private static final Class<?>[] STD_TYPES = new Class<?>[] { ClassUtilities.CLS_Boolean,
		ClassUtilities.CLS_Long, ClassUtilities.CLS_Double, ClassUtilities.CLS_String,
		ClassUtilities.CLS_Enum, ClassUtilities.CLS_doubleA };
	
	private Map<String, FieldInfo> fieldinfos = new LinkedHashMap<>();
	/**
	 * The constructor appends the subclass's extra types to these before seeding the "File" entry.
	 */
	private Class<?>[] validTypes = (Class<?>[]) ArrayUtilities.append(STD_TYPES, CEVariant.class);

	private String key;
	private String presetLabel;
	
	/**
	 * Null means not yet computed or invalidated.
	 */
	private Tuple2<C3DBoundingBox, CoordSys> bbcs;
	private Flag pathType;

	@SuppressWarnings("unchecked")
	public CEImportParams(Flag pathType, Class<?>... _validTypes) {
		this.pathType = pathType;
		this.validTypes = (Class<?>[]) ArrayUtilities.cat(this.validTypes, _validTypes);
		// Every instance starts with a String "File" entry, whose field info also receives
		// pathType.
		put("File", "");
	}

	@Override
	public Object put(String key, Object value) {
		
		// Rejecting null means every stored value is an instance of some entry in validTypes.
		if (value == null)
			throw new NullPointerException("value == null");
		
		for (Class<?> c : validTypes) {
			if (c.isInstance(value))
				 {
				Object rv = super.put(key, value);
				// A dot past the first character marks a prefixed key: for "mesh.scale" the prefix
				// is "mesh", so REMOVE_PREFIX is set to 5. The info is null for non-standard
				// values, so they get no flag.
				if (key.indexOf('.') > 0)  {
					String prefix = key.substring(0, key.indexOf('.'));
					FieldInfo pfi = getFieldInfo(key, true);
					if (pfi != null)
						pfi.set(Flag.REMOVE_PREFIX, prefix.length() + 1);
				}
				// getFieldInfo returns an existing info unchanged, so putting a key again keeps
				// its adapter.
				for (Class<?> k : STD_TYPES)
					if (k.isInstance(value)) 
						getFieldInfo(key, true);
				return rv;
			}
		}
		throw new IllegalArgumentException("Invalid type:" + value.getClass().getName() + ", only " + TextUtilities.toString("", ",", "", validTypes) + " values allowed.");
	}

	public String getLabel() {
		return "";
	}
	
	public AbstractAdapter<String> getLabelAdapter() {
		return new StringAdapter() {

			@Override
			protected String getFromModel() {
				return CEImportParams.this.getLabel();
			}
		};
	}
	
	public void updateAll() {
		for (FieldInfo fi : getFieldInfos()) {
			fi.update();
		}
	}
	
	@ScriptMethod(name="load", description="Load the named settings from the current scene file.")
	public CEImportParams load(@ScriptArgument(name = "name", description = "The name of the settings to load.") String name) {
		// With no current model nothing is loaded, and this is still returned so calls can chain.
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null) {
			AdaptableHelper.load(model, CEImportParams.class, name, this);
		}
		return this;
	}

	@ScriptMethod(name="save", description="Save the named settings to the current scene file.")
	public void save(@ScriptArgument(name = "name", description = "The name of the settings to save.") String key) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null) {
			AdaptableHelper.store(model, CEImportParams.class, key, this);
		}
	}

	
	/**
	 * Creates a copy that the caller can edit without changing the original.
	 */
	public CEImportParams copy() {
		// The clone is shallow: it shares values and the field info map with this instance until
		// both are replaced below.
		CEImportParams rv = (CEImportParams) super.clone();
		for (String k : this.keySet()) {
			if (!FieldInfo.containsEquals(getFieldInfos(), k)) {
				// Entries without a field info, such as CEVariant values, are left out of the
				// copy.
				rv.remove(k);
			}
		}
		for (String k : rv.keySet()) {
			if (rv.get(k) instanceof double[]) {
				// Array values are duplicated so that editing a point in the copy leaves the
				// original unchanged.
				rv.put(k, ((double[])rv.get(k)).clone());
			}
		}
		// The adapters read and write the instance that created them, so the copy must build its
		// own adapters instead of reusing this one's.
		rv.fieldinfos = new LinkedHashMap<>();
		rv.fieldinfosa = null;
		return rv;
	}

	public String getKey() {
		return key;
	}
	
	/**
	 * @return the presetLabel if set, the key otherwise
	 */
	public String getPresetLabel() {
		return presetLabel == null ? getKey() : presetLabel;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPresetLabel(String presetLabel) {
		this.presetLabel = presetLabel;
	}
	
	protected FinishState getFinishState() {
		return FinishState.OK;
	}
	
	public FieldInfo getFieldInfo(String field) {
		return getFieldInfo(field, false);
	}

	private FieldInfo[] fieldinfosa;
	/**
	 * If no info is registered and create is false, the method returns a new info that holds only
	 * flags and is not stored, so it never returns null. With create true, it returns null when no
	 * adapter matches the value.
	 */
	public FieldInfo getFieldInfo(final String field, boolean create) {
		// A lookup without create first makes sure the infos for the standard entries are built.
		if (!create && fieldinfosa == null)
			getFieldInfos();
		MutableFieldInfo fi = (MutableFieldInfo) fieldinfos.get(field);
		AbstractAdapter<?> fa = null;
		if (fi == null) {
			fi = new MutableFieldInfo(field);
			Flags flags = new Flags();
			// A dotted key ending in "__@THIS@__" gets the PSHELF group style, whether or not
			// create is set.
			if (field.indexOf('.') > 0 && field.endsWith("__@THIS@__")) {
				flags.set(Flag.GROUP_STYLE, Style.PSHELF);
			}
			fi.setFlags(flags);
			if (create) {
				Object o = get(field);
				if (o instanceof Boolean) {
					fa = new BooleanAdapter() {
						@Override
						protected Boolean getFromModel() {
							return (Boolean) CEImportParams.this.get(field);
						}
						@Override
						protected void setModelTo(Boolean value) {
							CEImportParams.this.put(field, value);
						}
					};
				} else if (o instanceof Long) {
					fa = new LongAdapter() {
						@Override
						protected Long getFromModel() {
							return (Long) CEImportParams.this.get(field);
						}
						@Override
						protected void setModelTo(Long value) {
							CEImportParams.this.put(field, value);
						}
					};
				} else if (o instanceof Double) {
					fa = new DoubleAdapter() {
						@Override
						protected Double getFromModel() {
							return (Double) CEImportParams.this.get(field);
						}
						@Override
						protected void setModelTo(Double value) {
							CEImportParams.this.put(field, value);
						}
					};
				} else if (o instanceof String) {
					fa = new StringAdapter() {
						@Override
						protected String getFromModel() {
							return CEImportParams.this.get(field).toString();
						}
						@Override
						protected void setModelTo(String value) {
							CEImportParams.this.put(field, value);
						}
					};
					if ("File".equals(field)) {
						fi.set(pathType);
						
					}
				} else if (o instanceof Enum) {
					fa = new EnumAdapter(o.getClass()) {
						protected Object getFromModel() {
							return CEImportParams.this.get(field);
						}
						protected void setModelTo(Object value) {
							CEImportParams.this.put(field, value);
						}
					};
					// The enum's string values become the fixed choice list.
					fi.set(Flag.FIXED_LIST, ((EnumAdapter) fa).stringValues());
				} else if (o instanceof double[]) {
					fa = new DoubleArrayAdapter() {
						@Override
						protected double[] getFromModel() {
							return (double[]) CEImportParams.this.get(field);
						}
						@Override
						protected void setModelTo(double[] value) {
							CEImportParams.this.put(field, value);
						}
					};
					// A length of 2 gives POINT2D, and any other length gives POINT3D.
					fi.set(((double[])o).length == 2 ? Flag.POINT2D : Flag.POINT3D);
				} else {
					// This also fires for a missing key: o is then null, so the message names the
					// field.
					log.warning("Could not create adapter for " + (o == null ? field : o.getClass().getName()), new Throwable());
				}
				if (fa != null) {
					fi.setAdapter(fa);
					fieldinfos.put(field, fi);
					// Drops the cached array so the next getFieldInfos includes this info.
					fieldinfosa = null;
				} else 
					fi = null;
			}
		}
		return fi;
	}
	
	/**
	 * Field infos are built once, in map insertion order, when none exist yet. The array is cached
	 * until a field info is added or moveField clears it.
	 */
	public FieldInfo[] getFieldInfos() {
		// The bulk build runs only when no info exists, for example in a fresh copy; otherwise put
		// has already registered each standard entry.
		if (fieldinfos.isEmpty()) {
			for (Map.Entry<String, Object> e : entrySet()) {
				Object value = e.getValue();
				if (value == null) continue;
				for (Class<?> cls : STD_TYPES) {
					if (cls.isInstance(value)) {
						getFieldInfo(e.getKey(), true);
					}
				}
			}
		}
		if (fieldinfosa == null)
			fieldinfosa = fieldinfos.values().toArray(new FieldInfo[fieldinfos.size()]);
		return fieldinfosa;
	}
	
	/**
	 * If the computation throws, the cache stays null and the next call tries again.
	 */
	public final Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() throws Exception {
		if (bbcs != null)
			return bbcs;
		return this.bbcs = compBoundingBoxAndCoordSys();
	}
	
	protected abstract Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() throws Exception;

	public final void invalidateBoundingBoxAndCoordSys() {
		bbcs = null;
	}
	
	@SuppressWarnings("unused")
	public void initForLoad(String filePath) {
	}
	
	/**
	 * Rebuilds the info order with the field at index pos among the others: moving C in A,B,C to 0
	 * gives C,A,B, and pos 5 gives A,B,C.
	 */
	protected void moveField(String field, int pos) {
		LinkedHashMap<String, FieldInfo> tmp = new LinkedHashMap<>(fieldinfos);
		FieldInfo fi = tmp.remove(field);
		// Only a field that already has an info can be moved.
		if (fi == null)
			throw new NoSuchElementException();
		fieldinfos.clear();
		int i = 0;
		for (Map.Entry<String, FieldInfo> e : tmp.entrySet()) {
			if (i == pos)
				fieldinfos.put(field, fi);
			fieldinfos.put(e.getKey(), e.getValue());
			i++;
		}
		// a position at or past the end appends the field
		if (pos >= i)
			fieldinfos.put(field, fi);
		fieldinfosa = null;
	}

	public XFile getFile() {
		// With a workspace file or directory flag, the stored path is resolved as a workspace
		// resource; otherwise it is used as a plain path.
		if (getFieldInfo("File").contains(Flag.WS_FILE) || getFieldInfo("File").contains(Flag.WS_DIRECTORY)) {
			return XFile.get(WorkspaceResources.toIResource((String)get("File"), true));
		} else {
			return XFile.get((String)get("File"));
		}
	}
}
