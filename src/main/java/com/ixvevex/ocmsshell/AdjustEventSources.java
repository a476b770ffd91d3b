/*
 * Holds per-platform constants for the two recognized platform strings and a cookie-header probe.
 * Both platform lookups throw IllegalArgumentException for any other platform, including null.
 */
package com.ixvevex.ocmsshell;

final class AdjustEventSources {
    private AdjustEventSources() {
    }

    /**
     * "zz" deliberately maps to an empty prefix, whereas "ocms" maps to a path segment.
     */
    static String prefixForPlatform(final String platform) {
        if ("ocms".equals(platform)) {
            return "ocms-event/";
        }
        if ("zz".equals(platform)) {
            return "";
        }
        throw new IllegalArgumentException("Unsupported event platform");
    }

    static String registrationConfirmationPath(final String platform) {
        if ("ocms".equals(platform)) {
            return "";
        }
        if ("zz".equals(platform)) {
            return "/V2/Register/A";
        }
        throw new IllegalArgumentException("Unsupported event platform");
    }

    /**
     * Splits on ';' and compares trimmed names case-sensitively. For "a=1; sid=; tok=x", the name
     * "sid" gives false because its value is empty, while "tok" gives true. Any non-empty
     * duplicate is enough to return true.
     */
    static boolean hasNonEmptyCookie(
            final String cookieHeader,
            final String cookieName
    ) {
        if (cookieHeader == null || cookieName == null) {
            return false;
        }
        for (final String cookie : cookieHeader.split(";")) {
            final int separator = cookie.indexOf('=');
            // Skips parts that have no '=' or that start with '=', since they have no name.
            if (separator <= 0) {
                continue;
            }
            final String name = cookie.substring(0, separator).trim();
            final String value = cookie.substring(separator + 1).trim();
            if (cookieName.equals(name) && value.length() > 0) {
                return true;
            }
        }
        return false;
    }
}
