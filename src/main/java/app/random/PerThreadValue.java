/*
 * A ThreadLocal whose per-thread starting value depends on kind. Kind 0 gives a fresh Random and
 * kind 1 a zero Long. Any other kind gives a HandlerWrapper for the calling thread's looper, or
 * null.
 */
package app.random;

import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import app.os.HandlerWrapper;
import app.util.HandlerWrappers;

public final class PerThreadValue extends ThreadLocal {

    public final int kind;

    public PerThreadValue(int kind) {
        this.kind = kind;
    }

    // The kind passed to the constructor selects what each thread starts with.
    @Override // java.lang.ThreadLocal
    public final Object initialValue() {
        HandlerWrapper wrapper;
        switch (this.kind) {
            case 0:
                return new Random();
            case 1:
                return 0L;
            default:
                // The main thread takes its wrapper from HandlerWrappers.mainThread(). Other
                // looper threads get a new Handler bound to their own looper. Threads without a
                // looper get null.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    wrapper = HandlerWrappers.mainThread();
                } else if (Looper.myLooper() != null) {
                    Handler handler = new Handler(Looper.myLooper());
                    wrapper = new HandlerWrapper(handler);
                } else {
                    wrapper = null;
                }
                return wrapper;
        }
    }
}
