package app.util;

import android.os.Handler;
import android.os.Looper;

import app.os.HandlerWrapper;

public final class HandlerWrappers {
    /** The wrapper around a Handler on the main looper. */
    public static HandlerWrapper mainThread() {
        return new HandlerWrapper(new Handler(Looper.getMainLooper()));
    }
}
