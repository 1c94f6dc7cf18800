// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** One field of an adaptable object: its name, flags and the adapter holding its value. */
public class FieldInfo {
	private final String field;
	private Flags flags;
	private AbstractAdapter<?> adapter;
	private String sortKey;
	private String tooltip;

	public FieldInfo(String field) {
		this(field, null, new Flags());
	}

	public FieldInfo(String field, AbstractAdapter<?> adapter, Flags flags) {
		this.field = field;
		this.adapter = adapter;
		this.flags = flags == null ? new Flags() : flags;
		this.sortKey = field;
	}

	public String getField() {
		return field;
	}

	public Flags getFlags() {
		return flags;
	}

	public void setFlags(Flags flags) {
		this.flags = flags;
	}

	public boolean contains(Flags.Flag flag) {
		return flags != null && flags.contains(flag);
	}

	public FieldInfo set(Flags.Flag flag) {
		flags.set(flag);
		return this;
	}

	public FieldInfo set(Flags.Flag flag, Object value) {
		flags.set(flag, value);
		return this;
	}

	public AbstractAdapter<?> getAdapter() {
		return adapter;
	}

	public void setAdapter(AbstractAdapter<?> adapter) {
		this.adapter = adapter;
	}

	public Object get() {
		return adapter == null ? null : adapter.get();
	}

	/** Sets the field from a value or user text; false when the value is rejected. */
	public boolean trySet(Object value) {
		return adapter != null && adapter.trySet(value);
	}

	public void update() {
		if (adapter != null)
			adapter.update();
	}

	public String getSortKey() {
		return sortKey;
	}

	public FieldInfo setSortKey(String sortKey) {
		this.sortKey = sortKey;
		return this;
	}

	public String getTooltip() {
		return tooltip;
	}

	public FieldInfo setTooltip(String tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	@Override
	public String toString() {
		return field + "=" + get();
	}

	/** Whether one of the infos is of the named field. */
	public static boolean containsEquals(FieldInfo[] infos, String field) {
		for (FieldInfo info : infos)
			if (info.getField().equals(field)) return true;
		return false;
	}
}
