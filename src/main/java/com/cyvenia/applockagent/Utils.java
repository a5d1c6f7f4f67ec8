/*
 * Constants and helpers that the settings screen, the lock screen and the tests share. They cover
 * the preferences file and its keys, a process-wide flag, a short toast and a debug log tagged
 * with its caller.
 */
package com.cyvenia.applockagent;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class Utils {

    public static final String PREFS_NAME = "applockagent";
    public static final String KEY_CONFIGURED = "configured";
    public static final String KEY_LOCK_TYPE = "lock_type";
    /**
     * The same text "password" is this default, the key at KEY_PASSWORD, and the value stored
     * under KEY_LOCK_TYPE for the password lock.
     */
    public static final String DEFAULT_LOCK_TYPE = "password";
    public static final String KEY_PIN = "pin";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_POLICE_TAPE = "police_tape";
    public static final boolean DEFAULT_POLICE_TAPE = true;
    public static final String KEY_TAKE_PIC = "take_pic";
    // Where the password-recovery request is posted; PreAuth holds the default.
    public static final String KEY_RECOVERY_URL = "recovery_url";

    // Set once a new password has been mailed, so that the lock screen asks the user to wait.
    public static boolean emailSent = false;

    public static void showMessage(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    // Logs the method that called it: [0] is getStackTrace, [1] this method, [2] the caller.
    public static void log() {
        // The index is fixed, so a call made through another helper would log that helper instead
        // of its caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        Log.d("AppLockAgent", caller.getClassName() + "." + caller.getMethodName()
                + ":" + caller.getLineNumber());
    }
}
