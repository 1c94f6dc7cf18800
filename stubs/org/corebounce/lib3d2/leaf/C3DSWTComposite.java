// Stand-in for the host renderer's SWT-in-3D node, written from the plug-in's calls: SWT controls laid out on an
// off-screen composite and shown at a place of the viewport (a head-up panel); mouse positions are taken relative
// to the place set with setMouseOffset.
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class C3DSWTComposite extends C3DLeaf {
	private final Shell shell;
	private final Composite composite;
	private UIVector location = UIVector.ZERO, mouseOffset = UIVector.ZERO;

	public C3DSWTComposite(String name) {
		super(name);
		shell = new Shell(Display.getDefault());
		composite = new Composite(shell, 0);
	}

	public Composite getComposite() {
		return composite;
	}

	/** A new control of the type (constructor (Composite, int)) on parent. */
	public static <T extends Control> T newControl(Class<T> type, Composite parent, int style) {
		try {
			return type.getConstructor(Composite.class, int.class).newInstance(parent, style);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot make a " + type.getName(), e);
		}
	}

	/** Where the panel is shown (viewport pixels, GL orientation). */
	public void setLocation(UIVector location) {
		this.location = location;
	}

	public UIVector getLocation() {
		return location;
	}

	public void setMouseOffset(UIVector offset) {
		mouseOffset = offset;
	}

	public UIVector getMouseOffset() {
		return mouseOffset;
	}

	/** The panel's size in pixels, at its location. */
	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		composite.pack();
		final float x = location.x(), y = location.y();
		return new C3DBoundingBox(x, y, 0, x + composite.getSize().x, y + composite.getSize().y, 0);
	}

	@Override
	public void dispose() {
		super.dispose();
		if (!shell.isDisposed())
			shell.dispose();
	}
}
