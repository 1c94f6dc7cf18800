/*
 * A test helper that returns a shape's first derivable, read through getDerivables(false).
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;

final class CGA {
	private CGA() {}

	static IDerivable derivable(Object shape) {
		return ((IDerivableSource) shape).getDerivables(false)[0];
	}
}
