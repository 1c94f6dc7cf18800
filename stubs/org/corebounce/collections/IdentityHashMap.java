// Stand-in for the host's collections, written from the plug-in's calls: a map comparing keys by identity.
package org.corebounce.collections;

/** A map whose keys are compared by identity (the JDK's identity map). */
public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
