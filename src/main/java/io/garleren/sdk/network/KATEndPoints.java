package io.garleren.sdk.network;

import android.content.Context;

/**
 * Addresses of the SDK's servers.
 */
public class KATEndPoints {
    private static final String PRODUCTION = "https://api.garleren.io";

    /**
     * The collect server: the JVM system property kat.server where set, else production.
     */
    public static String baseURL(Context context) {
        // Read on every call, so a property set later applies from the next call.
        return System.getProperty("kat.server", PRODUCTION);
    }
}
