/*
 * Single callback that delivers a beacon, its data and an exception from a sync.
 */
package io.garleren.sdk.beacon;

import io.garleren.sdk.beacon.client.DataProviderException;

public interface IBeaconDataNotifier {
    public void iBeaconDataUpdate(IBeacon beacon, IBeaconData data, DataProviderException exception);
}
