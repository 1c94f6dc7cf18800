/*
 * Abstract base for long/lat import parameters that passes mode and segments unchanged to its
 * parent.
 */
package com.talmetra.ceui.wizards;

import org.corebounce.caf.Flags;

public abstract class LongLatImportParams extends CEImportParams {

	private static final long serialVersionUID = 842274883680453257L;

	public LongLatImportParams(Flags.Flag mode, Class<?>... segments) {
		super(mode, segments);
	}
}
