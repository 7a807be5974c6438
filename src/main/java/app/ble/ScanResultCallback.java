package app.ble;

import kotlin.text.Charsets;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.Arrays;

/**
 * Central ("bar") scan: connects to the seat whose scan response carries this session's id as
 * manufacturer data under id 1.
 */
public final class ScanResultCallback extends ScanCallback {
    public final BleGattBridge bridge;
    public final int kind;

    public ScanResultCallback(BleGattBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] sessionId = record != null ? record.getManufacturerSpecificData(1) : null;
        String localName = bridge.localName;
        // Only the first client connection counts; later results are ignored.
        if (sessionId == null || localName == null || bridge.gatt != null) return;
        String wanted = localName.length() > 20 ? localName.substring(0, 20) : localName;
        if (!Arrays.equals(sessionId, wanted.getBytes(Charsets.UTF_8))) return;
        Log.d("BleGattBridge", "Found seat: " + result.getDevice().getAddress());
        bridge.scanner.stopScan(this);
        bridge.gatt = result.getDevice().connectGatt(bridge.activity, false, bridge.gattCallback);
    }

    @Override
    public final void onScanFailed(int errorCode) {
        Log.e("BleGattBridge", "Scan failed: " + errorCode);
    }
}
