// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), not served here:
// the push service is not rebuilt; registering gives a new registration id made on the device.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final String pacchetto;

    private GoogleCloudMessaging(Context context) {
        pacchetto = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return pacchetto + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
