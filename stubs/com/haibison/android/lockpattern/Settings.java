// Stand-in for the pattern library's settings class: enableAutoSavePattern(context) switches auto-save
// on, so that a pattern drawn in the create action is stored for the compare action.
package com.haibison.android.lockpattern;

import android.content.Context;

public class Settings {

    public static final String PREFS_NAME = "lockpattern";
    public static final String KEY_AUTO_SAVE = "auto_save";
    public static final String KEY_PATTERN = "pattern";

    public static void enableAutoSavePattern(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_AUTO_SAVE, true).apply();
    }
}
