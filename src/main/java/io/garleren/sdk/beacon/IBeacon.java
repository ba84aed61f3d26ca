package io.garleren.sdk.beacon;

import java.util.Locale;

/**
 * A beacon heard, made from an iBeacon advertisement.
 */
public class IBeacon {
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    protected IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Finds the iBeacon data in an advertisement: company id 0x004C, type 0x02 0x15, a 16-byte
     * UUID, major, minor and the transmit power at one metre.
     *
     * @return null where the advertisement is not an iBeacon's
     */
    public static IBeacon fromScanData(byte[] scanData, int rssi) {
        // Every offset is tried because the block need not start at a fixed place. i + 25 keeps
        // all 25 bytes inside the array.
        for (int i = 0; scanData != null && i + 25 <= scanData.length; i++) {
            // The company id is little-endian, so 0x4C comes before 0x00.
            if (scanData[i] == 0x4C && scanData[i + 1] == 0x00 && scanData[i + 2] == 0x02 && scanData[i + 3] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int b = 0; b < 16; b++) {
                    // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 form.
                    if (b == 4 || b == 6 || b == 8 || b == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format(Locale.US, "%02x", scanData[i + 4 + b] & 0xFF));
                }
                // Major and minor are big-endian, from 0 to 65535: bytes 0x01 0x02 give 258.
                int major = (scanData[i + 20] & 0xFF) << 8 | (scanData[i + 21] & 0xFF);
                int minor = (scanData[i + 22] & 0xFF) << 8 | (scanData[i + 23] & 0xFF);
                // The power byte stays signed, so 0xC5 gives -59.
                return new IBeacon(uuid.toString(), major, minor, scanData[i + 24], rssi);
            }
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The distance in metres estimated from rssi and the transmit power; -1 where rssi is 0.
     */
    public double getAccuracy() {
        if (rssi == 0) {
            return -1.0;
        }
        // Both values are negative dBm, so the ratio is positive. rssi -59 with txPower -59 gives
        // 1.0 and about 1.01 m; rssi -30 gives about 0.001 m.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    public int getProximity() {
        double accuracy = getAccuracy();
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        }
        // Under 0.5 m counts as immediate, up to 4 m as near, beyond that as far.
        if (accuracy < 0.5) {
            return PROXIMITY_IMMEDIATE;
        }
        return accuracy <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
    }
}
