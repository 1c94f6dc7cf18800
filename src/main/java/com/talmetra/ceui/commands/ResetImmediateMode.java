/*
 * Preference resetter that refreshes the cached immediate mode value in CGAUtilities and then
 * resets immediate mode.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cga.CGAUtilities;

import org.corebounce.ui.preferences.IPreferenceResetter;

/**
 * Updates all cached immediate mode settings.
 * 
 */
public final class ResetImmediateMode implements IPreferenceResetter
{
    @Override
    public void resetPreferences()
    {
        // The cached value is updated before the reset in the next line.
        CGAUtilities.updateImmediateModeCachedValue();
        CGAUtilities.resetImmediateMode();
    }
}
