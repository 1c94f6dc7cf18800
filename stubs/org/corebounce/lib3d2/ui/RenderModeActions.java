// Stand-in for the host renderer's render-mode actions of a viewport, written from the plug-in's calls: the
// framing actions, the view-flag actions and the view settings menu, put in a view's toolbar and menus.
package org.corebounce.lib3d2.ui;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.I18N;
import org.corebounce.ui.MenuCreator;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Wraps a viewport's FrameActions and a drop-down settings menu, and registers itself with the
 * onscreen when constructed; removeFromToolBar looks up its three toolbar items by the ids set
 * here, and the menu lists the context's action for each view-flag id, followed by a separator and
 * the extra action only when one is set.
 */
public class RenderModeActions {
	/** The viewport's settings menu, a drop-down of its toolbar: the context's view flags and one extra action the host may add. */
	public class ViewSettingsMenu extends Action {
		private IAction extraAction;

		ViewSettingsMenu() {
			super(I18N.VIEW_SETTINGS.value(), AS_DROP_DOWN_MENU);
			setId(RenderModeActions.class.getName() + ".viewSettings");
			setMenuCreator(new MenuCreator(true) {
				@Override
				protected void fillMenu(IMenuManager menu) {
					for (String id : C3DViewFlag.getViewFlagIds())
						menu.add(C3DViewFlag.getViewFlagAction(onscreen.getC3DContext(), id));
					if (extraAction != null) {
						menu.add(new Separator());
						menu.add(extraAction);
					}
				}
			});
		}

		public void setExtraAction(IAction action) {
			extraAction = action;
		}

		public IAction getExtraAction() {
			return extraAction;
		}
	}

	private final IWorkbenchSite site;
	private final C3DOnscreen onscreen;
	private final boolean mainView;
	private final FrameActions frameActions;
	private final ViewSettingsMenu viewSettingsMenu = new ViewSettingsMenu();
	private boolean contextActive;

	protected RenderModeActions(IWorkbenchSite site, C3DOnscreen onscreen, boolean mainView, ImageDescriptor frameIcon) {
		this.site = site;
		this.onscreen = onscreen;
		this.mainView = mainView;
		this.frameActions = new FrameActions(onscreen.getC3DContext(), frameIcon);
		frameActions.frameSelectionAction.setId(getClass().getName() + ".frameSelection");
		frameActions.frameAllAction.setId(getClass().getName() + ".frameAll");
		onscreen.setRenderModeActions(this);
	}

	public static RenderModeActions create(IWorkbenchSite site, C3DOnscreen onscreen, boolean mainView) {
		return new RenderModeActions(site, onscreen, mainView, null);
	}

	public static RenderModeActions create(IWorkbenchSite site, C3DOnscreen onscreen, boolean mainView, ImageDescriptor frameIcon) {
		return new RenderModeActions(site, onscreen, mainView, frameIcon);
	}

	public static RenderModeActions create(IWorkbenchSite site, C3DOnscreen onscreen, boolean mainView, String menuId, ImageDescriptor frameIcon) {
		return new RenderModeActions(site, onscreen, mainView, frameIcon);
	}

	public IWorkbenchSite getSite() { return site; }
	public boolean isMainView() { return mainView; }
	public FrameActions getFrameActions() { return frameActions; }
	public ViewSettingsMenu getViewSettingsMenu() { return viewSettingsMenu; }
	public boolean isContextActive() { return contextActive; }

	public void fillToolBar(IToolBarManager manager) {
		manager.add(frameActions.frameSelectionAction);
		manager.add(frameActions.frameAllAction);
		manager.add(viewSettingsMenu);
	}

	public void removeFromToolBar(IToolBarManager manager, boolean update) {
		for (IAction a : new IAction[] { frameActions.frameSelectionAction, frameActions.frameAllAction, viewSettingsMenu }) {
			IContributionItem item = manager.find(a.getId());
			if (item != null)
				manager.remove(item);
		}
		if (update)
			manager.update(true);
	}

	/** Puts the framing actions and the view-flag actions into a context menu. */
	public void activateMenuActions(IMenuManager menu) {
		menu.add(frameActions.frameSelectionAction);
		menu.add(frameActions.frameAllAction);
	}

	/** Brings the view-flag actions in line with the context's current flags. */
	public void setup() {
		final C3DContext context = onscreen.getC3DContext();
		for (String id : C3DViewFlag.getViewFlagIds())
			C3DViewFlag.getViewFlagAction(context, id).setChecked(context.getViewFlag(id));
	}

	public void activateContext() {
		contextActive = true;
	}

	public void deactivateContext() {
		contextActive = false;
	}
}
