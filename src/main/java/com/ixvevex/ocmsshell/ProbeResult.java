/*
 * Immutable outcome of one probe, holding the target, a reason code from the constants below, the
 * HTTP status and the observed hash.
 */
package com.ixvevex.ocmsshell;

final class ProbeResult {
    static final String OK = "ok";
    static final String HTTP_STATUS = "http_status";
    static final String HASH_MISMATCH = "hash_mismatch";
    static final String TOO_LARGE = "too_large";
    static final String NETWORK_ERROR = "network_error";
    static final String OFFLINE = "offline";
    static final String CANCELLED = "cancelled";

    final ProbeTarget target;
    final String reason;
    final int httpStatus;
    final String observedSha256;

    ProbeResult(ProbeTarget target, String reason, int httpStatus, String observedSha256) {
        this.target = target;
        this.reason = reason;
        this.httpStatus = httpStatus;
        // A null hash is stored as empty.
        this.observedSha256 = observedSha256 == null ? "" : observedSha256;
    }

    boolean passed() {
        // Passing needs both the OK reason and status 200, so a 200 with HASH_MISMATCH fails.
        return OK.equals(reason) && httpStatus == 200;
    }
}
