/*
 * Handles the client side of a link to a seat once a connection is started. A connection triggers
 * service discovery. Discovery finds the rx characteristic of the seat's service and turns on its
 * notifications. Each later rx notification is decoded as UTF-8 and handed to the event sink held
 * by the shared bridge. The steps must run in that order, because discovery needs a connection and
 * notifications only arrive after the descriptor write.
 */
package app.ble;

import io.flutter.plugin.common.EventChannel;
import kotlin.text.Charsets;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

/**
 * Central ("bar") connection: discovers the seat's service, turns on notifications from rx and
 * sends each notified message on to the Dart side.
 */
public final class BleGattCallback extends BluetoothGattCallback {
    public final BleGattBridge bridge;
    public final int kind;

    public BleGattCallback(BleGattBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d("BleGattBridge", "Connected to seat");
            // Discovery runs asynchronously, and its result comes back through
            // onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("BleGattBridge", "Disconnected from seat");
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"));
        // When the service is absent, rx is null too, so one check covers both cases.
        BluetoothGattCharacteristic rx = service != null ? service.getCharacteristic(UUID.fromString("550e8402-e29b-41d4-a716-446655440000")) : null;
        if (rx == null) {
            Log.e("BleGattBridge", "Seat has no rx characteristic");
            return;
        }
        // The local switch routes rx notifications to onCharacteristicChanged, but the seat only
        // sends them once the descriptor below is written.
        gatt.setCharacteristicNotification(rx, true);
        BluetoothGattDescriptor cccd = rx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Notifications from any other characteristic, or with no value, are dropped.
        if (!characteristic.getUuid().equals(UUID.fromString("550e8402-e29b-41d4-a716-446655440000")) || value == null) return;
        String message = new String(value, Charsets.UTF_8);
        Log.d("BleGattBridge", "Received seat message: " + message);
        // The field is read only once, so a cancel that clears it after the check cannot cause a
        // call on null.
        EventChannel.EventSink listener = bridge.eventSink;
        if (listener != null) {
            listener.success(message);
        }
    }
}
