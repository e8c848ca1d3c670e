// Stand-in for SocialAuth for Android (org.brickred.socialauth.android), not served here: an error of a provider.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
