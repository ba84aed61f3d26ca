/*
 * Shared manager that binds to a beacon service, watches one region per configured UUID token, and
 * posts events to the server's "/collect/event/" endpoint. bindBeacons stores the tokens and API
 * token, then binds mBeaconConsumer. When the service connects, the consumer registers both
 * notifiers and starts monitoring and ranging for each valid token. Monitor callbacks send region
 * events, with action 0 for enter and 1 for exit. Ranging results go through beaconSendRequests,
 * which reports each beacon once by key and forgets beacons missing from a later pass. Requests
 * use apiToken, so it must be set before events arrive.
 */
package io.garleren.sdk.beacon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import io.garleren.sdk.engine.KATRequestAdvertPayload;
import io.garleren.sdk.network.KATEndPoints;
import io.garleren.sdk.network.KATPostReqAsync;
import io.garleren.sdk.network.KATRequest;
import io.garleren.sdk.network.KATRequestDone;
import io.garleren.sdk.network.KATResponse;
import io.garleren.sdk.utils.KATSystemInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KATBeaconManager {

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static KATBeaconManager instance = null;
    private IBeaconManager iBeaconManager;
    /**
     * Set by bindBeacons before binding and read only when the service connects.
     */
    private ArrayList<String> mBeaconTokens;

    /**
     * Beacons already reported as entering, keyed by UUID, major and minor. While a key stays
     * here, ranging sends no further request for it.
     */
    private final HashMap<String, IBeacon> mEnterBeacons = new HashMap<String, IBeacon>();
    /**
     * Pending drops of beacons that were missing from a ranging pass, stored as key and counter.
     */
    private final HashMap<String, Integer> mExitBeacons = new HashMap<String, Integer>();

    private Context context;
    private String apiToken;
    /**
     * Picks the state sent with every request: 0 when true, 2 when false.
     */
    public boolean isApplicationOpen = false;

    private MonitorNotifier mMonitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            Log.d("GarlerenSDK", "#Beacon enter region: " + region.getProximityUuid());
            sendRegionRequestToServer(region, 0);
        }

        @Override
        public void didExitRegion(Region region) {
            Log.d("GarlerenSDK", "#Beacon exit region: " + region.getUniqueId());
            sendRegionRequestToServer(region, 1);
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            Log.d("GarlerenSDK", "#Beacon state for region: " + region.getUniqueId());
        }
    };

    private RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
            beaconSendRequests(iBeacons, region);
        }
    };

    private IBeaconConsumer mBeaconConsumer = new IBeaconConsumer() {
        @Override
        public void onIBeaconServiceConnect() {
            iBeaconManager.setMonitorNotifier(mMonitorNotifier);
            iBeaconManager.setRangeNotifier(mRangeNotifier);

            for (String token : mBeaconTokens) {
                // Lowercases the token and strips dashes and whitespace. A standard 8-4-4-4-12
                // UUID leaves 32 characters. Only the length is checked, and tokens of any other
                // length are skipped without a log entry.
                String dashlessUuid = token.toLowerCase().replaceAll("[\\-\\s]", "");

                if (dashlessUuid.length() == 32) {
                    try {
                        // The region uses the unmodified token as both id and UUID, with null
                        // major and minor.
                        iBeaconManager.startMonitoringBeaconsInRegion(new Region(token, token, null, null));
                    } catch (RemoteException e) {
                        Log.e("GarlerenSDK", "#Beacon beaconError: " + e.getMessage());
                    }

                    // Uses its own try block, so a failure to start monitoring still lets ranging
                    // start.
                    try {
                        iBeaconManager.startRangingBeaconsInRegion(new Region(token, token, null, null));
                    } catch (RemoteException e) {
                        Log.e("GarlerenSDK", "#Beacon beaconError: " + e.getMessage());
                    }
                }
            }
        }

        @Override
        public Context getApplicationContext() {
            return context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection connection) {
            // Unbinds only when the connection is non-null and the service is bound. Any exception
            // from unbinding is logged rather than thrown.
            if (connection != null && iBeaconManager != null && iBeaconManager.getIsServiceBound()) {
                try {
                    getApplicationContext().unbindService(connection);
                } catch (Exception e) {
                    Log.e("GarlerenSDK", "#Beacon unbindService: " + e.getMessage());
                }
            }
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection,
                                   int mode) {
            return getApplicationContext().bindService(intent, connection, mode);
        }
    };

    public static KATBeaconManager getInstance(Context context) {
        if (instance == null) {
            instance = new KATBeaconManager(context);
            // Runs once, together with the first construction.
            KATSystemInformation.initSettings(context);
        }

        return instance;
    }

    protected KATBeaconManager(Context context) {
        // The application context, so a static instance keeps no activity alive.
        this.context = context.getApplicationContext();
        iBeaconManager = IBeaconManager.getInstanceForApplication(context.getApplicationContext());
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    //Stops scanning for beacons
    public void stop() {
        try {
            iBeaconManager.stopScan();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void bindBeacons(ArrayList<String> beaconIDs, String apiToken) {
        // Without BLE support the call does nothing: the tokens and API token are not stored and
        // no bind happens.
        if (KATSystemInformation.canDoBle(context) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mBeaconTokens = beaconIDs;
            this.apiToken = apiToken;
            Log.d("GarlerenSDK", "#Beacon bind");

            // The isBound check keeps repeated calls from binding the consumer twice.
            if (!iBeaconManager.isBound(mBeaconConsumer))
                iBeaconManager.bind(mBeaconConsumer);
        }
    }

    public void unbindBeacons() {
        // Unbinding also requires both Bluetooth permissions. Without them it only logs the
        // message below.
        if (context != null && KATSystemInformation.canDoBle(context) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            PackageManager pm = context.getPackageManager();
            int hasPerm = pm.checkPermission(
                    Manifest.permission.BLUETOOTH,
                    context.getPackageName());
            int hasPerm2 = pm.checkPermission(
                    Manifest.permission.BLUETOOTH_ADMIN,
                    context.getPackageName());
            if (hasPerm == PackageManager.PERMISSION_GRANTED && hasPerm2 == PackageManager.PERMISSION_GRANTED) {

                Log.d("GarlerenSDK", "#Beacon unbind");

                if (iBeaconManager.isBound(mBeaconConsumer))
                    iBeaconManager.unBind(mBeaconConsumer);
            } else {
                Log.d("GarlerenSDK", "YOU NEED TO ADD BLUETOOTH AND BLUETOOTH ADMIN PERMISSION IN THE MANIFEST");
            }
        }
    }

    /**
     * Beacon monitoring methods
     */
    private void beaconSendRequests(Collection<IBeacon> iBeacons, Region region) {
        // Copied to a list because it is iterated again inside the loop over entered beacons
        // below.
        ArrayList<IBeacon> beacons = new ArrayList<>(iBeacons);
        for (IBeacon beacon : beacons) {
            String key = keyForBeacon(beacon);

            if (!mEnterBeacons.containsKey(key)) {
                // Ranging only ever sends action 0 (enter), and only the first time a key appears.
                sendBeaconRequestToServer(beacon, region, 0);
                mEnterBeacons.put(key, beacon);
                Log.d("GarlerenSDK", "#Make send " + key);
            }

            // Seeing the beacon again with a non-zero RSSI cancels its pending drop.
            if (beacon.getRssi() != 0 && mExitBeacons.containsKey(key)) {
                mExitBeacons.remove(key);
            }
        }

        try {
            for (final Iterator<Map.Entry<String, IBeacon>> it = mEnterBeacons.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, IBeacon> pairs = it.next();
                String key = keyForBeacon(pairs.getValue());

                boolean isActive = false;
                for (IBeacon beacon : beacons) {
                    if (key.equalsIgnoreCase(keyForBeacon(beacon))) {
                        isActive = true;
                        break;
                    }
                }

                // A beacon missing from this pass gets counter 2.
                if (!isActive && !mExitBeacons.containsKey(key)) {
                    mExitBeacons.put(key, 2);
                }
            }

            for (final Iterator<Map.Entry<String, Integer>> it = mExitBeacons.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Integer> pairs = it.next();

                String beaconId = pairs.getKey();
                int current = pairs.getValue();

                // A counter of 2 drops the beacon from both maps in the same pass. For example,
                // beacon A is reported, is absent next pass, and is removed. If A returns later,
                // it is reported as entering again.
                if (current >= 2) {
                    it.remove();
                    mEnterBeacons.remove(beaconId);
                } else if (current < 2) {
                    // Putting a new value for an existing key leaves the map's structure
                    // unchanged, so the iteration continues. The only removal goes through the
                    // iterator.
                    mExitBeacons.put(beaconId, current + 1);
                }
            }
        } catch (ConcurrentModificationException e) {

        }
    }

    private String keyForBeacon(IBeacon beacon) {
        // For major 1 and minor 7 the key is the UUID followed by "-1-7".
        return beacon.getProximityUuid() + "-" + beacon.getMajor() + "-" + beacon.getMinor();
    }

    private void sendBeaconRequestToServer(IBeacon iBeacon, Region region, int action) {
        KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);
        {
            // The accuracy double is narrowed to float.
            requestBeaconRegion.setAccuracy((float) iBeacon.getAccuracy());
            requestBeaconRegion.setActionType(action);
            requestBeaconRegion.setMajor(iBeacon.getMajor());
            requestBeaconRegion.setMinor(iBeacon.getMinor());
            requestBeaconRegion.setProximity(iBeacon.getProximity());
            // The region's UUID is uppercased, so regionId matches the form sent by region events.
            requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());
            requestBeaconRegion.setRssi(iBeacon.getRssi());
            requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);
        }

        sendRequest(requestBeaconRegion);
    }

    private void sendRegionRequestToServer(Region region, int action) {
        KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);
        {
            requestBeaconRegion.setActionType(action);
            // A null major or minor (a region matching any value) is sent as 0.
            requestBeaconRegion.setMajor(region.getMajor() != null ? region.getMajor().intValue() : 0);
            requestBeaconRegion.setMinor(region.getMinor() != null ? region.getMinor().intValue() : 0);
            requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());
            requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);
        }

        sendRequest(requestBeaconRegion);
    }

    private void sendRequest(KATRequestAdvertPayload payload) {
        // Each event is a separate POST to the base URL plus "/collect/event/", authorized with
        // the current apiToken.
        KATRequest requestObject = new KATRequest(payload, KATEndPoints.baseURL(context) + "/collect/event/", null);

        // Both callbacks are empty, so the response to the POST is discarded.
        KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {

            @Override
            public void KATRequestSuccess(KATResponse response) {
            }

            @Override
            public void KATRequestFailed(int responseCode, String errorMessage) {
            }
        });

        request.execute(requestObject);
    }
}
