/*
 * Maps the three supported event names to tokens fixed at construction and forwards a resolved
 * token to the injected Sender. Every outcome is reported through the injected Logger: sent,
 * rejected, skipped or failed. Tokens are trimmed once in the constructor, so a null or blank
 * token is treated as missing.
 */
package com.ixvevex.ocmsshell;

final class AdjustEventRouter {
    /**
     * Receives only non-empty, trimmed tokens.
     */
    interface Sender {
        void send(String token);
    }

    interface Logger {
        void write(String message);
    }

    /**
     * Used verbatim in log lines and, unlike the tokens, never normalized.
     */
    private final String siteId;
    private final String registerToken;
    private final String firstDepositToken;
    private final String depositToken;
    private final Sender sender;
    private final Logger logger;

    AdjustEventRouter(
            final String siteId,
            final String registerToken,
            final String firstDepositToken,
            final String depositToken,
            final Sender sender,
            final Logger logger
    ) {
        this.siteId = siteId;
        this.registerToken = normalized(registerToken);
        this.firstDepositToken = normalized(firstDepositToken);
        this.depositToken = normalized(depositToken);
        this.sender = sender;
        this.logger = logger;
    }

    /**
     * Writes one SKIP line per empty token and stays silent for configured ones.
     */
    void logMissingConfiguration() {
        logMissing("register", registerToken, "this event will not be sent");
        logMissing("first_deposit", firstDepositToken, "this event will not be sent");
        logMissing("deposit", depositToken, "this event will not be sent");
    }

    /**
     * Returns true only when the Sender returned normally. A null or unknown name is rejected with
     * the message "unsupported_event=EMPTY" or the name itself. A known name with an empty token
     * is skipped.
     */
    boolean track(final String eventName) {
        final String token = tokenFor(eventName);
        if (token == null) {
            logger.write("REJECTED site=" + siteId
                    + " unsupported_event=" + printable(eventName)
                    + "; no event sent");
            return false;
        }
        if (token.length() == 0) {
            logMissing(eventName, token, "no event sent");
            return false;
        }
        try {
            sender.send(token);
            // The log line deliberately omits the real token value.
            logger.write("SENT site=" + siteId + " event=" + eventName + " token=build-injected");
            return true;
        } catch (RuntimeException exception) {
            logger.write("FAILED site=" + siteId
                    + " event=" + eventName
                    + " sdk_error=" + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Returns null for unknown names, which is distinct from the empty string that marks a known
     * but unconfigured event. Comparison is exact and case-sensitive.
     */
    private String tokenFor(final String eventName) {
        if ("register".equals(eventName)) {
            return registerToken;
        }
        if ("first_deposit".equals(eventName)) {
            return firstDepositToken;
        }
        if ("deposit".equals(eventName)) {
            return depositToken;
        }
        return null;
    }

    private void logMissing(
            final String eventName,
            final String token,
            final String consequence
    ) {
        if (token.length() == 0) {
            logger.write("SKIP site=" + siteId
                    + " event=" + eventName
                    + " missing_token=" + eventName
                    + "; " + consequence);
        }
    }

    private static String normalized(final String value) {
        return value == null ? "" : value.trim();
    }

    private static String printable(final String value) {
        return value == null || value.length() == 0 ? "EMPTY" : value;
    }
}
