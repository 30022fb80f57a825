// Stand-in for Google Play services (host service, not served for this support-library app): result codes.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
