package io.flutter.plugin.common;

/** Stand-in for the engine's events channel: it registers its handler on the messenger under its name. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Stand-in for the engine's stream handler of an events channel. */
    public interface StreamHandler {
        /** The Dart side listens. */
        void onListen(Object arguments, EventSink events);

        /** The Dart side cancels. */
        void onCancel(Object arguments);
    }

    /** Stand-in for the engine's event sink: each event goes on to the Dart side. */
    public interface EventSink {
        void success(Object event);
    }
}
