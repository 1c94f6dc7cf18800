// Stand-in for the host's RCP helpers, written from the plug-in's calls.
package org.corebounce.rcp;

import org.corebounce.caf.ITypeLabelProvider;
import org.eclipse.swt.graphics.Image;

/** A label provider that gives images in several sizes, for the elements it handles. */
public interface IMultiSizeLabelProvider {
	boolean isHandled(Object element);

	String getText(Object element);

	Image getImage(Object element, ITypeLabelProvider.ImageSize imageSize);
}
