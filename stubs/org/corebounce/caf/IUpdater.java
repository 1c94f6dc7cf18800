// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** Told when the value behind an adapter changed. */
public interface IUpdater {
	void redraw(AbstractAdapter<?> adapter);
}
