package V1;

import app.callbacks.ResultCallback;

/** Stand-in for the engine's reply to a method call. */
public interface h_2 extends ResultCallback {
    /** Error. */
    void a(String code, String message, Object details);

    /** Not implemented. */
    void b();

    /** Success. */
    void c(Object value);

    @Override
    default void complete(Object value) {
        c(value);
    }
}
