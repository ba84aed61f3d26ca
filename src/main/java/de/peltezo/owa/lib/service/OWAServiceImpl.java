/*
 * Runs the survey invitation flow as a chain of asynchronous QSI calls. checkUserInvitation
 * fetches the app info and saves it, which triggers the device id fetch, which in turn triggers
 * the next-check request. If the next-check payload is non-empty and its delta allows asking, the
 * parsed sample is reported as an INVITATION measure point. The service then schedules the next
 * check, builds the survey URL, reports SHOW and posts the dialog to the main thread. Two flags
 * keep next-check requests and setNextCheck calls from overlapping. The class also acts as the
 * vendor adapter handed to DialogBuilder.
 */
package de.peltezo.owa.lib.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import de.peltezo.owa.lib.Constants;
import de.peltezo.owa.lib.model.SampleConfiguration;
import de.peltezo.owa.lib.service.adapter.OWAServiceVendorAdapter;
import de.peltezo.owa.lib.utils.DataStorage;
import de.peltezo.owa.lib.utils.JSONParser;
import de.peltezo.owa.lib.utils.OWALogger;
import de.peltezo.owa.lib.utils.URLBuilder;
import de.peltezo.owa.lib.view.DialogBuilder;
import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Implementation for the OWAService
 */
public class OWAServiceImpl implements OWAService, OWAServiceVendorAdapter {
    private static final String TAG = OWAServiceImpl.class.getCanonicalName();

    private final Context context;
    private final QSIClient qsiClient;
    private final SpringMobile springMobile;
    /**
     * True while a setNextCheck call is pending. Both of its callbacks set it back to false.
     */
    private AtomicBoolean ncBusy;
    /**
     * True from the start of getNextCheck until a success or error path resets it. While it is
     * set, requestNextCheck does nothing.
     */
    private AtomicBoolean gncBusy;

    public OWAServiceImpl(final Context context, final QSIClient qsiClient, final SpringMobile springMobile){
        this.context = context;
        this.qsiClient = qsiClient;
        this.springMobile = springMobile;
        ncBusy = new AtomicBoolean(false);
        gncBusy = new AtomicBoolean(false);
    }

    @Override
    public void clear(){
        // OWASurveySession calls this before it replaces or drops the service, so stored app info
        // and the device id do not carry over.
        DataStorage.clearData(context);
    }

    @Override
    public void checkUserInvitation() {
        // This only starts the chain. Each step triggers the next from its success callback, so an
        // error at any step ends the chain and no invitation appears.
        requestAppInfo();
    }

