package m2;

import control.ControlMessageListener;

/** Stand-in for the engine's event sink: each event goes on to the Dart side. */
public interface g_2 extends ControlMessageListener {
    void b(Object event);

    @Override
    default void onControlMessage(String message) {
        b(message);
    }
}
