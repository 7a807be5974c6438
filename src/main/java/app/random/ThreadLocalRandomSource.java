/*
 * Supplies a Random per calling thread through PerThreadValue kind 0, so each thread creates its
 * own instance on first use and reuses it afterwards.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {
    public final PerThreadValue holder = new PerThreadValue(0);

    @Override // app.random.RandomSource
    public final Random getRandom() {
        Object obj = this.holder.get();
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        return (Random) obj;
    }
}
