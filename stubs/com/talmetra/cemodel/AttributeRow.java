// Stand-in for the host's scene model, written from the plug-in's calls: an object attribute shown as a row.
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.cemodel.attributes.Array2D;

import java.util.Arrays;
import java.util.Objects;

/**
 * One named object attribute, read from and written to an attribute map for each object. Rows are equal when
 * name and type are.
 */
public abstract class AttributeRow implements IAttributesRow<IAttributeObject> {
	protected final CEObjectAttributeMap map;
	private final String name;
	private final CGABackendInfo.Type type;
	private boolean mutable = true;
	private LayerSyncData.Field field;

	protected AttributeRow(CEObjectAttributeMap map, String name, CGABackendInfo.Type type) {
		this.map = map;
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CGABackendInfo.Type getType() {
		return type;
	}

	@Override
	public boolean isMutable() {
		return mutable;
	}

	public void setMutable(boolean mutable) {
		this.mutable = mutable;
	}

	/** Ties the row to a field of a synchronized feature layer: a field that cannot be edited makes the row read-only. */
	public void setFieldInfo(LayerSyncData.Field field) {
		this.field = field;
		if (field != null && !field.isEditable())
			mutable = false;
	}

	public LayerSyncData.Field getFieldInfo() {
		return field;
	}

	@Override
	public Object getValue(IAttributeObject object) {
		if (object == null)
			return null;
		// a sub-object (a shape's derivable) without a value of its own has the value of the object it belongs to
		Object value = map.get(object, name);
		return value == null && object.getSubObjId() != -1 ? map.get(object.getUUID(), -1, name) : value;
	}

	/** Stores the value (converted to the row's type) for the object. */
	public void setValue(IAttributeObject object, Object value) {
		map.put(object, name, toStored(value));
	}

	public void addAttribute(IAttributeObject object, Object value) {
		setValue(object, value);
	}

	public void removeValue(IAttributeObject object) {
		map.remove(object, name);
	}

	protected Object toStored(Object value) {
		return value;
	}

	/** The text a dialog shows for a value. */
	public static String value2string(Object value) {
		if (value == null)
			return "";
		if (value instanceof Object[])
			return Arrays.toString((Object[]) value);
		return value.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((AttributeRow) o).name.equals(name) && ((AttributeRow) o).type == type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}

	@Override
	public String toString() {
		return name;
	}

	public static class BoolRow extends AttributeRow {
		public BoolRow(CEObjectAttributeMap map, String name) {
			super(map, name, CGABackendInfo.Type.BOOL);
		}

		@Override
		protected Object toStored(Object value) {
			if (!(value instanceof Boolean) && parse(String.valueOf(value)) == null)
				throw new IllegalArgumentException("not a boolean: " + value);
			return value instanceof Boolean ? value : parse(String.valueOf(value));
		}
	}

	public static class FloatRow extends AttributeRow {
		public FloatRow(CEObjectAttributeMap map, String name) {
			super(map, name, CGABackendInfo.Type.FLOAT);
		}

		@Override
		public Object getValue(IAttributeObject object) {
			Object v = super.getValue(object);
			return v instanceof Number ? ((Number) v).doubleValue() : v;
		}

		@Override
		protected Object toStored(Object value) {
			if (!(value instanceof Number) && parse(String.valueOf(value)) == null)
				throw new IllegalArgumentException("not a number: " + value);
			return value instanceof Number ? ((Number) value).doubleValue() : parse(String.valueOf(value));
		}
	}

	public static class StringRow extends AttributeRow {
		private final Annotation.EnumRange range;
		private final String[] stringAnnotation;

		public StringRow(CEObjectAttributeMap map, String name) {
			this(map, name, null, null);
		}

		/** values: the only values the attribute may take (or null); annotation: its string annotation (or null). */
		public StringRow(CEObjectAttributeMap map, String name, String[] values, String[] annotation) {
			super(map, name, CGABackendInfo.Type.STR);
			this.range = values == null ? null : new Annotation.EnumRange(values, Annotation.EnumRange.Restricted.YES, null);
			this.stringAnnotation = annotation;
		}

		@Override
		public Annotation.EnumRange getEnumRange() {
			return range;
		}

		@Override
		public String[] getTypeOfStringAnnotation() {
			return stringAnnotation;
		}

		@Override
		protected Object toStored(Object value) {
			return value == null ? null : value.toString();
		}
	}

	/**
	 * An array attribute, shown as an {@link Array2D}: stored as its values row by row, with the number of rows
	 * (when more than one) under "/arrayDimRows/" + name.
	 */
	public static class ArrayRow extends AttributeRow {
		public static final String DIM_ROWS_PREFIX = "/arrayDimRows/";

		public ArrayRow(CEObjectAttributeMap map, String name, CGABackendInfo.Type type) {
			super(map, name, type);
		}

		private Class<?> elementType() {
			switch (getType().toSimpleType()) {
			case BOOL:
				return Boolean.class;
			case FLOAT:
				return Double.class;
			default:
				return String.class;
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object getValue(IAttributeObject object) {
			Object v = super.getValue(object);
			if (!(v instanceof Object[]))
				return v;
			Object[] values = (Object[]) v;
			Object dim = map.get(object, DIM_ROWS_PREFIX + getName());
			int rows = dim instanceof Number && ((Number) dim).intValue() > 0 ? ((Number) dim).intValue() : 1;
			int cols = values.length / rows;
			Array2D array = new Array2D(elementType(), rows, cols, null);
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < cols; c++)
					array.set(r, c, convert(values[r * cols + c]));
			return array;
		}

		private Object convert(Object value) {
			if (elementType() == Double.class && value instanceof Number)
				return ((Number) value).doubleValue();
			return elementType().isInstance(value) ? value : value == null ? null : parseElement(value.toString());
		}

		private Object parseElement(String text) {
			if (elementType() == Double.class)
				return Double.valueOf(text.trim()); // NumberFormatException: not a number
			if (elementType() == Boolean.class)
				return Boolean.valueOf(text.trim());
			return text;
		}

		@Override
		public void setValue(IAttributeObject object, Object value) {
			if (value instanceof Array2D) {
				Array2D<?> array = (Array2D<?>) value;
				if (array.getNumRows() > 1)
					map.put(object, DIM_ROWS_PREFIX + getName(), (double) array.getNumRows());
				else
					map.remove(object, DIM_ROWS_PREFIX + getName());
				Object values = array.getValues();
				Object[] stored = new Object[java.lang.reflect.Array.getLength(values)];
				for (int i = 0; i < stored.length; i++)
					stored[i] = java.lang.reflect.Array.get(values, i);
				map.put(object, getName(), stored);
			} else if (value instanceof Object[]) {
				Object[] values = (Object[]) value;
				Object[] stored = new Object[values.length];
				for (int i = 0; i < values.length; i++)
					stored[i] = convert(values[i]);
				map.remove(object, DIM_ROWS_PREFIX + getName());
				map.put(object, getName(), stored);
			} else {
				throw new IllegalArgumentException("not an array: " + value);
			}
		}

		@Override
		public void removeValue(IAttributeObject object) {
			super.removeValue(object);
			map.remove(object, DIM_ROWS_PREFIX + getName());
		}

		/** "[1, 2, 3]" (or "1, 2, 3") as a one-row array of the element type; null when an element is invalid. */
		@Override
		public Object parse(String text) {
			try {
				return parseArray(text);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private Object[] parseArray(String text) {
			String t = text.trim();
			if (t.startsWith("[") && t.endsWith("]"))
				t = t.substring(1, t.length() - 1);
			if (t.trim().isEmpty())
				return new Object[0];
			String[] parts = t.split(",");
			Object[] values = new Object[parts.length];
			for (int i = 0; i < parts.length; i++)
				values[i] = parseElement(parts[i].trim());
			return values;
		}

		@Override
		public String formatValue(Object value) {
			if (value instanceof Array2D) {
				Array2D<?> array = (Array2D<?>) value;
				if (array.getNumRows() > 1)
					return array.getNumRows() + "x" + array.getNumColumns();
				StringBuilder b = new StringBuilder("[");
				for (int c = 0; c < array.getNumColumns(); c++)
					b.append(c > 0 ? ", " : "").append(super.formatValue(array.get(0, c)));
				return b.append(']').toString();
			}
			return value instanceof Object[] ? Arrays.toString((Object[]) value) : super.formatValue(value);
		}
	}
}
