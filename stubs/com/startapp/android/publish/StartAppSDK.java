// Stand-in for the StartApp ad SDK, with no network: init only logs what the SDK would do.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {

    public static void init(Activity activity, String devId, String appId, boolean returnAds) {
        Log.i("StartAppSDK", "init developer " + devId + " app " + appId + " return ads " + returnAds);
    }
}
