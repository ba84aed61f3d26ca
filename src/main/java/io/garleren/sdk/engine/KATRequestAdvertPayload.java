/*
 * Adds the fields of a beacon event to the payload that every request carries; Gson writes each
 * one under its SerializedName, next to the parent's fields. Each field starts at zero or null
 * until its setter is called.
 */
package io.garleren.sdk.engine;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.garleren.sdk.network.KATRequestPayload;

/**
 * A beacon or region event: enter (actionType 0) or exit (1), with the beacon's readings.
 */
public class KATRequestAdvertPayload extends KATRequestPayload {

    /**
     * The parent constructor fills the app, platform, OS version, model and timestamp.
     */
    public KATRequestAdvertPayload(Context context) {
        super(context);
    }

    /**
     * A float, so a double accuracy from IBeacon has to be narrowed by the caller.
     */
    @SerializedName("accuracy")
    private float accuracy;

    @SerializedName("actionType")
    private int actionType;

    @SerializedName("major")
    private int major;

    @SerializedName("minor")
    private int minor;

    @SerializedName("proximity")
    private int proximity;

    /**
     * Stays null unless set, and Gson leaves null fields out by default.
     */
    @SerializedName("regionId")
    private String regionId;

    @SerializedName("rssi")
    private int rssi;

    @SerializedName("state")
    private int state;

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setState(int state) {
        this.state = state;
    }
}
