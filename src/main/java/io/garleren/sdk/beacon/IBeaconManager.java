/*
 * Keeps one shared manager, the consumers bound to the beacon service and the monitored and ranged
 * region lists. bind registers one ServiceConnection per consumer. Once it connects, the service
 * field is set, and the start and stop calls work only from then on, since checkBound throws
 * RemoteException before that. The service calls onScanCycle at the end of each cycle: ranged
 * regions get their matching beacons, while monitored regions get an enter the first cycle they
 * match and an exit after EXIT_CYCLES cycles in a row without a match. stopScan, or unbinding the
 * last consumer, clears every region and count.
 */
package io.garleren.sdk.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds consumers to the IBeaconService and turns the beacons it hears per scan cycle into range
 * and monitor callbacks for the monitored and ranged regions.
 */
public class IBeaconManager {
    /**
     * Cycles without a beacon after which a monitored region counts as left.
     */
    static final int EXIT_CYCLES = 5;

    /**
     * Created lazily on the first call; the context passed in is not kept.
     */
    private static IBeaconManager client;

    /**
     * The connection is kept so that unBind can hand the same object to unbindService; binding a
     * consumer again replaces its entry.
     */
    private final Map<IBeaconConsumer, ServiceConnection> consumers = new HashMap<IBeaconConsumer, ServiceConnection>();
    /**
     * Plain lists, so a region added twice is checked twice in each cycle.
     */
    private final List<Region> monitoredRegions = new ArrayList<Region>();
    private final List<Region> rangedRegions = new ArrayList<Region>();
    /**
     * Missed-cycle count of each monitored region that is currently inside; no key means outside
     * or never seen. Region keeps Object's equals and hashCode, so the key is the very instance
     * passed in.
     */
    private final Map<Region, Integer> missedCycles = new HashMap<Region, Integer>();
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;
    /**
     * Set on connect and cleared on disconnect or when the last consumer unbinds.
     */
    private IBeaconService service;

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (client == null) {
            client = new IBeaconManager();
        }
        return client;
    }

    protected IBeaconManager() {
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    /**
     * Binds the consumer to the beacon service through its own bindService; once connected, its
     * onIBeaconServiceConnect runs.
     */
    public void bind(final IBeaconConsumer consumer) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds because IBeaconService.onBind returns its LocalBinder.
                service = ((IBeaconService.LocalBinder) binder).getService();
                // The service is set first, so the consumer can start monitoring or ranging inside
                // this callback.
                consumer.onIBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // The consumer is stored before binding, so unBind finds it even if the connection never
        // comes up.
        consumers.put(consumer, connection);
        consumer.bindService(new Intent(consumer.getApplicationContext(), IBeaconService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public void unBind(IBeaconConsumer consumer) {
        ServiceConnection connection = consumers.get(consumer);
        if (connection != null) {
            consumer.unbindService(connection);
            consumers.remove(consumer);
            // Only the last consumer to leave stops scanning; while others stay bound, scanning
            // goes on.
            if (consumers.isEmpty()) {
                stopScanning();
                service = null;
            }
        }
    }

    public boolean isBound(IBeaconConsumer consumer) {
        return consumers.containsKey(consumer);
    }

    public boolean getIsServiceBound() {
        return service != null;
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.add(region);
        // Has no effect when the service is already scanning.
        service.startScanning();
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.add(region);
        service.startScanning();
    }

    public void stopScan() throws RemoteException {
        checkBound();
        stopScanning();
    }

    private void stopScanning() {
        if (service != null) {
            service.stopScanning();
        }
        // The regions are dropped as well, so scanning again needs new start calls.
        monitoredRegions.clear();
        rangedRegions.clear();
        missedCycles.clear();
    }

    private void checkBound() throws RemoteException {
        if (service == null) {
            throw new RemoteException("The beacon service is not bound");
        }
    }

    /**
     * Called by the service at the end of each scan cycle with the beacons heard in it.
     */
    void onScanCycle(List<IBeacon> heard) {
        // Iterates over copies, so a notifier may start or stop regions inside its callback
        // without a ConcurrentModificationException.
        for (Region region : new ArrayList<Region>(rangedRegions)) {
            List<IBeacon> inRegion = new ArrayList<IBeacon>();
            for (IBeacon beacon : heard) {
                if (region.matchesIBeacon(beacon)) {
                    inRegion.add(beacon);
                }
            }
            // Ranging reports on every cycle, with an empty list when nothing matched.
            if (rangeNotifier != null) {
                rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
        for (Region region : new ArrayList<Region>(monitoredRegions)) {
            boolean seen = false;
            for (IBeacon beacon : heard) {
                // Checks every beacon; a single match is enough to count the region as seen.
                seen |= region.matchesIBeacon(beacon);
            }
            Integer missed = missedCycles.get(region);
            if (seen) {
                missedCycles.put(region, 0);
                // Enter fires only when the region had no count, that is, the first time it is
                // seen or after an exit; a region that is already inside just has its count reset
                // to 0.
                if (missed == null && monitorNotifier != null) {
                    monitorNotifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
                    monitorNotifier.didEnterRegion(region);
                }
            } else if (missed != null && missed + 1 >= EXIT_CYCLES) {
                missedCycles.remove(region);
                if (monitorNotifier != null) {
                    monitorNotifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
                    monitorNotifier.didExitRegion(region);
                }
            } else if (missed != null) {
                // A region never seen has no count and stays silent while it is missing.
                missedCycles.put(region, missed + 1);
            }
        }
    }
}
