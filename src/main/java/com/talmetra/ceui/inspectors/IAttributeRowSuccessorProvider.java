package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceRow;

/**
 * allows to change the inspected row during runtime.
 */
public interface IAttributeRowSuccessorProvider {

	/**
	 * Returns the row the inspector should switch to.
	 */
	IAttributeSourceRow getSuccessor();

}
