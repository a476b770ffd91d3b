/*
 * Tracks per-candidate probe outcomes as a small circuit breaker, with every method locking the
 * instance around one map. record updates a failure count, a cooldown deadline and a bounded
 * score, and canAttempt reads the deadline.
 */
package com.ixvevex.ocmsshell;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps runtime health per opaque candidate id. Verified manifest order is never modified.
 */
final class CandidateHealthTracker {
    private static final int FAILURES_TO_OPEN = 2;
    private static final long COOLDOWN_MS = 30_000L;

    private static final class Health {
        int consecutiveFailures;
        long cooldownUntilMs;
        int recentSuccessScore;
    }

    private final Map<String, Health> states = new HashMap<String, Health>();

    synchronized boolean canAttempt(String candidateId, long nowMs) {
        Health health = states.get(candidateId);
        // Unknown ids may always be attempted, and the zero deadline left by a success passes for
        // any non-negative time.
        return health == null || nowMs >= health.cooldownUntilMs;
    }

    synchronized void record(String candidateId, ProbeResult result, long nowMs) {
        Health health = states.get(candidateId);
        if (health == null) {
            health = new Health();
            states.put(candidateId, health);
        }
        // A null result counts as a failure.
        if (result != null && result.passed()) {
            health.consecutiveFailures = 0;
            health.cooldownUntilMs = 0L;
            // The score rises 20 per success, capped at 100, and falls 10 per failure, floored at
            // 0.
            health.recentSuccessScore = Math.min(100, health.recentSuccessScore + 20);
            return;
        }
        health.consecutiveFailures++;
        health.recentSuccessScore = Math.max(0, health.recentSuccessScore - 10);
        // Two failures in a row at nowMs 1000 set the deadline to 31000, while a single failure
        // after a success leaves it at 0.
        if (health.consecutiveFailures >= FAILURES_TO_OPEN) {
            health.cooldownUntilMs = nowMs + COOLDOWN_MS;
        }
    }

    synchronized int recentSuccessScore(String candidateId) {
        Health health = states.get(candidateId);
        return health == null ? 0 : health.recentSuccessScore;
    }
}
