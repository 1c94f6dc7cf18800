// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEObjectAttributeMap;

public abstract class AbstractAttributeSourceRow {
	/** True when the object's shape (its derivable source) holds an attribute of that name. */
	public static boolean hasShapeKey(CEObjectAttributeMap map, String name, CGABackendInfo.Type type, Object object) {
		Object shape = object instanceof IDerivable ? ((IDerivable) object).getDerivableSource() : object;
		return shape instanceof IAttributeObject && map.get((IAttributeObject) shape, name) != null;
	}
}
