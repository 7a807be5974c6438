/*
 * Connects a Flutter app to Android Bluetooth LE: Dart calls arrive on the "bitchat" method
 * channel, and messages go back to Dart as JSON strings through the "bitchat/events" event sink.
 * "startSession" checks runtime permissions and then hands the session to BleSessionStarter.
 * "send" routes a JSON payload by the current role, either writing it to a remote GATT
 * characteristic or notifying the connected device from the local GATT server. The scanner,
 * advertiser, client, server, connected device and role are mutable fields that the scan, client
 * and server callbacks can reach through this bridge, and "stop" releases them and sets them back
 * to null.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import androidx.core.app.ActivityCompat

import com.example.forkit_app.MainActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BleGattBridge(@JvmField val activity: MainActivity, messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {
    /**
     * Coroutines run on the main thread, where the event sink is called, and SupervisorJob keeps
     * one failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Non-null only while a Dart listener is subscribed; emissions go through ?. so an event sent
     * with no listener is dropped.
     */
    @JvmField
    var eventSink: EventChannel.EventSink? = null

    @JvmField
    var scanner: BluetoothLeScanner? = null
    var advertiser: BluetoothLeAdvertiser? = null
    @JvmField
    var gattServer: BluetoothGattServer? = null
    @JvmField
    var gatt: BluetoothGatt?= null
    @JvmField
    val bluetoothAdapter: BluetoothAdapter? = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    @JvmField
    var connectedDevice: BluetoothDevice? = null
    @JvmField
    var role: String? = null
    @JvmField
    var localName: String? = null

    val advertiseCallback = BleAdvertiseCallback()
    @JvmField
    val scanCallback = ScanResultCallback(this, 0)
    @JvmField
    val gattCallback = BleGattCallback(this, 0)
    val gattServerCallback = BleGattServerCallback(this)
    /**
     * Registering both handlers here means Dart calls reach onMethodCall as soon as the bridge is
     * constructed.
     */
    init {
        val method = MethodChannel(messenger, "bitchat")
        val events = EventChannel(messenger, "bitchat/events")
        method.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun sendToCentral(json: String) {
        // Returns silently when there is no client connection or the remote side lacks the service
        // or its tx characteristic, so a dropped write is never reported to Dart.
        val client = gatt ?: return
        val svc = client.getService(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"))
        val tx   = svc?.getCharacteristic(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"))
        if (tx != null) {
            tx.value = json.toByteArray()
            client.writeCharacteristic(tx)
        }
    }

    /**
     * Builds the server and its service first and only then advertises it as connectable; if no
     * advertiser is available the method returns with the server still open and role still "seat".
     */
    fun startPeripheral() {
        role = "seat"
        Log.d("BleGattBridge", "Starting as peripheral (Seat)")
        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        gattServer = bluetoothManager.openGattServer(activity, gattServerCallback)

        val service = BluetoothGattService(
            UUID.fromString("550e8400-e29b-41d4-a716-446655440000"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )

        // Written by the remote central; it has the same UUID that sendToCentral writes on the
        // client side.
        val tx = BluetoothGattCharacteristic(
            UUID.fromString("550e8401-e29b-41d4-a716-446655440000"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)

        // Carries outgoing data from this peripheral; send in the "seat" role sets its value and
        // notifies connectedDevice.
        val rx = BluetoothGattCharacteristic(
            UUID.fromString("550e8402-e29b-41d4-a716-446655440000"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)

        // Standard Client Characteristic Configuration descriptor, which a central writes to turn
        // on rx notifications; it is attached to rx before the service is handed to the server.
        val cccd = BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_READ or
                    BluetoothGattDescriptor.PERMISSION_WRITE)
        rx.addDescriptor(cccd)

        service.addCharacteristic(tx)
        service.addCharacteristic(rx)

        gattServer?.addService(service)

        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
        this.advertiser = advertiser
        
        if (advertiser == null) {
            Log.e("BleGattBridge", "Bluetooth LE advertiser not available")
            return
        }
        
        val advertiseSettings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        
        // Only the service UUID goes in the main packet, so centrals can filter scans on it, while
        // the device name is left out of both packets.
        val advertiseData = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid.fromString("550e8400-e29b-41d4-a716-446655440000"))
            .build()
        
        // Scan response carries at most the first 20 characters of the local name
        val scanResponse = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(1, (localName?.take(20)?.toByteArray() ?: byteArrayOf()))
            .build()
        
        // Whether advertising started is reported to advertiseCallback, not returned here.
        advertiser.startAdvertising(advertiseSettings, advertiseData, scanResponse, advertiseCallback)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startSession" -> {
                // A missing sessionId ends the call with error code "args", while a missing role
                // defaults to "seat".
                val sessionId = call.argument<String>("sessionId") ?: return result.error("args","sessionId",null)
                val role      = call.argument<String>("role") ?: "seat"
                // From API 31 these Bluetooth permissions are runtime grants; on earlier versions
                // no check is made here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val permissions = arrayOf(
                        "android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_ADVERTISE"
                    )
                    // Any permission that is not granted counts as missing.
                    val missing = permissions.filter { ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
                    if (missing.isNotEmpty()) {
                        Log.w("BleGattBridge", "Missing BLE permissions: ${missing.joinToString()}")
                        // All three permissions are requested again, not only the missing ones;
                        // for example, if only BLUETOOTH_ADVERTISE is denied, the error message is
                        // "android.permission.BLUETOOTH_ADVERTISE" while all three appear in the
                        // request.
                        ActivityCompat.requestPermissions(activity, permissions, 4242)
                        // Tell the Dart side after a short wait that the session could not start
                        scope.launch {
                            // The event arrives about one second after the method error; a stop
                            // within that second cancels it through cancelChildren.
                            delay(1000)
                            eventSink?.success("{\"t\":\"error\",\"message\":\"Bluetooth permissions required. Please restart after granting permissions.\"}")
                        }
                        return result.error("permissions", missing.joinToString(), null)
                    }
                }
                BleSessionStarter(this, sessionId, role, result).invoke()
            }
            "send" -> {
                val json = call.argument<String>("json") ?: return result.error("args","json",null)
                Log.d("BleGattBridge", "Sending message: $json")
                // This is the bridge's role field, not the local role read in startSession.
                when (role) {
                    "bar" -> sendToCentral(json)
                    "seat" -> {
                        val dev = connectedDevice
                        if (dev != null) {
                            val svc = gattServer?.getService(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"))
                            val rx  = svc?.getCharacteristic(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"))
                            if (rx != null) {
                                rx.value = json.toByteArray()
                                // false asks for a notification rather than an indication, so no
                                // confirmation from the device is awaited.
                                gattServer?.notifyCharacteristicChanged(dev, rx, false)
                            }
                        }
                    }
                }
                // Success is returned even when no role matched or nothing was sent.
                result.success(null)
            }
            "stop" -> {
                Log.d("BleGattBridge", "Stopping BLE session")
                // Stop scanning
                scanner?.stopScan(scanCallback)
                // Stop advertising
                advertiser?.stopAdvertising(advertiseCallback)
                // Disconnect GATT client
                gatt?.disconnect()
                // Disconnect comes before close, so the link is ended before the client object is
                // released.
                gatt?.close()
                // Clean up GATT server
                gattServer?.close()
                // Reset state
                gatt = null
                // With these fields null, a later send transmits nothing until a new session sets
                // role again.
                gattServer = null
                connectedDevice = null
                role = null
                localName = null
                // Cancel the scope's running jobs; the scope stays usable for a later session
                scope.coroutineContext.cancelChildren()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

}
