// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** Told of every value set through an adapter: its source (the text field it was typed in, null when set by a program). */
public interface ISetCallback {
	void set(AbstractAdapter<?> adapter, Object source, Object newValue);
}
