package com.miui.mishare.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The service's persistent settings: whether MiShare stays on (remembered) and is kept on
 * across restarts and Wi-Fi and Bluetooth changes (state protected, the user's choice that the
 * phone's settings write to Settings.System), the user's consent to be discoverable, and how
 * often each package was shown a prompt.
 */
public final class SettingsHelper {
    static final String PREFS = "mishare_settings";
    static final String KEY_REMEMBERED = "remembered";
    static final String KEY_STATE_PROTECTED = "mishare_state_protected";
    static final String KEY_DISCOVERABLE = "discoverable";
    private static final String KEY_PROMPT_COUNT = "prompt_count_";

    private SettingsHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRemembered(Context context) {
        return prefs(context).getBoolean(KEY_REMEMBERED, false);
    }

    public static void setRemembered(Context context, boolean remembered) {
        prefs(context).edit().putBoolean(KEY_REMEMBERED, remembered).apply();
    }

    public static boolean isStateProtected(Context context) {
        return Settings.System.getInt(context.getContentResolver(), KEY_STATE_PROTECTED, 0) == 1;
    }

    public static void grantPermission(Context context) {
        prefs(context).edit().putBoolean(KEY_DISCOVERABLE, true).apply();
    }

    public static boolean isDiscoverable(Context context) {
        return prefs(context).getBoolean(KEY_DISCOVERABLE, false);
    }

    public static int getPromptCount(Context context, String packageName) {
        return prefs(context).getInt(KEY_PROMPT_COUNT + packageName, 0);
    }

    public static void setPromptCount(Context context, String packageName, int count) {
        prefs(context).edit().putInt(KEY_PROMPT_COUNT + packageName, count).apply();
    }
}
