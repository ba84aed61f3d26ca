/*
 * Checks that the beacon manager scans only for well-formed bound UUIDs and reports enter events
 * with the bound token to the events server. Bluetooth LE is switched on in the package manager,
 * the beacon service is bound through Robolectric, and scan results are fed straight to the
 * callback registered with the shadow adapter. Ends by checking that stop() removes that callback.
 */
package io.garleren.sdk.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import replacement.ReplacementServer;
import replacement.TestServer;

@RunWith(RobolectricTestRunner.class)
public class KATBeaconManagerTest {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** Flags, then the manufacturer data of an iBeacon: 0x004C, 0x02 0x15, UUID, major, minor, power. */
    private static byte[] advertisement(int major, int minor) {
        // 9 prefix bytes, 16 UUID bytes, 2 major, 2 minor and 1 power byte make 30.
        byte[] bytes = new byte[30];
        System.arraycopy(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, bytes, 0, 9);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, so the dashless 32-digit UUID fills bytes
            // 9 to 24.
            bytes[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are big-endian: major 1 gives 0x00 then 0x01, minor 2 gives 0x00 then
        // 0x02.
        bytes[25] = (byte) (major >> 8);
        bytes[26] = (byte) major;
        bytes[27] = (byte) (minor >> 8);
        bytes[28] = (byte) minor;
        bytes[29] = (byte) -59;
        return bytes;
    }

    private static void idle() {
        // Advances the main looper's clock by 2 s, running delayed tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void beaconOfABoundUuidBringsEnterEventsWithTheToken() throws Exception {
        ReplacementServer server = TestServer.start("");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Binding to IBeaconService hands back the binder of a service Robolectric created, so the
        // manager's bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IBeaconService.class),
                Robolectric.setupService(IBeaconService.class).onBind(null));
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        KATBeaconManager manager = KATBeaconManager.getInstance(app);
        try {
            // Not 32 hex digits: nothing is monitored, so no scan starts.
            manager.bindBeacons(new ArrayList<String>(Arrays.asList("e2c56db5-dffb")), "token-1");
            idle();
            assertEquals(0, adapter.getLeScanCallbacks().size());
            // Clears the rejected binding before the valid UUID is bound.
            manager.unbindBeacons();

            manager.bindBeacons(new ArrayList<String>(Arrays.asList(UUID)), "token-1");
            idle();
            assertEquals(1, adapter.getLeScanCallbacks().size());
            // The device is null and rssi is -60, which reappears in the beacon's enter event.
            adapter.getLeScanCallbacks().iterator().next().onLeScan(null, -60, advertisement(1, 2));
            idle();
            // Two events: one for the region, one for the beacon.
            TestServer.await(server.events, 2);
            String events = server.events.toString();
            // The region's enter and the beacon's enter.
            assertTrue(events, events.matches(".*Token token-1 \\{[^}]*\"actionType\":0,\"major\":0,\"minor\":0,"
                    + "\"proximity\":0,\"regionId\":\"" + UUID.toUpperCase() + "\",\"rssi\":0.*"));
            // The beacon event carries major 1 and minor 2 from the advertisement, the region id
            // in upper case and the scan's rssi.
            assertTrue(events, events.matches(".*Token token-1 \\{[^}]*\"actionType\":0,\"major\":1,\"minor\":2,"
                    + "\"proximity\":2,\"regionId\":\"" + UUID.toUpperCase() + "\",\"rssi\":-60.*"));

            manager.stop();
            // After stop() no scan callback is left.
            assertEquals(0, adapter.getLeScanCallbacks().size());
        } finally {
            // Unbinds in finally so the manager does not keep the UUID after a failure.
            manager.unbindBeacons();
            server.stop();
        }
    }
}
