/*
 * Tests the bridge through the channels MainActivity registers on its messenger, with Robolectric
 * shadows playing the radio. Before each test the app is launched with permissions granted, and
 * the bridge is found under the method channel's name. A listener that collects every event into
 * events is then attached through the events channel. Seat tests drive the GATT server's shadow
 * with connections and writes. Bar tests first give the scanner a seat advertisement, then drive
 * the client GATT shadow through connection, discovery and notification.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import app.StartExample;

import com.example.forkit_app.MainActivity;

import io.flutter.plugin.common.EventChannel;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

/** The bridge as the Dart side reaches it: through the messenger of the launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BleGattBridgeTest {
    /**
     * These must match the UUIDs used by the bridge's service and by BleGattCallback. SERVICE also
     * goes into the advertisement that seatAdvertising builds.
     */
    static final UUID SERVICE = UUID.fromString("550e8400-e29b-41d4-a716-446655440000");
    static final UUID TX = UUID.fromString("550e8401-e29b-41d4-a716-446655440000");
    static final UUID RX = UUID.fromString("550e8402-e29b-41d4-a716-446655440000");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The central that connects to a seat's server in every seat test, and connectedDevice is
     * compared to it by identity.
     */
    static final BluetoothDevice CENTRAL = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    BleGattBridge bridge;
    /**
     * Filled by the sink attached in launch, and empty at the start of each test because JUnit
     * makes a new instance per test.
     */
    List<Object> events = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        activity = StartExample.launch();
        // The same object must serve both channel names, so this one reference is also the events
        // handler.
        bridge = (BleGattBridge) activity.getMessenger().handler("bitchat");
        ((EventChannel.StreamHandler) activity.getMessenger().handler("bitchat/events")).onListen(null, events::add);
    }

    /**
     * Takes keys and values in alternation, so an odd count throws ArrayIndexOutOfBoundsException.
     * With no pairs the map is empty, not null.
     */
    String call(String method, String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        return StartExample.call(bridge, method, arguments);
    }

    @Test
    public void launcherStartsMainActivityWhichOpensBothChannels() {
        assertNotNull(bridge);
        assertSame(bridge, activity.getMessenger().handler("bitchat/events"));
        assertSame(activity, bridge.activity);
    }

    @Test
    public void listeningKeepsTheSinkAndCancellingDropsIt() {
        // The sink from launch is kept on listen and cleared by onCancel, after which
        // notifications reach no listener.
        assertNotNull(bridge.eventSink);
        bridge.onCancel(null);
        assertNull(bridge.eventSink);
    }

    @Test
    public void seatOpensTheServerAndAdvertises() {
        // A seat opens a GATT server and starts exactly one advertisement, and its session id
        // becomes localName. On that server, TX can be written and indicated, and RX carries the
        // notification descriptor.
        assertEquals("success null", call("startSession", "sessionId", "table-7", "role", "seat"));
        assertEquals("table-7", bridge.localName);
        BluetoothGattService service = bridge.gattServer.getService(SERVICE);
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                service.getCharacteristic(TX).getProperties());
        assertNotNull(service.getCharacteristic(RX).getDescriptor(CCCD));
        assertEquals(1, shadowOf(bridge.getAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void missingOrUnknownRoleStartsASeat() {
        // Both a missing role and an unknown one must fall back to seat.
        assertEquals("success null", call("startSession", "sessionId", "table-7"));
        assertEquals("seat", bridge.role);
        assertEquals("success null", call("startSession", "sessionId", "table-8", "role", "kitchen"));
        assertEquals("seat", bridge.role);
    }

    @Test
    public void startSessionWithoutSessionIdIsAnArgsError() {
        // Without sessionId, the reply names the missing argument and no role is set.
        assertEquals("error args sessionId", call("startSession", "role", "seat"));
        assertNull(bridge.role);
    }

    @Test
    public void startSessionWithoutPermissionsRequestsThemAndReportsAnErrorLater() {
        // With the permissions denied, startSession replies with an error listing them, requests
        // them with code 4242 and opens no server.
        shadowOf(app).denyPermissions(StartExample.PERMISSIONS);
        assertEquals("error permissions " + String.join(", ", StartExample.PERMISSIONS),
                call("startSession", "sessionId", "table-7"));
        assertEquals(4242, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(bridge.gattServer);
        // The error event comes later. None has arrived after 900 ms of idling, but one has by
        // 1100 ms, and its JSON carries "t":"error".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(((String) events.get(0)).contains("\"t\":\"error\""));
    }

    @Test
    public void seatPassesTxWritesOnAndAnswersThem() {
        call("startSession", "sessionId", "table-7");
        ShadowBluetoothGattServer server = shadowOf(bridge.gattServer);
        // Connecting sets connectedDevice to the central, and the disconnection at the end clears
        // it.
        server.notifyConnection(CENTRAL);
        assertSame(CENTRAL, bridge.connectedDevice);
        BluetoothGattService service = bridge.gattServer.getService(SERVICE);
        byte[] order = "{\"t\":\"order\"}".getBytes(StandardCharsets.UTF_8);
        // A write to RX must be ignored: no event is raised and no response is sent, even though a
        // response is requested.
        server.notifyOnCharacteristicWriteRequest(CENTRAL, 1, service.getCharacteristic(RX), false, true, 0, order);
        assertTrue(events.isEmpty());
        assertTrue(server.getResponses().isEmpty());
        // The same bytes written to TX arrive as one event of JSON text and get exactly one
        // response.
        server.notifyOnCharacteristicWriteRequest(CENTRAL, 2, service.getCharacteristic(TX), false, true, 0, order);
        assertEquals(List.of("{\"t\":\"order\"}"), events);
        assertEquals(1, server.getResponses().size());
        server.notifyDisconnection(CENTRAL);
        assertNull(bridge.connectedDevice);
    }

    @Test
    public void seatSendNotifiesTheConnectedCentral() {
        call("startSession", "sessionId", "table-7");
        // The shadow's server has no radio service behind it: one that records notifications stands in.
        List<byte[]> notified = new ArrayList<>();
        // With these fields set, the server's notification call reaches the proxy. The proxy
        // records the call's fifth argument as the notified bytes and returns 0 from methods that
        // return int, null from the rest.
        ReflectionHelpers.setField(bridge.gattServer, "mServerIf", 1);
        ReflectionHelpers.setField(bridge.gattServer, "mService", Proxy.newProxyInstance(
                IBluetoothGatt.class.getClassLoader(), new Class<?>[] {IBluetoothGatt.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendNotification")) notified.add((byte[]) args[4]);
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        // Sending before any central connects still replies success but notifies nothing.
        assertEquals("success null", call("send", "json", "{\"t\":\"early\"}"));
        assertTrue(notified.isEmpty());
        shadowOf(bridge.gattServer).notifyConnection(CENTRAL);
        // Once the central is connected, the JSON's UTF-8 bytes are notified unchanged.
        assertEquals("success null", call("send", "json", "{\"t\":\"ready\"}"));
        assertArrayEquals("{\"t\":\"ready\"}".getBytes(StandardCharsets.UTF_8), notified.get(0));
    }

    /** A seat's advertisement as a bar's scan sees it: flags, the service UUID and the session id. */
    static ScanResult seatAdvertising(String sessionId) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06, 17, 0x07});
        // The UUID is written least significant half first, and each half low byte first, so its
        // sixteen bytes appear in reverse order.
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) record.write((int) (half >>> (8 * i)));
        }
        byte[] id = sessionId.getBytes(StandardCharsets.UTF_8);
        // The length byte counts the three bytes written after it here plus the id, which gives 10
        // for "table-7". ScanResultCallback compares the id bytes with the first 20 characters of
        // localName.
        record.writeBytes(new byte[] {(byte) (id.length + 3), (byte) 0xFF, 1, 0});
        record.writeBytes(id);
        BluetoothDevice seat = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        return new ScanResult(seat, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0);
    }

    BluetoothGatt startBar(String advertisedSessionId) {
        // The result is queued before startSession, so the scan that the bar starts delivers it.
        // The returned gatt is null when no seat matched.
        shadowOf(bridge.bluetoothAdapter.getBluetoothLeScanner()).addScanResult(seatAdvertising(advertisedSessionId));
        assertEquals("success null", call("startSession", "sessionId", "table-7", "role", "bar"));
        return bridge.gatt;
    }

    @Test
    public void barConnectsToItsSeatAndPassesNotificationsOn() {
        BluetoothGatt gatt = startBar("table-7");
        assertNotNull(gatt);
        // The service is made discoverable before the connection is reported, because connecting
        // starts discovery, and the callback then looks for RX and its descriptor.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:FF");
        // Discovery must have written the enable value into RX's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(CCCD).getValue());
        rx.setValue("{\"t\":\"served\"}");
        // The change callback is called directly with RX, whose value is decoded and ends up in
        // events.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        assertEquals(List.of("{\"t\":\"served\"}"), events);
    }

    @Test
    public void barIgnoresASeatOfAnotherSession() {
        // An advertised id other than the session's own leads to no connection, so bridge.gatt
        // stays null.
        assertNull(startBar("table-9"));
    }

    @Test
    public void barSendWritesToTx() {
        BluetoothGatt gatt = startBar("table-7");
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Only TX is offered here, and after discovery send writes the JSON's UTF-8 bytes to it.
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:FF");
        assertEquals("success null", call("send", "json", "{\"t\":\"bill\"}"));
        assertArrayEquals("{\"t\":\"bill\"}".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        // Stop closes the client connection and clears bridge.gatt.
        assertEquals("success null", call("stop"));
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(bridge.gatt);
    }

    @Test
    public void stopClosesTheServerAndResetsState() {
        call("startSession", "sessionId", "table-7");
        ShadowBluetoothGattServer server = shadowOf(bridge.gattServer);
        server.notifyConnection(CENTRAL);
        // Stop closes the server, ends advertising and clears the device, the role and the name.
        assertEquals("success null", call("stop"));
        assertTrue(server.isClosed());
        assertEquals(0, shadowOf(bridge.getAdvertiser()).getAdvertisementRequestCount());
        assertNull(bridge.gattServer);
        assertNull(bridge.connectedDevice);
        assertNull(bridge.role);
        assertNull(bridge.localName);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // A method the bridge does not handle is answered with notImplemented.
        assertEquals("not implemented", call("pair"));
    }
}