    private void requestNextCheck(){
        // Skips the request entirely while an earlier getNextCheck has not finished.
        if (!gncBusy.get()) {
            gncBusy.set(true);
            qsiClient.getNextCheck(new QSIClient.Callback<QSIClient.Nextcheck>() {
                @Override
                public void success(QSIClient.Nextcheck result) {
                    SampleConfiguration sample = null;
                    String payload = result.getPayLoad();
                    OWALogger.logDebugMessage(TAG, "Response: " + payload);
                    // A null or empty payload, or a positive delta, ends in the "locked or not in
                    // the sample" log and resets gncBusy.
                    if (payload != null && !payload.equals("") && isAllowedToAsk(result)) {
                        try {
                            sample = JSONParser.parseSamplePayload(context, payload);
                            // an always comes from the stored product name, replacing anything the
                            // parser set.
                            sample.setAn(DataStorage.getStringValue(context, Constants.DISPLAYNAME));
                        } catch (JSONException je) {
                            OWALogger.logErrorMessage(TAG, je.getMessage());
                            // gncBusy is reset, so a later requestNextCheck asks again.
                            gncBusy.set(false);
                            return;
                        } catch (Exception e) {
                            // Other errors leave sample null or partly set; a null sample skips
                            // the invitation and resets gncBusy.
                            OWALogger.logErrorMessage(TAG, e.getMessage());
                        }
                        if (sample != null) {
                            // If an earlier setNextCheck is still pending, this sample is dropped:
                            // no measure points are sent and no dialog is shown.
                            if (ncBusy.get()){
                                OWALogger.logDebugMessage(TAG, "SetNextcheck is currently busy");
                                gncBusy.set(false);
                                return; //previous NC is still executing
                            }
                            ncBusy.set(true);
                            // INVITATION is sent before setNextCheck starts and before the URL is
                            // built, so it carries the parsed timestamp, role, sample id and an.
                            sendMeasurePoint(MeasurePointType.INVITATION, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getAn());
                            // setNextCheck runs asynchronously, and the dialog is shown without
                            // waiting for its result.
                            qsiClient.setNextCheck(sample.getNc(), new QSIClient.Callback<Void>() {
                                @Override
                                public void success(Void aVoid) {
                                    ncBusy.set(false);
                                    OWALogger.logDebugMessage(TAG, "Success setNextcheck");
                                }

                                @Override
                                public void error(Throwable throwable) {
                                    ncBusy.set(false);
                                    OWALogger.logErrorMessage(TAG, "Failed setNextcheck");
                                }
                            });
                            // buildSurveyURL reads getSurveyUrl as its base, so the dialog must
                            // use the sample only after this overwrite.
                            sample.setSurveyUrl(buildSurveyURL(sample));
                            // A final copy is needed because the Runnable cannot capture sample,
                            // which is assigned inside the try block.
                            final SampleConfiguration uiSample = sample;
                            sendMeasurePoint(MeasurePointType.SHOW, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getAn());

                            // The flag is reset before the dialog is posted, so another check may
                            // start while this dialog is still pending.
                            gncBusy.set(false);
                            // Posting to the main looper builds and shows the dialog on the main
                            // thread, whatever thread runs this callback.
                            Handler dialogHandler = new Handler(Looper.getMainLooper());
                            Runnable dialogRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DialogBuilder dialogBuilder = DialogBuilder.createInstance(context, OWAServiceImpl.this);
                                        Dialog dialog = dialogBuilder.createAlertDialog(uiSample);
                                        OWALogger.logDebugMessage(TAG, "Showing dialogRunnable...");
                                        dialog.show();
                                    } catch (Exception e) {
                                        OWALogger.logErrorMessage(TAG, e.getMessage());
                                    }

                                }
                            };
                            dialogHandler.post(dialogRunnable);
                        } else {
                            gncBusy.set(false);
                        }
                    } else {
                        OWALogger.logDebugMessage(TAG, "User is locked or not in the sample.");
                        gncBusy.set(false);
                    }
                }

                @Override
                public void error(Throwable t) {
                    OWALogger.logErrorMessage(TAG, "An error occurred while connecting to QSI: " + t.getMessage());
                    gncBusy.set(false);
                }
            });
        }
    }

    private void requestAppInfo(){
        qsiClient.getAppInfo(new QSIClient.Callback<QSIClient.AppInfo>() {
            @Override
            public void success(QSIClient.AppInfo result) {
                OWALogger.logDebugMessage(TAG, "Successfully retrieved app info with identifier: " + result.getAppName() + " - library version: " + result.getLibraryVersion() + " - site: " + result.getSiteName());

                // These stored values are what buildSurveyURL and sendMeasurePoint read later.
                DataStorage.setValue(context, Constants.APP_IDENTIFIER, result.getAppName());
                DataStorage.setValue(context, Constants.LIB_VERSION, result.getLibraryVersion());
                DataStorage.setValue(context, Constants.APP_VERSION, result.getAppVersion());
                DataStorage.setValue(context, Constants.SITE, result.getSiteName());
                DataStorage.setValue(context, Constants.DISPLAYNAME, result.getProductName());

                // The device id is requested only after the app info is saved.
                requestDeviceInfo();
            }

            @Override
            public void error(Throwable t) {
                // Nothing further is requested here, so the invitation chain stops.
                OWALogger.logErrorMessage(TAG, "An error occured while retrieving application name: " + t.getMessage());
            }
        });
    }

    private void requestDeviceInfo(){
        qsiClient.getDeviceIdentifier(new QSIClient.Callback<String>() {
            @Override
            public void success(String result) {
                OWALogger.logDebugMessage(TAG, "save device identifier: " + result);
                DataStorage.setValue(context, Constants.DEVICE_ID, result);
                // The next check starts only after the device id is stored, so the URL and measure
                // points can include it.
                requestNextCheck();
            }

            @Override
            public void error(Throwable t) {
                OWALogger.logErrorMessage(TAG, "An error occured while retrieving device id: " + t.getMessage());
            }
        });
    }

    private String buildSurveyURL(final SampleConfiguration sample){
        String appIdentifier = DataStorage.getStringValue(context, Constants.APP_IDENTIFIER);
        String deviceId = DataStorage.getStringValue(context, Constants.DEVICE_ID);
        String libVersion = DataStorage.getStringValue(context, Constants.LIB_VERSION);
        String site = DataStorage.getStringValue(context, Constants.SITE);

        URLBuilder urlBuilder = new URLBuilder()
                .setLibVersion(libVersion)
                .setAppName(appIdentifier)
                .setDeviceId(deviceId)
                .setSite(site)
                .setSampleID(sample.getSampleId())
                .setTimeStamp(sample.getTimestamp())
                .setBaseUrl(sample.getSurveyUrl())
                .setAn(sample.getAn());

        String backLink = appIdentifier.toLowerCase() + "://back";
        // The back link is added to the URL only when some activity on the device can handle it.
        if(backLinkIntentAvailable(backLink)){
            urlBuilder.setBackLink(backLink);
        }

        return urlBuilder.build();
    }

    private boolean backLinkIntentAvailable(String backLink) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> info = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(backLink)), 0);
        // Any activity that resolves the VIEW intent counts, because the query uses no flags.
        return info.size() > 0;
    }

    private boolean isAllowedToAsk(QSIClient.Nextcheck nextcheck){
        // Asking is allowed when delta is zero or negative. A delta of 0 allows it; a delta of 5
        // blocks it.
        return nextcheck.getDelta() <= 0;
    }

    @Override
    public void sendMeasurePoint(MeasurePointType what, String timestamp, String role, String sampleId,String an) {
        String deviceID = DataStorage.getStringValue(context, Constants.DEVICE_ID);
        String libVersion = DataStorage.getStringValue(context, Constants.LIB_VERSION);
        String site = DataStorage.getStringValue(context, Constants.SITE);
        // Only the timestamp and device id are replaced by "" when null. A null libVersion, site,
        // role, sampleId or an prints as "null" in the text.
        timestamp = timestamp == null ? "" : timestamp;
        deviceID = deviceID == null ? "" : deviceID;

        OWALogger.logInfoMessage(TAG, "Measure Event: " + what.toString(timestamp, deviceID, libVersion, site, role, sampleId,an));

        Map<String,Object> map = new HashMap<>();
        // Each event is a one-entry map under "cp", committed to SpringMobile.
        map.put("cp", what.toString(timestamp, deviceID, libVersion, site, role, sampleId,an));
        springMobile.commit(map);
    }

    /**
     * These getters expose the constructor's objects to holders of this object as an
     * OWAServiceVendorAdapter, such as the DialogBuilder created in the dialog runnable.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public QSIClient getQsiClient() {
        return qsiClient;
    }

    @Override
    public SpringMobile getSpringMobile() {
        return springMobile;
    }
}
