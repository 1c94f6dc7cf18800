// Stand-in for the host's adapter framework, written from the plug-in's calls: a viewport's display measurement
// (the coordinate system its positions are shown in, and the length units).
package org.corebounce.adapters;

@SuppressWarnings("serial")
public class MeasurementUnitAdapter extends StringAdapter {
	private String value;
	private String units;

	@Override
	protected String getFromModel() {
		return value;
	}

	@Override
	protected void setModelTo(String newValue) {
		value = newValue;
	}

	/** Sets the value on behalf of source (the adapter or widget the change comes from). */
	public void set(String newValue, Object source) {
		set(newValue);
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getUnits() {
		return units;
	}
}
