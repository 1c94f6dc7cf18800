/*
 * Adjusts tab folder rendering for part stacks. It adds a show-in-navigator entry to the tab menu
 * of compatibility editors and vertically centers the folder's top-right controls against the tab
 * height. It defaults the style to a flat border, and after tabs are created or updated it strips
 * the dirty star from navigator tabs and fills in missing part icons from view declarations. The
 * base class's private findItemForPart is reached by reflection through a handle looked up once in
 * the constructor.
 */
package com.talmetra.ceui.renderer;

import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.ShowInNavigator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.corebounce.util.ClassUtilities;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.renderers.swt.StackRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.e4.compatibility.CompatibilityEditor;

public class CEStackRenderer extends StackRenderer {

	/**
	 * Handle used by findItemForPart below; any failure when invoking it is printed and turned
	 * into null, which makes createTab skip its adjustments.
	 */
	private final Method findItemForPartMethod;

	public CEStackRenderer() {
		findItemForPartMethod = ClassUtilities.getMethod(StackRenderer.class, "findItemForPart", MUIElement.class, MElementContainer.class);
	}

	@Override
	protected void populateTabMenu(final Menu parent, final MPart part) {
		super.populateTabMenu(parent, part);
		// Only editors wrapped for compatibility get the extra entry; other parts keep the
		// inherited menu.
		if (!(part.getObject() instanceof org.eclipse.ui.internal.e4.compatibility.CompatibilityEditor)) {
			return;
		}
		final CompatibilityEditor cEditor = (org.eclipse.ui.internal.e4.compatibility.CompatibilityEditor) part.getObject();
		final IEditorPart editor = cEditor.getEditor();
		if (editor == null) {
			return;
		}
		final IEditorInput iei = editor.getEditorInput();
		if (iei == null) {
			return;
		}
		// The separator is added only after every early return, so a menu without a usable editor
		// input gets no stray separator.
		new MenuItem(parent, SWT.SEPARATOR);
		final MenuItem mi = new MenuItem(parent, SWT.NONE);
		mi.setText(I18N.SHOW_IN_NAVIGATOR.value());
		mi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The page is looked up from the editor's site when clicked, while the input is
				// the one captured when the menu was populated.
				final IWorkbenchPage activePage = editor.getSite().getPage();
				ShowInNavigator.show(activePage, iei);
			}
		});
	}

	/**
	 * Re-centers the controls on the top right of the tab folder vertically relative to the tab height.
	 */
	@Override
	public void adjustTopRight(final CTabFolder cf) {
		cf.getItem(new Point(0, 0));
		super.adjustTopRight(cf);
		if (cf.isDisposed()) return; // the platform calls this asynchronously, possibly after the folder is gone

		final Composite topRight = (Composite) cf.getTopRight();
		// Height of the tallest visible control; hidden controls do not count.
		int tallestChild = 0;
		for (final Control ctrl : topRight.getChildren()) {
			if (!ctrl.isVisible()) {
				continue;
			}
			tallestChild = Math.max(tallestChild, ctrl.getSize().y);
		}

		// abandon ship if no layout is even done properly
		if (tallestChild == 0) {
			return;
		}

		// Half the spare tab height, clamped at zero: tab height 27 and tallest child 20 give (27
		// - 20) / 2 = 3, while tab height 18 and tallest child 22 give 0.
		final int offset = Math.max(0, (cf.getTabHeight() - tallestChild) / 2);
		// Requires the top-right composite to use a RowLayout; any other layout fails this cast.
		final RowLayout layout = (RowLayout) topRight.getLayout();

		// Packing only when the margin actually changes avoids a relayout on every call.
		if (layout.marginHeight != offset) {
			layout.marginHeight = offset;
			layout.center = true;

			topRight.pack();
			cf.getItem(new Point(0, 0));
		}
	}

	@Override
	public int getStyleOverride(final MUIElement element) {
		final int styleOverride = super.getStyleOverride(element);
		// -1 from the base class means no style was set for this element, so the flat border style
		// becomes the default.
		if (styleOverride == -1) {
			return SWT.BORDER | SWT.FLAT;
		}
		return styleOverride;
	}

	private CTabItem findItemForPart(final MUIElement element, final MElementContainer<MUIElement> parentElement) {
		try {
			return (CTabItem) findItemForPartMethod.invoke(CEStackRenderer.this, element, parentElement);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void createTab(final MElementContainer<MUIElement> parentElement, final MUIElement element) {
		super.createTab(parentElement, element);

		// reapply the dirty indicator and icon adjustments to the new tab
		MPart element2 = null;
		// A placeholder is resolved to its referenced element, which must be an MPart for this
		// cast to succeed.
		if (element instanceof MPart) {
			element2 = (MPart) element;
		}
		else if (element instanceof MPlaceholder) {
			element2 = (MPart) ((MPlaceholder) element).getRef();
		}
		if (element2 == null) {
			return;
		}
		// The tab is looked up with the original element, a placeholder when there is one, not the
		// resolved part.
		final CTabItem item = findItemForPart(element, parentElement);
		if (item == null) {
			return;
		}
		removeDirtyIndicator(element2, item);
		resetMissingPartIcon(element2);
	}

	@Override
	protected void updateTab(final CTabItem cti, final MPart part, final String attName, final Object newValue) {
		super.updateTab(cti, part, attName, newValue);
		// Runs after the inherited update for dirty and label changes, so a star placed on a
		// navigator tab is stripped again.
		switch (attName) {
		case "dirty":
		case "label":
		case "localizedLabel":
			removeDirtyIndicator(part, cti);
			break;
		}
	}

	private void removeDirtyIndicator(final MPart element2, final CTabItem item) {
		// The compatibility reference is stored in transient data under the interface's class
		// name; parts without it are left untouched.
		final IWorkbenchPartReference ref = (IWorkbenchPartReference) element2.getTransientData().get(IWorkbenchPartReference.class.getName());
		if (ref == null) {
			return;
		}
		if (!"com.talmetra.ceui.navigator".equals(ref.getId())) {
			return;
		}
		final String text = item.getText();
		// Removes one leading star only, for example "*Navigator" becomes "Navigator".
		if (text != null && text.startsWith("*")) {
			item.setText(text.substring(1));
		}
	}

	private void resetMissingPartIcon(final MPart element2) {
		// take the icon from the view's extension declaration if the part has none
		if (element2.getIconURI() == null) {
			final IWorkbenchPartReference ref = (IWorkbenchPartReference) element2.getTransientData().get(IWorkbenchPartReference.class.getName());
			final IConfigurationElement[] let = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.views");
			// There is no break, so when several view declarations match the id, the last one with
			// an icon wins. For example, contributor "a.b" with icon "icons/v.png" gives
			// "platform:/plugin/a.b/icons/v.png".
			if (let != null && ref != null) {
				for (final IConfigurationElement el : let) {
					if (ref.getId().equals(el.getAttribute("id"))) {
						final String icon = el.getAttribute("icon");
						if (icon != null) {
							element2.setIconURI("platform:/plugin/" + el.getContributor().getName() + "/" + icon);
						}
					}
				}
			}
		}
	}

}
