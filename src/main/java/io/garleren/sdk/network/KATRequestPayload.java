package io.garleren.sdk.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.garleren.sdk.utils.KATSystemInformation;

/**
 * The fields that every request carries: the app, the platform and OS version, the device model
 * and the time of the event.
 */
public class KATRequestPayload {

    @SerializedName("package")
    private String appPackage;

    @SerializedName("platform")
    private String platform = "android";

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("deviceModel")
    private String deviceModel;

    @SerializedName("timestamp")
    private long timestamp;

    public KATRequestPayload(Context context) {
        // This must run before the getters, which return null until initSettings has run once.
        KATSystemInformation.initSettings(context);
        appPackage = KATSystemInformation.getAppPackage();
        osVersion = KATSystemInformation.getOsVersion();
        deviceModel = KATSystemInformation.getDeviceModel();
        // Set when the payload is built, not when it is sent.
        timestamp = System.currentTimeMillis();
    }
}
