package app.version;

import android.os.Build;

public final class PlatformVersion {
    /** The platform's API level. */
    public static final Integer level = Build.VERSION.SDK_INT;
}
