// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

/** A row that knows the value its rule gives an object. */
public interface IDefaultValueProvider {
	Object getDefaultValue(IAttributeSourceProvider object);
}
