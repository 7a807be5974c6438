/*
 * Drives the app the way its launcher and Dart side would. launch grants the Bluetooth permissions
 * and builds whatever activity the package's launch intent names. call wraps a method call with a
 * Result that records the reply. The start test uses both to listen for events first, then start a
 * session, send and stop, printing every reply and event. BleGattBridgeTest reuses launch, call
 * and PERMISSIONS.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.example.forkit_app.MainActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does and plays its Dart side: listens on the events channel, then
 * calls startSession (-Dsession, -Drole), send (-Dmessage) and stop, printing each reply and event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * launch grants these, and the tests also deny them and expect the permissions error to list
     * them joined by ", " in this order.
     */
    public static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"};

    @Test
    public void start() throws Exception {
        // Sends Android log output to standard output, so the bridge's logs appear next to the
        // replies.
        ShadowLog.stream = System.out;
        MainActivity activity = launch();
        EventChannel.StreamHandler events = (EventChannel.StreamHandler) activity.getMessenger().handler("bitchat/events");
        // Listening starts before any call, so events raised while starting or sending are printed
        // rather than lost.
        events.onListen(null, event -> System.out.println("event: " + event));
        MethodChannel.MethodCallHandler methods = (MethodChannel.MethodCallHandler) activity.getMessenger().handler("bitchat");
        Map<String, Object> session = new HashMap<>();
        // A key is only added when its property is set, so running without -Dsession gives the
        // args error reply.
        if (System.getProperty("session") != null) session.put("sessionId", System.getProperty("session"));
        if (System.getProperty("role") != null) session.put("role", System.getProperty("role"));
        call(methods, "startSession", session);
        call(methods, "send", Map.of("json", System.getProperty("message", "{\"t\":\"hi\"}")));
        // Stop is called with null arguments, so MethodCall.argument returns null for every key.
        call(methods, "stop", null);
    }

    /** The launcher's part: the user grants the Bluetooth permissions, and the launch intent starts the app. */
    public static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so the granted state holds from
        // its creation on.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so this starts whichever activity the manifest
        // marks as launcher. The cast below throws if that activity is not MainActivity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through creation up to resume before returning it.
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** The Dart side's call: prints and returns the reply ("none" while there is none). */
    public static String call(MethodChannel.MethodCallHandler methods, String method, Map<String, Object> arguments) {
        // A one-element array lets the anonymous Result record the reply. It stays "none" if the
        // handler has not answered by the time onMethodCall returns.
        String[] reply = {"none"};
        methods.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object value) {
                reply[0] = "success " + value;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "error " + code + " " + message;
            }

            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        System.out.println(method + " " + arguments + ": " + reply[0]);
        return reply[0];
    }
}
