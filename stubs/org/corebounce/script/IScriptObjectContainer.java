// Stand-in for the host's scripting framework, written from the plug-in's calls.
package org.corebounce.script;

import java.util.Iterator;

/** A part whose objects scripts can reach. */
public interface IScriptObjectContainer<T> {
	Iterator<T> scriptObjectIterator();
}
