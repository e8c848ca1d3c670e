// Stand-in for Google Analytics (com.google.android.gms.analytics), not served here:
// the analytics service is not rebuilt; trackers log what they would send.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics istanza;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (istanza == null) {
            istanza = new GoogleAnalytics();
        }
        return istanza;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        Log.i("Analytics", "start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("Analytics", "stop " + activity.getClass().getSimpleName());
    }
}
