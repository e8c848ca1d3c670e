// Stand-in for SocialAuth for Android (org.brickred.socialauth.android), not served here: the callbacks of a post.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError error);
}
