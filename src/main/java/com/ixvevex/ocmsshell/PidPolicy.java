/*
 * Checks pid strings and picks between a cached web value and a configured default.
 */
package com.ixvevex.ocmsshell;

final class PidPolicy {
    private PidPolicy() {
    }

    /**
     * Trims whitespace, then accepts 1 to 128 characters with no ISO control characters; anything
     * else, null included, yields null.
     */
    static String accept(String candidate) {
        String pid = candidate == null ? "" : candidate.trim();
        if (pid.length() == 0 || pid.length() > 128) {
            return null;
        }
        for (int index = 0; index < pid.length(); index++) {
            if (Character.isISOControl(pid.charAt(index))) {
                return null;
            }
        }
        return pid;
    }

    /**
     * A valid cached value wins. Otherwise the checked default is returned, or null if it fails
     * too.
     */
    static String resolve(String cachedWebValue, String configuredDefault) {
        String cached = accept(cachedWebValue);
        return cached != null ? cached : accept(configuredDefault);
    }
}
