/*
 * Rate-limits warnings about bad incoming packets, with a separate timer for each failure key. A
 * caller passes the error, a key naming the kind of failure, and the message. The first report for
 * a key is logged. Later reports for the same key are dropped until WARN_INTERVAL_MS has passed
 * since the last logged one.
 */
package ae2.core.network;

import ae2.core.AELog;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

/**
 * Reports packets that fail to decode or apply. A client flooded with bad packets would flood the
 * log too, so each kind of failure is logged at most once per interval.
 */
public final class NetworkPacketHelper {
    private static final long WARN_INTERVAL_MS = 10_000L;
    /**
     * Holds, for each key, the time in milliseconds of its last logged warning. Entries are only
     * added or replaced, never removed.
     */
    private static final Object2LongOpenHashMap<String> LAST_WARNING = new Object2LongOpenHashMap<>();

    private NetworkPacketHelper() {
    }

    public static void warnMalformedPacket(RuntimeException error, String key, String message) {
        long now = System.currentTimeMillis();
        // The lock makes the check and the update of a key one step, so two threads reporting the
        // same key at once log it only once.
        synchronized (LAST_WARNING) {
            // With a warning logged at t=0, a report at t=4000 is dropped, since 4000 < 10000. A
            // report at t=10000 is logged, since 10000 < 10000 is false.
            if (LAST_WARNING.containsKey(key) && now - LAST_WARNING.getLong(key) < WARN_INTERVAL_MS) {
                return;
            }
            LAST_WARNING.put(key, now);
        }
        // Logging happens outside the lock, so a slow log write does not hold up other reporters.
        AELog.warn(error, "%s", message);
    }
}
