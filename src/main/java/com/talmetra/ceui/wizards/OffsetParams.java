package com.talmetra.ceui.wizards;

import org.corebounce.caf.Flags;

/**
 * Import parameters of data placed in the scene with an offset: the "Offset" field (x, y, z added
 * to the imported coordinates; x and z only when two values are stored), shown at the given field
 * position. Drop import sets it so that the data lands where it is dropped.
 *
 * @param <P> the concrete parameters type
 */
public abstract class OffsetParams<P extends OffsetParams<P>> extends CEImportParams {

	private static final long serialVersionUID = 1L;

	public static final String OFFSET = "Offset";

	public OffsetParams(Flags.Flag pathType, int offsetFieldPosition, Class<?>... validTypes) {
		super(pathType, validTypes);
		put(OFFSET, new double[] { 0, 0, 0 });
		moveField(OFFSET, offsetFieldPosition);
	}
}
