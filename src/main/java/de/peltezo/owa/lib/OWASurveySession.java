package de.peltezo.owa.lib;

import android.content.Context;

import de.peltezo.owa.lib.service.OWAService;
import de.peltezo.owa.lib.service.OWAServiceImpl;
import de.peltezo.owa.lib.utils.OWALogger;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

/**
 * Wrapper class to manage OWA - survey sessions
 */
public class OWASurveySession {

    private static final String TAG = OWASurveySession.class.getCanonicalName();

    /**
     * Only one service exists per process; every entry point checks it for null before use.
     */
    private static OWAService mService;

    private OWASurveySession(){}

    /**
     * Initialize the session
     * If not called a session never gets active
     * @param context The application context
     * @param qsiClient The initialized qsi client
     * @param springClient The initialized spring client
     */
    public static void initSession(Context context, QSIClient qsiClient, SpringMobile springClient){
        // Any missing argument leaves an earlier session in place, because clearSession runs only
        // after all three checks pass.
        if (context == null) {
            OWALogger.logDebugMessage(TAG, "Missing ApplicationContext.");
            return;
        }
        if (springClient == null) {
            OWALogger.logDebugMessage(TAG, "Missing Spring Library Client.");
            return;
        }
        if (qsiClient == null) {
            OWALogger.logDebugMessage(TAG, "Missing QSI.");
            return;
        }
        // Clears the stored data of the previous service before replacing it, so values from an
        // old session never feed the new one.
        clearSession();
        mService = new OWAServiceImpl(context, qsiClient, springClient);
        OWALogger.logDebugMessage(TAG, "Session initialized.");
    }

    /**
     * Start the session, if no session, no invitation dialog opens up.
     * An error message gets send via the OWALogger class.
     */
    public static void startSession(){
        // Without initSession this is a logged no-op; no invitation check is made.
        if (mService == null) {
            OWALogger.logDebugMessage(TAG, "Initialize the session first.");
            return;
        }
        mService.checkUserInvitation();
        OWALogger.logDebugMessage(TAG, "Session started.");
    }

    /**
     * Terminates the session, so no invitation dialog will appear when app
     * gets started next time.
     */
    public static void terminateSession(){
        if (mService == null) {
            OWALogger.logDebugMessage(TAG, "Initialize the session first.");
            return;
        }
        OWALogger.logDebugMessage(TAG, "Terminating Session.");
        // clearSession also nulls the service, so after this call startSession does nothing until
        // initSession runs again.
        clearSession();
        OWALogger.logDebugMessage(TAG, "Session terminated.");
    }

    /**
     * Destroys the session and clears the internal storage. A new session should then be
     * @see #initSession(android.content.Context, de.ixravan.mobile.qsi.QSIClient, de.ixravan.mobile.SpringMobile) created
     * to start the new session.
     */
    public static void destroySession(){
        if (mService == null) {
            OWALogger.logDebugMessage(TAG, "Session already destroyed.");
            return;
        }
        OWALogger.logDebugMessage(TAG, "Destroying Session.");
        clearSession();
        // Redundant after clearSession, which already nulls the service; it keeps the state
        // explicit if clearSession changes.
        mService = null;
        OWALogger.logDebugMessage(TAG, "Session destroyed - Initialize a new session to get started again.");
    }

    /**
     * Set logging enabled or disabled for debug purposes
     * @param enabled
     */
    public static void setDebuggingEnabled(final boolean enabled){
        OWALogger.mode = enabled ? DebugMode.ON : DebugMode.OFF;
    }

    /**
     * Wipes stored data and drops the service; it does nothing when no session exists.
     */
    private static void clearSession() {
        if(mService != null){
            mService.clear();
            mService = null;
        }
    }
}
