// Stand-in for the host's preview loader, written from the plug-in's calls.
package org.corebounce.preview;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Label;

/** Loads an image file off the display thread and shows it, scaled to the label's size hint, in the label. */
public final class DeferredLoader {
	private final Label label;
	private final Runnable onLoaded;
	private Image image;

	public DeferredLoader(Label label, Runnable onLoaded) {
		this.label = label;
		this.onLoaded = onLoaded;
		label.addListener(org.eclipse.swt.SWT.Dispose, e -> show(null));
	}

	/** Starts loading the file (null or a missing file clears the label). */
	public void setResource(final IFile file) {
		if (file == null || file.getLocation() == null || !file.getLocation().toFile().isFile()) {
			show(null);
			return;
		}
		final org.eclipse.swt.graphics.Point size = label.computeSize(org.eclipse.swt.SWT.DEFAULT, org.eclipse.swt.SWT.DEFAULT);
		if (label.getLayoutData() instanceof org.eclipse.swt.layout.GridData) {
			org.eclipse.swt.layout.GridData gd = (org.eclipse.swt.layout.GridData) label.getLayoutData();
			size.x = gd.widthHint > 0 ? gd.widthHint : size.x;
			size.y = gd.heightHint > 0 ? gd.heightHint : size.y;
		}
		new Thread(() -> {
			ImageData data;
			try {
				data = new ImageData(file.getLocation().toOSString());
			} catch (RuntimeException e) {
				data = null;
			}
			final ImageData scaled = data == null ? null : data.scaledTo(Math.max(1, size.x), Math.max(1, size.y));
			if (!label.isDisposed())
				label.getDisplay().asyncExec(() -> {
					if (!label.isDisposed()) {
						show(scaled == null ? null : new Image(label.getDisplay(), scaled));
						if (onLoaded != null)
							onLoaded.run();
					}
				});
		}, "DeferredLoader").start();
	}

	private void show(Image img) {
		if (!label.isDisposed())
			label.setImage(img);
		if (image != null)
			image.dispose();
		image = img;
	}
}
