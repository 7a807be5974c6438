package app.random;

import app.platform.PlatformRandomSource;
import app.version.PlatformVersion;

import android.os.Build;

public abstract class RandomSources {
    public static final Monitor monitor = new Monitor();
    public static final RandomSource source;

    static {
        // Below level 34 a thread-local Random is used instead of the platform source.
        Integer level = PlatformVersion.level;
        // An unknown (null) level also selects the platform source.
        source = level != null && level.intValue() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new ThreadLocalRandomSource() : new PlatformRandomSource();
    }
}
