/*
 * Runs a boolean probe and returns its result, turning a missing class or method into false and
 * logging the caller's tag.
 */
package app.util;

import app.functions.BooleanProbe;

import android.content.Context;
import android.util.Log;

public abstract class ReflectionGuard {
    public static Context appContext;
    public static Boolean cachedFlag;

    public static final boolean runGuarded(String contextTag, BooleanProbe probe) {
        boolean result = false;
        try {
            // A null probe result fails on unboxing, and that exception reaches the caller.
            boolean value = (Boolean) probe.evaluate();
            // A failed probe logs its tag as the reason
            if (!value && contextTag != null) {
                Log.e("ReflectionGuard", contextTag);
            }
            result = value;
        } catch (ClassNotFoundException classNotFound) {
            // Logs a prefix naming the failure, then the tag, or an empty string when the tag is
            // null.
            Log.e("ReflectionGuard", "ClassNotFound: " + (contextTag != null ? contextTag : ""));
        } catch (NoSuchMethodException noSuchMethod) {
            Log.e("ReflectionGuard", "NoSuchMethod: " + (contextTag != null ? contextTag : ""));
        }
        return result;
    }
}
