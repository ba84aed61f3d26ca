package io.garleren.sdk.beacon;

/**
 * Beacons of one proximity UUID, narrowed to a major and minor where these are set.
 */
public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /**
     * UUIDs agree ignoring case and dashes; major and minor agree where the region sets them.
     */
    public boolean matchesIBeacon(IBeacon beacon) {
        // UUIDs match ignoring case and dashes. Major and minor unbox to int, so values such as
        // 300 compare by value.
        return dashless(proximityUuid).equals(dashless(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    private static String dashless(String uuid) {
        return uuid == null ? "" : uuid.toLowerCase().replace("-", "");
    }
}
