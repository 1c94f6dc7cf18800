// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.IMenuService;

/** Base of inspector sections: holds the input the inspector hands in, and the defaults of a section. */
public abstract class AbstractInspector<T> implements IInspectorAdapter<T> {
	private InspectorInput<T> input;

	/** Set by the inspector before createPartControl, and again when its objects change. */
	public void setInput(InspectorInput<T> input) {
		this.input = input;
		updatedInput();
	}

	public InspectorInput<T> getInput() {
		return input;
	}

	/** The inspector's id: its class's full name. */
	public String getId() {
		return getClass().getName();
	}

	/** Called after the input was set. */
	protected void updatedInput() {
	}

	/** Three columns: a label, its control and the control's button (a control without button spans the last two). */
	public static GridLayout createDefaultLayout() {
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		return layout;
	}

	protected Layout createLayout() {
		return createDefaultLayout();
	}

	/** A composite filling the section's width, with this section's layout. */
	protected Composite createComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(createLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return composite;
	}

	/** A tool bar with the items contributed to the location (e.g. "toolbar:some.id") in plugin.xml. */
	protected ToolBarManager createAddonMenu(Composite parent, String locationURI) {
		ToolBarManager manager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		manager.createControl(parent).setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		if (PlatformUI.isWorkbenchRunning()) {
			IMenuService menus = PlatformUI.getWorkbench().getService(IMenuService.class);
			if (menus != null) {
				menus.populateContributionManager(manager, locationURI);
				manager.update(true);
				manager.getControl().addListener(SWT.Dispose, e -> menus.releaseContributions(manager));
			}
		}
		return manager;
	}

	/**
	 * Mouse wheel over the control scrolls the scrolled composite (if any) instead of the control; the listener
	 * added, for removal.
	 */
	protected static org.eclipse.swt.widgets.Listener propagateScrollEvent(org.eclipse.swt.widgets.Control control,
			final org.eclipse.swt.custom.ScrolledComposite scroll) {
		org.eclipse.swt.widgets.Listener listener = e -> {
			if (scroll != null && !scroll.isDisposed()) {
				e.doit = false;
				org.eclipse.swt.graphics.Point origin = scroll.getOrigin();
				scroll.setOrigin(origin.x, Math.max(0, origin.y - e.count * 10));
			}
		};
		control.addListener(SWT.MouseWheel, listener);
		return listener;
	}

	/** Layout data filling the width and height of one grid column. */
	protected static GridData fillBoth() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	/** Layout data filling the width of one grid column. */
	protected static GridData fillHorizontal() {
		return fillHorizontal(1);
	}

	/** Layout data filling the width of span grid columns. */
	protected static GridData fillHorizontal(int span) {
		return new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
	}

	/**
	 * The title of the section: the inspected type's name in words, an interface's "I" left out (e.g. "Edge" for
	 * Edge, "CE Geometry" for CEGeometry, "Shape Tree Node" for IShapeTreeNode).
	 */
	public String getMultiLabel() {
		String name = input == null ? getClass().getSimpleName() : input.getType().getSimpleName();
		return name.replaceFirst("^I(?=\\p{Upper}\\p{Lower})", "").replaceAll("(?<=\\p{Lower})(?=\\p{Upper})|(?<=\\p{Upper})(?=\\p{Upper}\\p{Lower})", " ");
	}

	@Override
	public boolean isInitiallyCollapsed() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public T loadFrom(File file) throws IOException {
		return null;
	}

	@Override
	public String[] getSupportedContentTypes() {
		return new String[0];
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void addToolbarItems(IToolBarManager toolbar) {
	}

	@Override
	public void removeToolbarItems(IToolBarManager toolbar) {
	}

	@Override
	public Control getDragSource() {
		return null;
	}
}
