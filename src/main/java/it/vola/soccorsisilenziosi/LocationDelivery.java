/*
 * Tracks one pending wait for a location fix under instance locks, tied to a token and a 60-second
 * deadline. A wait begun with a fix never waits. Otherwise, whichever of accept, expire or cancel
 * succeeds first ends it.
 */
package it.vola.soccorsisilenziosi;

public final class LocationDelivery
{
    public static final long MAX_WAIT = 60000L;

    private long token = -1L;
    private long deadline = 0L;
    private boolean waiting = false;

    public synchronized void begin(long token,boolean hasFix,long now)
    {
        this.token = token;
        deadline = now + MAX_WAIT;
        waiting = !hasFix;
    }

    public synchronized boolean waiting()
    {
        return waiting;
    }

    public synchronized boolean accept(long token,long now)
    {
        // The deadline is inclusive. A wait begun at 1000 has deadline 61000, and at that moment
        // both accept and expire can succeed, so the first call wins.
        if(!waiting || token != this.token || now > deadline) return false;
        waiting = false;
        return true;
    }

    public synchronized boolean expire(long token,long now)
    {
        if(!waiting || token != this.token || now < deadline) return false;
        waiting = false;
        return true;
    }

    public synchronized void cancel()
    {
        waiting = false;
        this.token = -1L;
    }

    // A fix counts as fresh when its accuracy is known and it is less than 30 seconds old.
    public static boolean fresh(long ageNs,boolean valid)
    {
        return valid && ageNs >= 0L && ageNs < 30_000_000_000L;
    }
}
