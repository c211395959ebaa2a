/*
 * Wraps one private SharedPreferences file that holds two boolean flags: whether the intro was
 * skipped (false until set) and whether background tracking is on (true until set). Setters write
 * with apply(), which updates the in-memory values at once and saves to disk later. A session
 * built right after a write therefore reads the new value.
 */
package com.gk.blfinder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in SharedPreferences.
 */
public class BluetoothDeviceFinderSession {
    private static final String PREFS_NAME = "BluetoothDeviceFinderSession";
    private static final String KEY_INTRO_SKIPPED = "is_intro_skipped";
    private static final String KEY_APP_ENABLED = "is_app_enabled";
    private final SharedPreferences preferences;

    public BluetoothDeviceFinderSession(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getIsIntroSkipped() {
        return preferences.getBoolean(KEY_INTRO_SKIPPED, false);
    }

    public void setIsIntroSkipped(boolean isIntroSkipped) {
        preferences.edit().putBoolean(KEY_INTRO_SKIPPED, isIntroSkipped).apply();
    }

    /**
     * Whether the background location update runs; on unless switched off in AppSettings.
     */
    public boolean getIsAppEnabled() {
        return preferences.getBoolean(KEY_APP_ENABLED, true);
    }

    public void setIsAppEnabled(boolean isAppEnabled) {
        preferences.edit().putBoolean(KEY_APP_ENABLED, isAppEnabled).apply();
    }
}
