/*
 * A deferred action that starts a BLE session on a BleGattBridge when invoked. It first records
 * the session id as the bridge's local name. It then either scans as central for the role "bar" or
 * starts the peripheral for any other role. Finally it reports success on the Flutter result.
 * Implementing Function0 lets it be handed to code that runs it later.
 */
package app.ble;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

public final class BleSessionStarter implements Function0<Unit> {
    public final MethodChannel.Result completion;
    public final BleGattBridge bridge;
    public final String role;
    public final String sessionId;

    public BleSessionStarter(BleGattBridge bridge, String sessionId, String role, MethodChannel.Result completion) {
        this.bridge = bridge;
        this.sessionId = sessionId;
        this.role = role;
        this.completion = completion;
    }

    @Override
    public final Unit invoke() {
        bridge.localName = sessionId;
        Log.d("BleGattBridge", "Starting BLE session: " + sessionId + " as " + role);
        // Role matching is exact and case-sensitive, so anything other than "bar" ends in
        // peripheral mode.
        if (role.equals("bar")) {
            bridge.role = "bar";
            Log.d("BleGattBridge", "Starting as central (Bar)");
            BluetoothAdapter adapter = bridge.bluetoothAdapter;
            // With no adapter the scanner stays null and no scan starts, yet success is still
            // reported below.
            BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
            bridge.scanner = scanner;
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // The filter limits results to advertisers of this single service UUID; low-latency
            // mode favours faster discovery over power use.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("550e8400-e29b-41d4-a716-446655440000")).build();
            if (scanner != null) {
                scanner.startScan(CollectionsKt.listOf(filter), settings, bridge.scanCallback);
            }
        } else if (role.equals("seat")) {
            bridge.startPeripheral();
        } else {
            Log.e("BleGattBridge", "Unknown role: " + role + ", defaulting to seat");
            bridge.startPeripheral();
        }
        // Success is sent after every branch, including the unknown-role fallback, so this result
        // does not tell the caller which mode started.
        this.completion.success(null);
        return Unit.INSTANCE;
    }
}
