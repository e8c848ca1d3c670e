// Stand-in for Google Analytics (com.google.android.gms.analytics), not served here:
// a hit is logged with the screen it belongs to instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String schermata;

    public void setScreenName(String nome) {
        schermata = nome;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", hit.get("&t") + " " + schermata);
    }
}
