// Stand-in for Google Play Services (an ad service the registries here do not serve): only the
// result codes that the app's code compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
