// Stand-in for the StartApp ad SDK's ads, with no network: the slider is only logged.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppAd {

    public static void showSlider(Activity activity) {
        Log.i("StartAppAd", "showSlider in " + activity.getLocalClassName());
    }
}
