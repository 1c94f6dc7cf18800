/*
 * Sets the edit-model alpha from a command parameter, stores it in plug-in preferences and pushes
 * it to the native renderer when the model's UI is a CEModelUI. The handler entry point parses the
 * parameter into a field before the base class runs the body. contributionItem builds check-style
 * menu items, and an item shows checked when its parameter equals the stored preference.
 * refreshUIState makes the command service re-run that check. snapToAuthorizedValue resets the
 * preference to the first allowed value when the stored value is not in a given list.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.CEModelUI;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.rcp.preferences.PluginPreferences;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.UIElement;

/**
 * <code>com.talmetra.cga.commands.editModelAlphaCommand</code> <br/>
 * 
 * Command to set EditModelAlpha parameter. Command has a string parameter holding the alpha value,
 * for example, for 10 percents parameter value will be 0.1F
 * 
 */
@SuppressWarnings("javadoc")
public final class EditModelAlphaCommand extends
    CEAbstractCommand {
    private static final String PF_EDIT_MODEL_ALPHA = "editModelAlpha";

    public static final String ID_CMD =
        "com.talmetra.cga.commands.editModelAlphaCommand";

    public static final String ID_PARAM =
        "com.talmetra.ceui.commands.EditModelAlphaCommandParameter";

    /**
     * Carries the last parsed parameter from the handler entry point to the body; it starts at
     * 1.0.
     */
    float value = 1.0F;

    @Override
    public Object execute(
        final ExecutionEvent event) throws ExecutionException {
        // Float.valueOf throws on a missing or non-numeric parameter, so the body is not reached
        // in that case; for example, "0.25" gives 0.25F.
        value =
            Float.valueOf(event.getParameter(ID_PARAM));
        return super.execute(event);
    }

    @Override
    public void execute(
        final Event event,
        final CEModel model) {
        // The preference is written even when the model is null, which executeWithNullModel
        // allows; only a CEModelUI renderer is updated.
        setEditModelAlphaInPrefs(value);
        if (model != null && model.getUI() instanceof CEModelUI) {
            ((CEModelUI)model.getUI()).getNativeRender().setRendererEditModelAlpha(value);
        }
        // This refresh makes the check marks follow the new preference.
        refreshUIState();
    }

    public static void refreshUIState() {
        final ICommandService commandService =
            (ICommandService)WorkbenchUtilities.getService(null, ICommandService.class);
        if (commandService != null) {
            commandService.refreshElements(ID_CMD, null);
        }
    }

    @Override
    protected boolean executeWithNullModel() {
        return true;
    }

    @Override
    public void updateElement(
        final UIElement element,
        final Map parameters) {
        // The comparison is exact float equality. Parameters come from String.valueOf in
        // contributionItem and round-trip through Float.valueOf, so an item built with 0.11F
        // matches a stored 0.11F.
        element.setChecked(Float.valueOf((String)parameters.get(ID_PARAM)) == getEditModelAlphaFromPrefs());
    }

    /**
     * values must hold at least one entry when the stored value is not listed. For example, {0.11,
     * 0.5} with 0.3 stored writes 0.11 and renders it, while 0.5 stored writes nothing.
     */
    public static void snapToAuthorizedValue(final float[] values) {
        //check if value authorized
        boolean isValueSupported = false;
        float authorizedValue = getEditModelAlphaFromPrefs();
        for (final float curVal : values) {
            if (curVal == authorizedValue) {
                isValueSupported = true;
                break;
            }
        }
        //if the value is not authorized we have to snap to first
        if (!isValueSupported) {
            authorizedValue = values[0];
            setEditModelAlphaInPrefs(authorizedValue); //set default value
        }
        // The renderer is updated even when the stored value was already allowed.
        if (getModel() != null && getModel().getUI() instanceof CEModelUI) {
            ((CEModelUI)getModel().getUI()).getNativeRender().setRendererEditModelAlpha(authorizedValue);
        }

    }

    public static CommandContributionItem contributionItem(
        final String label,
        final String iconPath,
        final float value) {
        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put(EditModelAlphaCommand.ID_PARAM, String.valueOf(value));
        // The same string serves as both command id and item id, and the label is used as both
        // label and tooltip.
        final CommandContributionItemParameter ccip =
            new CommandContributionItemParameter(
                PlatformUI.getWorkbench(),
                ID_CMD, /*commandId*/
                ID_CMD, /*id*/
                parameters, /*parameters*/
                ImageRegistry.getPluginImageDescriptor(Activator.ID, iconPath),
                null, null, label, null, label,
                CommandContributionItem.STYLE_CHECK,
                null, false);
        return new CommandContributionItem(ccip);

    }

    public static float getEditModelAlphaFromPrefs() {
        // 0.11 is registered as the default on every read, so a preference that was never set
        // reads as 0.11F.
        PluginPreferences.get(Activator.getDefault()).setDefault(EditModelAlphaCommand.PF_EDIT_MODEL_ALPHA,
            0.11F);
        return PluginPreferences.get(Activator.getDefault()).getFloat(EditModelAlphaCommand.PF_EDIT_MODEL_ALPHA);
    }

    public static void setEditModelAlphaInPrefs(final float value) {
        PluginPreferences.get(Activator.getDefault()).setValue(EditModelAlphaCommand.PF_EDIT_MODEL_ALPHA, value);
    }

}
