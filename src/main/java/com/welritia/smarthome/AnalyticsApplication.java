/*
 * Application subclass that holds one Google Analytics tracker, built from R.xml.global_tracker on
 * the first getDefaultTracker call; the method is synchronized so two concurrent first calls
 * create only one tracker.
 */
package com.welritia.smarthome;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    // tracker dell'applicazione, creato al primo uso
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
