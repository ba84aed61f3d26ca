/*
 * Callback contract: told when the beacon service connects, and binds or unbinds service
 * connections through its own context.
 */
package io.garleren.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
    public void onIBeaconServiceConnect();
    public boolean bindService(Intent intent, ServiceConnection connection, int mode);
    public void unbindService(ServiceConnection connection);
    public Context getApplicationContext();
}
