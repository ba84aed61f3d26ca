/*
 * Single callback that receives the beacons ranged in a region.
 */
package io.garleren.sdk.beacon;

import java.util.Collection;

public interface RangeNotifier {
    public void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region);
}
