// Stand-in for the host framework's resource purging hook, written from the plug-in's calls.
package org.corebounce.rcp;

public interface IPurgeHandler {
	void purge();
}
