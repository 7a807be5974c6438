/*
 * Returns the calling thread's ThreadLocalRandom, so each thread gets its own generator.
 */
package app.platform;

import app.random.RandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** The platform's thread-local random. */
public final class PlatformRandomSource extends RandomSource {
    @Override // app.random.RandomSource
    public final Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
