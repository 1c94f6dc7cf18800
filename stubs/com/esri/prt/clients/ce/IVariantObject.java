// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

/** An object that takes part in variants (scenarios): one bit per variant in its variant value. */
public interface IVariantObject {
	long getVariant();
}
