package com.talmetra.ceui.commands;

import com.talmetra.ceui.Activator;

import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * Command implementations for zoom in and zoom out in the active viewport.
 * 
 */
public class NavigationCommands
{
    /**
     * Zoom step per command is 1/50 = 0.02. ZoomInCommand passes -0.02 and ZoomOutCommand passes
     * +0.02.
     */
    static final float KEY_ZOOM_SCALE = 1.0f / 50.0f;

    /**
     * Builds a push item for the command id "com.talmetra.ceui.commands." + cmndId, using label
     * as both the label and the tooltip.
     */
    public static CommandContributionItem contributionItem(
        String label,
        String iconPath,
        String cmndId)
    {
        CommandContributionItemParameter params = new CommandContributionItemParameter(
            PlatformUI.getWorkbench(),
            null,
            "com.talmetra.ceui.commands." + cmndId,
            null,
            ImageRegistry.getPluginImageDescriptor(Activator.ID, iconPath),
            null,
            null,
            label,
            null,
            label,
            CommandContributionItem.STYLE_PUSH,
            null,
            false);
        return new CommandContributionItem(params);
    }

    /**
     * Command implementation to zoom in in the active viewport.
     * 
     */
    public static class ZoomInCommand extends AbstractHandler
    {
        @Override
        public Object execute(ExecutionEvent event)
        {
            // The sign of the delta selects the direction: negative here, positive in
            // ZoomOutCommand.
            HIDTargetManager.getDefault().requestCameraNavigation(null, HIDTargetManager.DEFAULT_TIMEOUT_MS)
                .addToZoom(-KEY_ZOOM_SCALE, null, false, true);
            return null;
        }
    }

    /**
     * Command implementation to zoom out in the active viewport.
     * 
     */
    public static class ZoomOutCommand extends AbstractHandler
    {
        @Override
        public Object execute(ExecutionEvent event)
        {
            HIDTargetManager.getDefault().requestCameraNavigation(null, HIDTargetManager.DEFAULT_TIMEOUT_MS)
                .addToZoom(KEY_ZOOM_SCALE, null, false, true);
            return null;
        }
    }
}
