// Stand-in for the host's script function types, written from the plug-in's calls: a predicate of one argument
// that scripts pass to the filter calls.
package org.corebounce.script;

public interface IBooleanFunc1 {
	boolean invoke(Object arg);
}
