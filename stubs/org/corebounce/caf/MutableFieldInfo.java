// Stand-in for the host's adaptable-object framework, written from the plug-in's calls: a field info whose flags
// and adapter are set after it is made.
package org.corebounce.caf;

public class MutableFieldInfo extends FieldInfo {
	public MutableFieldInfo(String field) {
		super(field);
	}
}
