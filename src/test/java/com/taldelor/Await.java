/*
 * Drains the Robolectric main looper and checks a condition, sleeping 20 ms between rounds, until
 * the condition holds or the timeout passes; a timeout or an interrupt ends in JUnit fail with the
 * given description.
 */
package com.taldelor;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper's posted tasks until a condition holds, as the app's main thread would. */
public final class Await {
    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        // Default wait of 10 seconds.
        until(what, condition, 10000);
    }

    public static void until(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles before each check so tasks posted from other threads run before the condition
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after an idle and a read, so a condition met right at
            // the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing so callers can still see it.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }
}
