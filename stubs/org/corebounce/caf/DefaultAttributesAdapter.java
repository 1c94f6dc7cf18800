// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** Attributes of any adaptable object: its label. */
public class DefaultAttributesAdapter extends AttributesAdapter {
	private static final long serialVersionUID = 1L;

	public DefaultAttributesAdapter() {
		super(new IAdaptableObject[0]);
	}
}
