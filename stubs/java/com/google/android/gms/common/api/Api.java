// Stand-in for Google Play services (com.google.android.gms), not served here: an API a client can be built with.
package com.google.android.gms.common.api;

public final class Api {
}
