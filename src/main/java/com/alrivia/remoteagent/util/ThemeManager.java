/*
 * Keeps the user's theme choice as an int in private shared preferences and maps it onto
 * AppCompat's process-wide default night mode. setMode saves the choice and then applies it, and
 * applySaved applies whatever is stored. isDark works out whether the effective theme is dark.
 */
package com.alrivia.remoteagent.util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeManager {

    private static final String PREFS = "agent_profile";
    private static final String KEY_THEME_MODE = "thememode";

    public static final int THEME_SYSTEM = 0;
    public static final int THEME_LIGHT  = 1;
    public static final int THEME_DARK   = 2;

    private ThemeManager() {}

    public static int getMode(Context ctx) {
        // Reads through the application context, and a missing key yields THEME_SYSTEM.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_THEME_MODE, THEME_SYSTEM);
    }

    public static void setMode(Context ctx, int mode) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a getMode right after sees the new value.
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_THEME_MODE, mode).apply();
        apply(ctx, mode);
    }

    /** Applies the stored theme mode. */
    public static void applySaved(Context ctx) {
        apply(ctx, getMode(ctx));
    }

    private static void apply(Context ctx, int mode) {
        switch (mode) {
            case THEME_LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case THEME_DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            // Any value other than 1 or 2, such as 7, follows the system setting.
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    /**
     * Returns true when the resolved effective mode is dark.
     */
    public static boolean isDark(Context ctx) {
        // An explicit choice decides alone; only THEME_SYSTEM reads the night bits of uiMode,
        // where an undefined night mode counts as light.
        int mode = getMode(ctx);
        if (mode == THEME_DARK)  return true;
        if (mode == THEME_LIGHT) return false;
        // THEME_SYSTEM — read from the context's configuration
        return (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
