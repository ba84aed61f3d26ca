/*
 * Gathers device identifiers, each MD5-hashed to hex, into an unmodifiable map that is built once
 * in the constructor. The installation id is tried first. When the Play Services classes are
 * linked and the service reports SUCCESS, the advertising id is added unless the user limits ad
 * tracking. Android id, IMEI and Wi-Fi MAC are added when Play Services is linked but unusable, or
 * whenever DeviceIds is enabled. Failed IMEI and MAC lookups are logged through IRLogger and
 * skipped, so the map can be empty.
 */
package de.daltalix.android.idhashlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RequestData {

    /**
     * Class.toString prefixes "class ", so the log tag reads "class
     * de.daltalix.android.idhashlib.RequestData".
     */
    private static final String TAG = RequestData.class.toString();
    /**
     * Possible keys are installationId, advertisingIdentifier, androidId, imei and wifiMac; a key
     * is absent when its source gave null or failed.
     */
    public final Map<String, String> clientUUIDs;

    public RequestData(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        HashMap<String, String> uuids = new HashMap<String, String>();
        boolean canAccessGooglePlayApi = false;
        String installationId = InstallationId.getInstallationId(context);

        if (installationId != null) {
            String value = MD5Hash.md5Hash(installationId,"MD5");
            uuids.put("installationId", value);
        }

        boolean googlePlayServicesAvailable = false;
        // Probes for the class by reflection so that the GooglePlayServicesUtil calls below run
        // only when the library is on the classpath; without the probe those calls would fail with
        // NoClassDefFoundError.
        try {
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            googlePlayServicesAvailable = true;
        } catch (ClassNotFoundException ignore) {
            googlePlayServicesAvailable = false;
        }

        if (googlePlayServicesAvailable) {
            String advertisingId = null;

            IRLogger.logDebugMessage(TAG, "Google play services libs are linked");

            // canAccessGooglePlayApi ends up true for SUCCESS or SERVICE_VERSION_UPDATE_REQUIRED;
            // only other results allow the hardware-id fallback.
            canAccessGooglePlayApi = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

            if (canAccessGooglePlayApi) {

                IRLogger.logDebugMessage(TAG, "Google play services found on device.");

                try {
                    // getAdvertisingIdInfo blocks on a service connection and must not run on the
                    // main thread, so this constructor belongs on a worker thread, as in
                    // ParticipantIDTask.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                    // With limit ad tracking on, no advertising id is stored, and this alone does
                    // not trigger the hardware-id fallback.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        advertisingId = adInfo.getId();
                        if (advertisingId != null) {
                            advertisingId = MD5Hash.md5Hash(advertisingId, "MD5");
                            IRLogger.logDebugMessage(TAG, "Advertising ID: " + advertisingId);
                            uuids.put("advertisingIdentifier", advertisingId);
                        } else {
                            IRLogger.logDebugMessage(TAG, "Advertising ID is unavailable.");
                        }
                    }
                } catch (Exception e) {
                    IRLogger.logErrorMessage(TAG, e + " while retrieving advertising id: " + e.getMessage());
                }
            } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                canAccessGooglePlayApi = true;
            } else {
                IRLogger.logDebugMessage(TAG, "Google play services not found on device. Advertising ID will not be logged.");
            }
        }

            /*
             Fall back to device ids if play services are linked but unusable, or if device id logging is enabled.
              */
        if (!canAccessGooglePlayApi && googlePlayServicesAvailable || DeviceIds.getEnabled()) {
            // Operator precedence: (!canAccess && linked) || enabled. If Play Services is not
            // linked at all, device ids are collected only when enabled.
            if (DeviceIds.getEnabled()) {
                IRLogger.logDebugMessage(TAG, "Device id's are enabled and will also be logged.");
            } else {
                IRLogger.logDebugMessage(TAG, "Logging device id's because google play services are not installed on the device.");
            }

            // ANDROID_ID is read outside any try block, so an exception here propagates out of the
            // constructor.
            String androidid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            if(androidid != null) {
                String value = MD5Hash.md5Hash(androidid,"MD5");
                uuids.put("androidId", value);
            }

            try {
                // Any result other than PERMISSION_DENIED counts as granted; a SecurityException
                // or a null TelephonyManager lands in the catch, and imei is left out.
                if (packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) != PackageManager.PERMISSION_DENIED) {
                    String value = telephonyManager.getDeviceId();
                    if (value != null) {
                        uuids.put("imei",MD5Hash.md5Hash(value,"MD5"));
                    }
                }
            } catch (Exception e) {
                IRLogger.logErrorMessage(TAG,e + " while retrieving device id: " + e.getMessage());
            }

            try {
                // Same pattern as the IMEI step: an exception from the WifiManager lookup is
                // caught and logged, and wifiMac is omitted.
                if (packageManager.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) != PackageManager.PERMISSION_DENIED) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String value = wifiManager.getConnectionInfo().getMacAddress();
                    if (value != null) {
                        uuids.put("wifiMac", MD5Hash.md5Hash(value,"MD5"));
                    }
                }
            } catch (Exception e) {
                IRLogger.logErrorMessage(TAG, e + " while retrieving wlan mac: " + e.getMessage());
            }
        }

        // Wrapping the map keeps clientUUIDs read-only for callers, and the local map is not
        // exposed anywhere else.
        this.clientUUIDs = Collections.unmodifiableMap(uuids);
    }

}
