package sdk.main.core;

/**
 * Time helpers for the SDK; all values are epoch milliseconds.
 */
public class UtilsTime {
    /**
     * A moment an event happened at.
     */
    public static class Instant {
        public final long timestampMs;

        public Instant(long timestampMs) {
            this.timestampMs = timestampMs;
        }
    }

    public static Instant getCurrentInstant() {
        return new Instant(currentTimestampMs());
    }

    public static long currentTimestampMs() {
        return System.currentTimeMillis();
    }
}
