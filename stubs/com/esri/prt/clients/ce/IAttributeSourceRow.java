// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.UUID;

/** An attribute row whose value comes from a source (rule, user, object, shape or layer). */
public interface IAttributeSourceRow extends IAttributesRow<IAttributeSourceProvider> {
	String getNameWithPrefix();

	void setSourceAndValue(IAttributeSourceProvider object, UUID source, Object value);
}
