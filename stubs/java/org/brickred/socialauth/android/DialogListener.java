// Stand-in for SocialAuth for Android (org.brickred.socialauth.android), not served here: the sign-in callbacks.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
