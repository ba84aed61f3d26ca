/*
 * Callbacks for region entry, exit and state. INSIDE (1) and OUTSIDE (0) are state values.
 */
package io.garleren.sdk.beacon;

public interface MonitorNotifier {
    public static final int INSIDE = 1;
    public static final int OUTSIDE = 0;

    public void didEnterRegion(Region region);
    public void didExitRegion(Region region);
    public void didDetermineStateForRegion(int state, Region region);
}
