/*
 * Checks small helpers under Robolectric: binary search limited to a prefix of an array,
 * capture-flag naming, per-thread randoms and values, the application-scoped store, and the guard
 * that turns reflection failures into false. Per-thread behaviour is checked with onThread. It
 * runs a preparation step and a read on a fresh thread and returns what was read, so a result from
 * the test thread can be compared with one from another thread.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import app.arrays.ArraySearch;
import app.flags.CaptureFlags;
import app.os.HandlerWrapper;
import app.platform.PlatformRandomSource;
import app.random.PerThreadValue;
import app.random.RandomSources;
import app.random.ThreadLocalRandomSource;
import app.util.AppScopedHolder;
import app.util.ReflectionGuard;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Runs prepare and then read on a new thread, and join makes sure the value is set before this
     * returns. For example, prepare lets a test set up a Looper before the read. If either step
     * throws, that thread ends and the result is null.
     */
    static Object onThread(Runnable prepare, java.util.function.Supplier<Object> read) throws Exception {
        AtomicReference<Object> value = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            prepare.run();
            value.set(read.get());
        });
        thread.start();
        thread.join();
        return value.get();
    }

    @Test
    public void binarySearchIntFindsOrGivesTheInsertionPointWithinSize() {
        int[] array = {1, 3, 5, 7};
        // The first argument limits the search to that many elements. 5 sits at index 2. 4 would
        // go at index 2, giving -2-1 = -3. With only {1, 3} searched, 7 would also go at index 2,
        // so the result is again -3.
        assertEquals(2, ArraySearch.binarySearchInt(4, 5, array));
        assertEquals(-3, ArraySearch.binarySearchInt(4, 4, array));
        assertEquals(-3, ArraySearch.binarySearchInt(2, 7, array));
    }

    @Test
    public void binarySearchLongFindsOrGivesTheInsertionPointWithinSize() {
        long[] array = {1, 3, 5, 7};
        // Here the array comes first and the size second. 7 sits at index 3. 0 would go at index
        // 0, giving -1. With only {1} searched, 5 would go at index 1, giving -2.
        assertEquals(3, ArraySearch.binarySearchLong(array, 4, 7));
        assertEquals(-1, ArraySearch.binarySearchLong(array, 4, 0));
        assertEquals(-2, ArraySearch.binarySearchLong(array, 1, 5));
    }

    @Test
    public void flagsToStringJoinsNamesInFixedOrder() {
        // Expects the names of the set bits joined by "|" in one fixed order, and an empty string
        // for zero.
        assertEquals("IMAGE_CAPTURE|PREVIEW|VIDEO_CAPTURE", CaptureFlags.flagsToString(7));
        assertEquals("", CaptureFlags.flagsToString(0));
    }

    @Test
    public void randomSourcesGivePerThreadRandoms() throws Exception {
        // The shared source must be the platform one, returning the test thread's
        // ThreadLocalRandom. ThreadLocalRandomSource must give the same Random on repeat calls
        // from one thread and a different one on another thread.
        assertTrue(RandomSources.source instanceof PlatformRandomSource);
        assertSame(ThreadLocalRandom.current(), RandomSources.source.getRandom());
        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        Random mine = source.getRandom();
        assertSame(mine, source.getRandom());
        assertNotSame(mine, onThread(() -> {}, source::getRandom));
    }

    @Test
    public void perThreadValueStartsEachThreadByKind() throws Exception {
        // Kind 0 starts each thread with a Random and kind 1 with 0L. Kind 2 gives a
        // HandlerWrapper on the calling thread's own Looper: the main looper here, the freshly
        // prepared looper on a second thread, and null on a thread that never called
        // Looper.prepare.
        assertTrue(new PerThreadValue(0).get() instanceof Random);
        assertEquals(0L, new PerThreadValue(1).get());
        PerThreadValue handlers = new PerThreadValue(2);
        assertSame(Looper.getMainLooper(), ((HandlerWrapper) handlers.get()).handler.getLooper());
        Object[] looper = new Object[1];
        Object wrapper = onThread(() -> { Looper.prepare(); looper[0] = Looper.myLooper(); }, handlers::get);
        assertSame(looper[0], ((HandlerWrapper) wrapper).handler.getLooper());
        assertNull(onThread(() -> {}, handlers::get));
    }

    @Test
    public void appScopedHolderKeepsOneStoreOnTheApplicationContext() {
        // The store must be built on the application context and shared, so asking through the
        // activity or through the application returns the same instance.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertSame(activity.getApplicationContext(), AppScopedHolder.getStore(activity).context);
        assertSame(AppScopedHolder.getStore(activity), AppScopedHolder.getStore(activity.getApplicationContext()));
    }

    @Test
    public void runGuardedAnswersAndLogsFailures() {
        // The probe's answer is returned as it is. ClassNotFoundException and
        // NoSuchMethodException become false, while any other exception must pass through.
        assertTrue(ReflectionGuard.runGuarded("probe", () -> true));
        assertFalse(ReflectionGuard.runGuarded("probe", () -> false));
        assertFalse(ReflectionGuard.runGuarded("camera", () -> { throw new ClassNotFoundException(); }));
        assertFalse(ReflectionGuard.runGuarded("torch", () -> { throw new NoSuchMethodException(); }));
        assertThrows(IllegalStateException.class,
                () -> ReflectionGuard.runGuarded("probe", () -> { throw new IllegalStateException(); }));
        // Expects exactly these three messages under the ReflectionGuard tag, in this order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ReflectionGuard");
        assertEquals(List.of("probe", "ClassNotFound: camera", "NoSuchMethod: torch"),
                logs.stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList()));
    }
}
