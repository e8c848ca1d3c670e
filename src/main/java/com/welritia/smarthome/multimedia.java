/*
 * Activity that shows the URL from appDelegate.sh.getUrlToLoad in a full-screen WebView with zoom,
 * JavaScript and plugins turned on. It records a screen view and start and stop events with Google
 * Analytics, and it tears the WebView down when it is destroyed.
 */
package com.welritia.smarthome;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class multimedia extends AppCompatActivity {

    WebView engine;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Get the application's default tracker.
        Tracker t = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        t.setScreenName("Elemento multimediale");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_multimedia);

        engine =(WebView) findViewById(R.id.webView1);
        engine.getSettings().setJavaScriptEnabled(true);
        engine.loadUrl("about:blank");
        engine.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        engine.loadUrl(appDelegate.sh.getUrlToLoad());

        WebSettings webSettings = engine.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        engine.getTouchables();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);

        // These two setters exist only from JELLY_BEAN on. They stop pages loaded from file URLs
        // from reading other files or other origins.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            engine.getSettings().setAllowUniversalAccessFromFileURLs(false);
            engine.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        engine.setWebChromeClient(new WebChromeClient() {});
        engine.getSettings().setPluginState(WebSettings.PluginState.ON);

        engine.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.setWebChromeClient(new WebChromeClient());
                view.loadUrl(url);

                return true;
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        // reportActivityStart and reportActivityStop are paired with onStart and onStop so that
        // Analytics can track the session.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The WebView is released after super.onDestroy. scaricaTutto leaves engine null, so it
        // can only run once.
        scaricaTutto();
    }



    /**
     * Stops loading, clears the cache, history and memory, and then destroys the WebView; any
     * later use of engine fails on null.
     */
    public void scaricaTutto() {
        engine.stopLoading();
        engine.clearCache(true);
        engine.destroyDrawingCache();
        engine.clearHistory();
        engine.freeMemory();
        engine.destroy();
        engine = null;

        System.gc();
    }


}
