/*
 * Holds one static helper and keeps no state of its own.
 */
package com.cyvenia.applockagent;

import android.app.Activity;

public class ProcessControl {

    // Restarts the activity, so that its onCreate reads the changed lock settings.
    public static void refresh(Activity activity) {
        activity.recreate();
    }
}
