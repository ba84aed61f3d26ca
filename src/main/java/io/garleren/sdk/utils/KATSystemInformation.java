/*
 * Reads the app package, OS release and device model into static fields on the first initSettings
 * call; later calls keep the first values, and the getters return null until initSettings has run.
 * canDoBle is separate and checks the API level and permissions afresh on each call.
 */
package io.garleren.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The app and device details that the SDK's payloads carry, read once.
 */
public class KATSystemInformation {
    private static String appPackage;
    private static String osVersion;
    private static String deviceModel;

    public static synchronized void initSettings(Context context) {
        // appPackage doubles as the set-once flag, and all three fields are written together under
        // the class lock.
        if (appPackage == null) {
            appPackage = context.getPackageName();
            osVersion = Build.VERSION.RELEASE;
            // Manufacturer and model joined by one space.
            deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        }
    }

    /**
     * Bluetooth LE needs Android 4.3 (API 18) and the app's BLUETOOTH and BLUETOOTH_ADMIN
     * permissions.
     */
    public static boolean canDoBle(Context context) {
        PackageManager pm = context.getPackageManager();
        // The permission checks run only when the API level passes, since && stops at the first
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                && pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAppPackage() {
        return appPackage;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }
}
