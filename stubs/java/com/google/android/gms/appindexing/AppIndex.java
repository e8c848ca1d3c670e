// Stand-in for Google Play services app indexing (com.google.android.gms), not served here:
// the indexing service is not rebuilt; starting and ending a view is only logged.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api API = new Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start " + action.title + " " + action.appUri);
        }

        public void end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end " + action.title + " " + action.appUri);
        }
    }
}
