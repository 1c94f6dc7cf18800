// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** Told of every value set through an adapter. */
public interface ISetCallback {
	void set(AbstractAdapter<?> adapter, Object oldValue, Object newValue);
}
