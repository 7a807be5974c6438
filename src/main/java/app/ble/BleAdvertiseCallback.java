/*
 * Logs the outcome of starting BLE advertising under the BleGattBridge tag: failures at error
 * level with the platform error code, success at debug level.
 */
package app.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

public final class BleAdvertiseCallback extends AdvertiseCallback {
    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartFailure(int errorCode) {
        Log.e("BleGattBridge", "Advertising failed: " + errorCode);
    }

    @Override // android.bluetooth.le.AdvertiseCallback
    public final void onStartSuccess(AdvertiseSettings settings) {
        Log.d("BleGattBridge", "Advertising started successfully");
    }
}
