// Stand-in for the host framework's workbench helper, written from the plug-in's calls: hands on to the Eclipse workbench.
package org.corebounce.ui;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IServiceLocator;

public final class WorkbenchUtilities {
	private WorkbenchUtilities() {}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		if (!PlatformUI.isWorkbenchRunning()) return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return window;
	}

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	public static IWorkbenchPart getActivePart() {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.getActivePart();
	}

	public static Shell getActiveShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

	/** With nonNull set, falls back to the display's active shell or a new one when no window is open. */
	public static Shell getActiveShell(boolean nonNull) {
		Shell shell = getActiveShell();
		if (shell == null && nonNull) {
			Display display = Display.getDefault();
			shell = display.getActiveShell();
			if (shell == null) shell = new Shell(display);
		}
		return shell;
	}

	/** A service from the given locator, or from the workbench when it is none. */
	public static Object getService(Object locator, Class<?> api) {
		if (locator instanceof IServiceLocator) return ((IServiceLocator) locator).getService(api);
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getService(api) : null;
	}

	public static IOperationHistory getOperationHistory() {
		return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
	}

	/** The references of the views with this id on the active page. */
	public static IViewReference[] getViews(String id) {
		IWorkbenchPage page = getActivePage();
		List<IViewReference> result = new ArrayList<>();
		if (page != null)
			for (IViewReference ref : page.getViewReferences())
				if (ref.getId().equals(id)) result.add(ref);
		return result.toArray(new IViewReference[0]);
	}

	/** The open views of this class on the active page; restore brings back views not yet created. */
	@SuppressWarnings("unchecked")
	public static <T> T[] getViews(Class<T> cls, boolean restore) {
		IWorkbenchPage page = getActivePage();
		List<T> result = new ArrayList<>();
		if (page != null)
			for (IViewReference ref : page.getViewReferences()) {
				IWorkbenchPart part = ref.getPart(restore);
				if (cls.isInstance(part)) result.add((T) part);
			}
		return result.toArray((T[]) Array.newInstance(cls, result.size()));
	}

	/** Takes the icon off a menu item built from the e4 model. */
	public static void removeIcon(org.eclipse.e4.ui.workbench.renderers.swt.AbstractContributionItem item) {
		if (item.getModel() != null && item.getModel().getIconURI() != null) {
			item.getModel().setIconURI(null);
			item.update();
		}
	}

	public static void removeIcon(org.eclipse.jface.action.ActionContributionItem item) {
		if (item.getAction().getImageDescriptor() != null) item.getAction().setImageDescriptor(null);
	}

	/** CommandContributionItem keeps its icons private: they are cleared by reflection. */
	public static void removeIcon(org.eclipse.ui.menus.CommandContributionItem item) {
		try {
			for (String name : new String[] { "icon", "disabledIcon", "hoverIcon" }) {
				java.lang.reflect.Field field = org.eclipse.ui.menus.CommandContributionItem.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(item, null);
			}
			item.update();
		} catch (ReflectiveOperationException | RuntimeException e) {
			// the item keeps its icon
		}
	}

	/** Removes the menu's items whose action is of the given class. */
	public static void removeMenuAction(org.eclipse.jface.action.IMenuManager manager, Class<?> actionClass) {
		for (org.eclipse.jface.action.IContributionItem item : manager.getItems()) {
			org.eclipse.jface.action.IContributionItem inner = item instanceof org.eclipse.jface.action.SubContributionItem
					? ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem() : item;
			if (inner instanceof org.eclipse.jface.action.ActionContributionItem
					&& actionClass.isInstance(((org.eclipse.jface.action.ActionContributionItem) inner).getAction())) {
				manager.remove(item);
			}
		}
	}

	/** Puts the items with these ids, where present, in the given order at the place of the first of them. */
	public static void reorderMenuAction(org.eclipse.jface.action.IMenuManager manager, String... ids) {
		List<org.eclipse.jface.action.IContributionItem> items = new ArrayList<>(java.util.Arrays.asList(manager.getItems()));
		List<org.eclipse.jface.action.IContributionItem> found = new ArrayList<>();
		int first = -1;
		for (String id : ids)
			for (org.eclipse.jface.action.IContributionItem item : items)
				if (id.equals(item.getId())) {
					found.add(item);
					int index = items.indexOf(item);
					first = first < 0 ? index : Math.min(first, index);
				}
		if (found.size() < 2) return;
		items.removeAll(found);
		items.addAll(first, found);
		manager.removeAll();
		for (org.eclipse.jface.action.IContributionItem item : items) manager.add(item);
		manager.update(true);
	}
}
