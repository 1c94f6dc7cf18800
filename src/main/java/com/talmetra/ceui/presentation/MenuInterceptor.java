/*
 * Wraps another menu listener, forwarding both callbacks to it unchanged, and after the hide
 * callback edits the same menu manager in place. It strips icons from the items of a fixed set of
 * menus, removes the new-project action from the navigator menu, and reorders that menu's wizard
 * entries. A menu is identified by its id or, when the id is null and the manager is a
 * MenuManager, by its menu text.
 */
package com.talmetra.ceui.presentation;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.e4.ui.workbench.renderers.swt.AbstractContributionItem;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.ui.actions.NewProjectAction;
import org.eclipse.ui.menus.CommandContributionItem;

/**
 * Make simple modifications to generated main menu items.
 */
public class MenuInterceptor implements IMenuListener2 {

	/**
	 * Delegate that receives each callback before any edits are made.
	 */
	private final IMenuListener2 wrappedListener;

	/** Remove icons from these menus (and recursively from all child menu items) */
	private static final Set<String> FILTERED_MENUS = Stream
			.of("analyze", "ceFile", "ceHelp", "common.new.menu", "com.esri.agol.urban",
					"com.talmetra.ceattribute.menu.terrains", "com.talmetra.ceui.navigator", "com.talmetra.cityengine.cgaEditor",
					"com.talmetra.cityengine.views.ceModelEditor", "com.talmetra.cityengine.views.ce3d", "edit", "org.eclipse.search.menu",
					"scripts", "selection", "textSearchSubMenu", "#TextEditorContext")
			.collect(Collectors.toSet());

	/** Don't remove icons or interfere with these menu items */
	private static final Set<String> UNFILTERED_MENU_ITEMS = Stream.of("com.talmetra.lang.cga.editor.addCgaField").collect(Collectors.toSet());

	public MenuInterceptor(final IMenuListener2 wrappedListener) {
		this.wrappedListener = wrappedListener;
	}

	@Override
	public void menuAboutToShow(final IMenuManager manager) {
		this.wrappedListener.menuAboutToShow(manager);
	}

	@Override
	public void menuAboutToHide(final IMenuManager manager) {
		this.wrappedListener.menuAboutToHide(manager);
		// As the show helper this runs while the menu is shown, after its about-to-show listeners
		// and before its items are made, so the menu being opened has the changes
		removeIcons(manager);
		removeEntries(manager);
		reorderEntries(manager);
	}

	private static void removeIcons(final IMenuManager manager) {
		final String menuManagerId = getMenuManagerId(manager);

		// The recursion through removeIcon comes back here for every submenu, so a nested submenu
		// is only stripped if its own id or text is also in FILTERED_MENUS.
		if (!FILTERED_MENUS.contains(menuManagerId)) {
			return;
		}

		for (final IContributionItem item : manager.getItems()) {
			removeIcon(item);
		}

	}

	private static void removeIcon(final SubContributionItem item) {
		removeIcon(item.getInnerItem());
	}

	private static void removeIcon(final IContributionItem item) {
		// Hidden items, separators and group markers are skipped, and hidden submenus are not
		// descended into.
		if (!item.isVisible() || item.isSeparator() || item.isGroupMarker()) {
			return;
		}

		if (UNFILTERED_MENU_ITEMS.contains(item.getId())) {
			return;
		}

		// The first matching type wins. A SubContributionItem is unwrapped, and its inner item
		// passes through these same visibility and exclusion checks again.
		if (item instanceof IMenuManager) {
			removeIcons((IMenuManager) item);
		}
		else if (item instanceof SubContributionItem) {
			removeIcon((SubContributionItem) item);
		}
		else if (item instanceof AbstractContributionItem) {
			WorkbenchUtilities.removeIcon((AbstractContributionItem) item);
		}
		else if (item instanceof ActionContributionItem) {
			WorkbenchUtilities.removeIcon((ActionContributionItem) item);
		}
		else if (item instanceof CommandContributionItem) {
			WorkbenchUtilities.removeIcon((CommandContributionItem) item);
		}

	}

	private static void removeEntries(final IMenuManager manager) {
		if (!"com.talmetra.ceui.navigator".equals(getMenuManagerId(manager))) {
			return;
		}

		WorkbenchUtilities.removeMenuAction(manager, NewProjectAction.class);
	}

	private static void reorderEntries(final IMenuManager manager) {
		if (!"com.talmetra.ceui.navigator".equals(getMenuManagerId(manager))) {
			return;
		}
		WorkbenchUtilities.reorderMenuAction(manager,
				"com.talmetra.ceui.wizards.newCEProjectfolderWizard",
				"com.talmetra.ceui.wizards.newCEProjectWizard",
				"com.talmetra.lang.cga.editor.wizards.editor.newCGAWizard",
				"com.esri.vcga.wizards.newDesignWizard");
	}

	/**
	 * Falls back to the menu text for menus built without an id; returns null when there is
	 * neither an id nor a MenuManager, and a null never equals the navigator name checked by the
	 * callers.
	 */
	private static String getMenuManagerId(final IMenuManager manager) {
		final String id = manager.getId();
		if (id != null) {
			return id;
		}
		if (!(manager instanceof MenuManager)) {
			return null;
		}
		return ((MenuManager) manager).getMenuText();
	}

}
