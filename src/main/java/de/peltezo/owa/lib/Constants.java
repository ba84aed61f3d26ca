/*
 * String keys shared across the library. OWAServiceImpl uses several of them as DataStorage keys
 * to save values from the QSI app info and the device identifier, then reads them back when it
 * builds the survey URL and sends measure points.
 */
package de.peltezo.owa.lib;

public class Constants{
    /**
     * Storage key for the product name from the app info. OWAServiceImpl reads it back and sets it
     * as the sample's an value.
     */
    public static final String DISPLAYNAME = "an";
    public static final String NEXTCHECK_VALUE = "nc";

    public static final String APP_IDENTIFIER = "appIdentifier";
    public static final String LIB_VERSION = "libVersion";
    public static final String APP_VERSION = "appVersion";
    public static final String SITE = "site";
    public static final String ROLE = "type";
    public static final String INVITATION_TITLE = "title";
    public static final String INVITATION_TEXT = "text";
    public static final String PARTICIPATE_BUTTON_TEXT = "participateButton";
    public static final String DO_NOT_PARTICIPATE_BUTTON_TEXT = "doNotParticipateButton";
    public static final String SURVEY_URL = "url";
    public static final String SAMPLE_ID = "sid";
    /**
     * Storage key for the identifier saved from getDeviceIdentifier, which feeds both the survey
     * URL and every measure point.
     */
    public static final String DEVICE_ID = "deviceId";
    public static final String DO_NOT_ASK_UNTIL = "doNotAskUntil";

    public final static String SESSION_PREFERENCE = "OWA_DATA";


    public static final String INTERNAL_VERSION_NUMBER = "0.5.0";
}
