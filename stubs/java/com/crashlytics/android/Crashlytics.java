// Stand-in for Crashlytics: no crash reporting here; the log calls the app makes go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) { Log.i(TAG, String.valueOf(msg)); }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }
}
