// Stand-in for the host's RCP helpers, written from the plug-in's calls.
package org.corebounce.rcp;

/** Something that holds resources until disposed. */
public interface IDisposable {
	void dispose();

	boolean isDisposed();
}
