// Stand-in for the host framework's workbench helper, written from the plug-in's calls: hands on to the Eclipse workbench.
package org.corebounce.ui;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.e4.ui.workbench.renderers.swt.AbstractContributionItem;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;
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

	/** The views and editors of the active page (none without one). */
	public static org.eclipse.ui.IWorkbenchPartReference[] getAllParts() {
		IWorkbenchPage page = getActivePage();
		if (page == null) return new org.eclipse.ui.IWorkbenchPartReference[0];
		java.util.List<org.eclipse.ui.IWorkbenchPartReference> parts = new java.util.ArrayList<>(java.util.Arrays.asList(page.getViewReferences()));
		parts.addAll(java.util.Arrays.asList(page.getEditorReferences()));
		return parts.toArray(new org.eclipse.ui.IWorkbenchPartReference[0]);
	}

	public static void activate(IWorkbenchPart part) {
		IWorkbenchPage page = getActivePage();
		if (page != null) page.activate(part);
	}

	/** The part that counts as active while no workbench page is open (a part driven outside a workbench, e.g. in a test). */
	private static IWorkbenchPart partOutsideWorkbench;

	public static void setActivePartOutsideWorkbench(IWorkbenchPart part) {
		partOutsideWorkbench = part;
	}

	public static IWorkbenchPart getActivePart() {
		IWorkbenchPage page = getActivePage();
		return page == null ? partOutsideWorkbench : page.getActivePart();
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

	/**
	 * A service from the given locator; when it is none, from the workbench window (the active one, else the first):
	 * its services also answer while a dialog is active (the workbench's own part service needs an active window).
	 */
	public static <T> T getService(Object locator, Class<T> api) {
		if (locator instanceof IServiceLocator) return ((IServiceLocator) locator).getService(api);
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null) return window.getService(api);
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getService(api) : null;
	}

	public static IOperationHistory getOperationHistory() {
		// the workbench's history is the global one of the factory (also there without a workbench)
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
				: org.eclipse.core.commands.operations.OperationHistoryFactory.getOperationHistory();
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

	/** The coolbar of the active window; an empty one when no window is open. */
	public static ICoolBarManager getCoolbarManager() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window instanceof org.eclipse.ui.internal.WorkbenchWindow)
			return ((org.eclipse.ui.internal.WorkbenchWindow) window).getCoolBarManager2();
		return new CoolBarManager();
	}

	/** Shows the image on the tool item the contribution rendered; its tool bar is laid out again for the item's new size. */
	public static void changeIcon(AbstractContributionItem item, Image image) {
		Object widget = item == null || item.getModel() == null ? null : item.getModel().getWidget();
		if (widget instanceof ToolItem && !((ToolItem) widget).isDisposed()) {
			((ToolItem) widget).setImage(image);
			((ToolItem) widget).getParent().requestLayout();
		}
	}

	/** Opens the URL in the workbench's external browser. */
	public static void openBrowser(String url) {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new java.net.URL(url));
		} catch (org.eclipse.ui.PartInitException | java.net.MalformedURLException e) {
			throw new IllegalArgumentException("cannot open " + url, e);
		}
	}

	/** True while the workbench starts and restores its parts. */
	public static boolean isRestoring() {
		return PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().isStarting();
	}

	public static org.eclipse.ui.IEditorPart getActiveEditor() {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.getActiveEditor();
	}

	/** The editor references of every page of every window. */
	public static org.eclipse.ui.IEditorReference[] getAllEditors() {
		List<org.eclipse.ui.IEditorReference> result = new ArrayList<>();
		if (PlatformUI.isWorkbenchRunning())
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
				for (IWorkbenchPage page : window.getPages())
					result.addAll(java.util.Arrays.asList(page.getEditorReferences()));
		return result.toArray(new org.eclipse.ui.IEditorReference[0]);
	}

	/** The status line of the active part's site, or null. */
	public static org.eclipse.jface.action.IStatusLineManager getStatusLineManager() {
		IWorkbenchPart part = getActivePart();
		Object site = part == null ? null : part.getSite();
		if (site instanceof org.eclipse.ui.IViewSite) return ((org.eclipse.ui.IViewSite) site).getActionBars().getStatusLineManager();
		if (site instanceof org.eclipse.ui.IEditorSite) return ((org.eclipse.ui.IEditorSite) site).getActionBars().getStatusLineManager();
		return null;
	}

	/** Ids of the team / compare / replace menus the workbench adds to context menus. */
	public static final String[] TEAM_MENU_IDS = { "team.main", "compareWithMenu", "replaceWithMenu" };

	/**
	 * Removes the items with these ids from the menu; those the workbench adds again each time the menu is shown (after
	 * this menu's own listeners) are not shown.
	 */
	public static void removeMenuMgrItems(org.eclipse.jface.action.MenuManager manager, String[] ids) {
		for (String id : ids) if (manager.find(id) != null) manager.remove(id);
		manager.setOverrides(new org.eclipse.jface.action.IContributionManagerOverrides() {
			@Override public Boolean getVisible(org.eclipse.jface.action.IContributionItem item) {
				return java.util.Arrays.asList(ids).contains(item.getId()) ? Boolean.FALSE : null;
			}
			@Override public Boolean getEnabled(org.eclipse.jface.action.IContributionItem item) { return null; }
			@Override public Integer getAccelerator(org.eclipse.jface.action.IContributionItem item) { return null; }
			@Override public String getAcceleratorText(org.eclipse.jface.action.IContributionItem item) { return null; }
			@Override public String getText(org.eclipse.jface.action.IContributionItem item) { return null; }
		});
	}

	/** Writes the workbench model (layout, perspectives) to disk now. */
	public static void saveWorkbenchState() {
		if (!PlatformUI.isWorkbenchRunning()) return;
		org.eclipse.e4.ui.model.application.MApplication app = PlatformUI.getWorkbench().getService(org.eclipse.e4.ui.model.application.MApplication.class);
		org.eclipse.e4.ui.workbench.IModelResourceHandler handler = app == null ? null
				: app.getContext().get(org.eclipse.e4.ui.workbench.IModelResourceHandler.class);
		try {
			if (handler != null) handler.save();
		} catch (java.io.IOException e) {
			org.corebounce.rcp.Log.get(WorkbenchUtilities.class).warning(e);
		}
	}

	private static org.eclipse.ui.IPerspectiveRegistry perspectives() {
		return PlatformUI.getWorkbench().getPerspectiveRegistry();
	}

	/** Shows the perspective with this id; when there is none, the current layout is saved under the id first. */
	public static void loadPerspectiveOrClone(boolean reset, String id) {
		IWorkbenchPage page = getActivePage();
		if (page == null || page.getPerspective() == null) return;
		org.eclipse.ui.IPerspectiveDescriptor desc = perspectives().findPerspectiveWithId(id);
		if (desc == null) {
			saveAsNew(page, clonePerspective(id, page));
		} else {
			page.setPerspective(desc);
			if (reset) page.resetPerspective();
		}
	}

	/** A new perspective with this id made from the page's current one (the e4 registry cannot clone). */
	private static org.eclipse.ui.IPerspectiveDescriptor clonePerspective(String id, IWorkbenchPage page) {
		return new org.eclipse.ui.internal.registry.PerspectiveDescriptor(id, new org.eclipse.core.runtime.Path(id).lastSegment(),
				(org.eclipse.ui.internal.registry.PerspectiveDescriptor) page.getPerspective());
	}

	/** Saves the page's layout as the new perspective and registers it, so the page keeps a known perspective. */
	private static void saveAsNew(IWorkbenchPage page, org.eclipse.ui.IPerspectiveDescriptor desc) {
		page.savePerspectiveAs(desc);
		org.eclipse.e4.ui.model.application.MApplication app = PlatformUI.getWorkbench().getService(org.eclipse.e4.ui.model.application.MApplication.class);
		org.eclipse.e4.ui.workbench.modeling.EModelService models = PlatformUI.getWorkbench().getService(org.eclipse.e4.ui.workbench.modeling.EModelService.class);
		org.eclipse.e4.ui.model.application.ui.MUIElement saved = app == null || models == null ? null : models.findSnippet(app, desc.getId());
		if (saved instanceof org.eclipse.e4.ui.model.application.ui.advanced.MPerspective
				&& perspectives() instanceof org.eclipse.ui.internal.registry.PerspectiveRegistry) {
			app.getSnippets().remove(saved); // the registry adds the saved layout again with its descriptor
			((org.eclipse.ui.internal.registry.PerspectiveRegistry) perspectives()).addPerspective((org.eclipse.e4.ui.model.application.ui.advanced.MPerspective) saved);
		}
	}

	/** Saves the current layout as the perspective with this id and returns the id. */
	public static String savePerspectiveAs(String id) {
		IWorkbenchPage page = getActivePage();
		if (page == null || page.getPerspective() == null) return id;
		org.eclipse.ui.IPerspectiveDescriptor desc = perspectives().findPerspectiveWithId(id);
		if (desc == null) saveAsNew(page, desc = clonePerspective(id, page));
		else page.savePerspectiveAs(desc);
		return desc.getId();
	}

	/** Closes the perspective with this id where it is open and removes it from the registry. */
	public static void deletePerspective(String id) {
		if (!PlatformUI.isWorkbenchRunning()) return;
		org.eclipse.ui.IPerspectiveDescriptor desc = perspectives().findPerspectiveWithId(id);
		if (desc == null) return;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
			for (IWorkbenchPage page : window.getPages())
				page.closePerspective(desc, false, false);
		perspectives().deletePerspective(desc);
	}

	/** Puts editors that were dragged out of the editor area back into it, so a perspective switch keeps them. */
	public static void saveEditorsOutOfEditorArea() {
		IWorkbenchPage page = getActivePage();
		if (page == null) return;
		org.eclipse.e4.ui.workbench.modeling.EModelService models = PlatformUI.getWorkbench().getService(org.eclipse.e4.ui.workbench.modeling.EModelService.class);
		org.eclipse.e4.ui.model.application.ui.basic.MWindow window = page.getWorkbenchWindow().getService(org.eclipse.e4.ui.model.application.ui.basic.MWindow.class);
		if (models == null || window == null) return;
		List<org.eclipse.e4.ui.model.application.ui.advanced.MArea> areas = models.findElements(window, null, org.eclipse.e4.ui.model.application.ui.advanced.MArea.class, null);
		if (areas.isEmpty()) return;
		List<org.eclipse.e4.ui.model.application.ui.basic.MPartStack> stacks = models.findElements(areas.get(0), null, org.eclipse.e4.ui.model.application.ui.basic.MPartStack.class, null);
		if (stacks.isEmpty()) return;
		for (org.eclipse.ui.IEditorReference ref : page.getEditorReferences()) {
			org.eclipse.e4.ui.model.application.ui.basic.MPart part = ((org.eclipse.ui.internal.WorkbenchPartReference) ref).getModel();
			if (part != null && !(models.getContainer(part) != null && isInside(part, areas.get(0)))) models.move(part, stacks.get(0));
		}
	}

	private static boolean isInside(org.eclipse.e4.ui.model.application.ui.MUIElement element, org.eclipse.e4.ui.model.application.ui.MUIElement container) {
		for (Object e = element; e != null; e = ((org.eclipse.e4.ui.model.application.ui.MUIElement) e).getParent())
			if (e == container) return true;
		return false;
	}

	/** Hides the views with this id on the active page. */
	public static void hidePart(String id) {
		for (IViewReference ref : getViews(id))
			ref.getPage().hideView(ref);
	}

	/** Runs the command with the parameters through the handler service of the part's site (else the workbench's); false when it fails. */
	public static boolean executeCommand(IWorkbenchPart part, String commandId, Object trigger, java.util.Map<String, String> parameters) {
		IServiceLocator locator = part != null && part.getSite() != null ? part.getSite() : PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench() : null;
		if (locator == null) return false;
		org.eclipse.ui.commands.ICommandService commands = locator.getService(org.eclipse.ui.commands.ICommandService.class);
		org.eclipse.ui.handlers.IHandlerService handlers = locator.getService(org.eclipse.ui.handlers.IHandlerService.class);
		try {
			org.eclipse.core.commands.ParameterizedCommand command = org.eclipse.core.commands.ParameterizedCommand.generateCommand(commands.getCommand(commandId), parameters);
			handlers.executeCommand(command, trigger instanceof org.eclipse.swt.widgets.Event ? (org.eclipse.swt.widgets.Event) trigger : null);
			return true;
		} catch (Exception e) {
			org.corebounce.rcp.Log.get(WorkbenchUtilities.class).warning("Command " + commandId + " failed", e);
			return false;
		}
	}

	private static int secondaryViews;

	/** Opens a new instance of a multiple view (later ones under a secondary id of their own). */
	public static org.eclipse.ui.IViewPart openNewSecondaryView(IWorkbenchWindow window, String id, boolean activate) throws org.eclipse.ui.PartInitException {
		// the first one open has no secondary id, so it is found by the view id alone
		IWorkbenchPage page = window.getActivePage();
		return page.showView(id, page.findViewReference(id) == null ? null : id + "." + (++secondaryViews),
				activate ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE);
	}
}
