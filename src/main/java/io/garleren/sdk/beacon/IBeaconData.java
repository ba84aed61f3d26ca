/*
 * Beacon data holder with coordinates, string key-value pairs, a dirty flag, and a sync that
 * reports through a notifier.
 */
package io.garleren.sdk.beacon;

public interface IBeaconData {
    public Double getLatitude();
    public Double getLongitude();
    public void setLatitude(Double latitude);
    public void setLongitude(Double longitude);
    public boolean isDirty();
    public void sync(IBeaconDataNotifier notifier);
    public void set(String key, String value);
    public String get(String key);
}
