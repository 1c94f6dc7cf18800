// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.caf;

/** An object that can hand on to the derivable source it stands for. */
public interface IPromoteToDerivableSource {
	Object tryPromoteToDerivableSource();
}
