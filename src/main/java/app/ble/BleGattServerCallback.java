/*
 * Relays Android GATT server events into a shared bridge object. Connection changes set or clear
 * the bridge's current device. Writes to one fixed characteristic are decoded as UTF-8 text,
 * passed to the bridge's Flutter event sink, and acknowledged through the bridge's GATT server.
 * Forwarding and replying are skipped while the sink or server is null.
 */
package app.ble;

import io.flutter.plugin.common.EventChannel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

public final class BleGattServerCallback extends BluetoothGattServerCallback {
    public final BleGattBridge bridge;

    public BleGattServerCallback(BleGattBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Intermediate states leave connectedDevice unchanged, and a second connection overwrites
        // the stored device.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d("BleGattBridge", "Device connected: " + (device != null ? device.getAddress() : null));
            bridge.connectedDevice = device;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("BleGattBridge", "Device disconnected: " + (device != null ? device.getAddress() : null));
            // Cleared on any disconnect, whichever device it reports.
            bridge.connectedDevice = null;
        }
    }

    @Override
    public final void onCharacteristicWriteRequest(
            BluetoothDevice device,
            int requestId,
            BluetoothGattCharacteristic characteristic,
            boolean preparedWrite,
            boolean responseNeeded,
            int offset,
            byte[] value) {

        // A null characteristic gives a null UUID, which never matches, so no response is sent.
        UUID characteristicUuid = characteristic != null ? characteristic.getUuid() : null;
        // Only writes to the control characteristic are handled
        if (!Intrinsics.areEqual(characteristicUuid, UUID.fromString("550e8401-e29b-41d4-a716-446655440000"))) return;
        if (value != null) {
            // The whole payload is decoded at once; offset and preparedWrite play no part.
            String message = new String(value, Charsets.UTF_8);
            Log.d("BleGattBridge", "Received control message: " + message);
            EventChannel.EventSink listener = this.bridge.eventSink;
            if (listener != null) {
                listener.success(message);
            }
        }
        if (responseNeeded) {
            BluetoothGattServer server = this.bridge.gattServer;
            if (server != null) {
                // Sent even when value was null, echoing the request offset with no payload.
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            }
        }
    }
}
