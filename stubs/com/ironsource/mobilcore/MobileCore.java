// Stand-in for the MobileCore ad SDK, with no network: init records the ad units asked for, a listener
// hears each of them reported ready, and showing a unit only logs what the SDK would show.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class MobileCore {

    public enum LOG_TYPE { DEBUG, PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL, STICKEEZ }

    private static final String TAG = "MobileCore";
    private static final Set<AD_UNITS> units = EnumSet.noneOf(AD_UNITS.class);

    public static void init(Activity activity, String id, LOG_TYPE logType, AD_UNITS... adUnits) {
        units.addAll(Arrays.asList(adUnits));
        Log.i(TAG, "init " + id + " " + logType + " " + units);
    }

    public static void setAdUnitEventListener(AdUnitEventListener listener) {
        for (AD_UNITS unit : units) {
            listener.onAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY);
        }
    }

    public static void showStickee(Activity activity) {
        Log.i(TAG, "showStickee in " + activity.getLocalClassName());
    }
}
