package com.evsazo.disney.videos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The app's AsyncTasks work on real threads and answer through the main looper, which Robolectric
 * holds paused: this runs the looper until a condition holds, for at most 20 seconds.
 */
public final class MainLooper {

    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs everything queued so far. Work that other threads post after this waits for the
            // next round, 20 ms later.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }
}
