/*
 * Runs the LE scan and cuts it into cycles of SCAN_CYCLE_MILLIS. The scan callback stores each
 * parsed iBeacon under its UUID-major-minor key, so a beacon heard several times in one cycle
 * appears once, with its latest reading. A handler on the main looper ends each cycle: it takes
 * and clears the stored beacons, passes them to the manager's onScanCycle, and posts itself again
 * while scanning is on.
 */
package io.garleren.sdk.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's beacon service: scans Bluetooth LE through the platform's BluetoothAdapter and hands
 * the iBeacons heard in each scan cycle to the IBeaconManager.
 */
public class IBeaconService extends Service {
    /**
     * 1.1 seconds per cycle; with EXIT_CYCLES 5, a monitored region is left after about 5.5
     * seconds without a match.
     */
    static final long SCAN_CYCLE_MILLIS = 1100;

    private final IBinder binder = new LocalBinder();
    /**
     * The main looper means endCycle, and with it every manager callback, runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the scan callback and endCycle, so every access holds its lock.
     */
    private final Map<String, IBeacon> heard = new LinkedHashMap<String, IBeacon>();
    private boolean scanning;

    public class LocalBinder extends Binder {
        IBeaconService getService() {
            return IBeaconService.this;
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            IBeacon beacon = IBeacon.fromScanData(scanRecord, rssi);
            if (beacon != null) {
                synchronized (heard) {
                    // A newer reading of the same beacon replaces the older one but keeps its
                    // place in the map's insertion order.
                    heard.put(beacon.getProximityUuid() + "-" + beacon.getMajor() + "-" + beacon.getMinor(), beacon);
                }
            }
        }
    };

    private final Runnable endCycle = new Runnable() {
        @Override
        public void run() {
            ArrayList<IBeacon> beacons;
            synchronized (heard) {
                // Copy and clear happen under one lock, so a beacon heard meanwhile goes into the
                // next cycle and is not lost.
                beacons = new ArrayList<IBeacon>(heard.values());
                heard.clear();
            }
            IBeaconManager.getInstanceForApplication(IBeaconService.this).onScanCycle(beacons);
            // After stopScanning the flag is false, so no further cycle is posted.
            if (scanning) {
                handler.postDelayed(this, SCAN_CYCLE_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopScanning();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    void startScanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second call while scanning does nothing; if startLeScan returns false, scanning stays
        // false and no cycle is posted.
        if (!scanning && adapter != null && adapter.startLeScan(scanCallback)) {
            scanning = true;
            handler.postDelayed(endCycle, SCAN_CYCLE_MILLIS);
        }
    }

    @SuppressWarnings("deprecation")
    void stopScanning() {
        if (scanning) {
            scanning = false;
            // The pending cycle end is removed, so no cycle ends after the stop.
            handler.removeCallbacks(endCycle);
            BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        }
    }
}
