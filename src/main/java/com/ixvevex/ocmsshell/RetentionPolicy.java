package com.ixvevex.ocmsshell;

/** Thirty-day retention check; a capture time later than now counts as expired. */
final class RetentionPolicy {
    static final long MAX_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L;

    private RetentionPolicy() {
    }

    static boolean isExpired(long capturedAtEpochMs, long nowEpochMs) {
        // Non-positive capture times are expired. Exactly thirty days (2,592,000,000 ms) already
        // counts as expired.
        return capturedAtEpochMs <= 0
                || nowEpochMs < capturedAtEpochMs
                || nowEpochMs - capturedAtEpochMs >= MAX_RETENTION_MS;
    }
}
