// Stand-in for SocialAuth for Android (org.brickred.socialauth.android), not served here.
// The sign-in and sharing services are not rebuilt: enable() puts a button for each provider on the bar,
// a tap signs in at once, and a story is logged as posted instead of being sent to the provider.
package org.brickred.socialauth.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class SocialAuthAdapter {
    public enum Provider {
        FACEBOOK
    }

    private final DialogListener listener;
    private final Map<Provider, Integer> providers = new LinkedHashMap<Provider, Integer>();
    private Provider corrente;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void addProvider(Provider provider, int logo) {
        providers.put(provider, logo);
    }

    public void enable(LinearLayout bar) {
        for (final Map.Entry<Provider, Integer> p : providers.entrySet()) {
            ImageButton b = new ImageButton(bar.getContext());
            b.setImageResource(p.getValue());
            b.setContentDescription(p.getKey().name());
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    corrente = p.getKey();
                    listener.onComplete(new Bundle());
                }
            });
            bar.addView(b);
        }
    }

    public void updateStory(String message, String name, String caption, String description, String link,
                            String picture, SocialAuthListener<Integer> listener) {
        if (corrente == null) {
            listener.onError(new SocialAuthError("not signed in", null));
            return;
        }
        String provider = corrente.name().toLowerCase();
        Log.i("SocialAuth", provider + ": " + message + " " + link + " " + picture);
        listener.onExecute(provider, 200);
    }
}
