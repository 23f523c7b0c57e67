/*
 * Polls a condition for up to 15 seconds. Between 20 ms sleeps it idles Robolectric's main looper,
 * so posted callbacks run while background threads progress. It idles once more on success, so
 * follow-up posts land before the caller's assertions.
 */
package it.vola.soccorsisilenziosi;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Lets background work (the portal's IO, the network) finish while the main looper runs. */
final class Flow {
    private Flow() {
    }

    static void await(String what, BooleanSupplier done) {
        long until = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > until) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
