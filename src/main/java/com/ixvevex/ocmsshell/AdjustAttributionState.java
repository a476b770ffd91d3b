/*
 * Builds a self-invoking JavaScript snippet that copies attribution identifiers into a page's
 * localStorage, sessionStorage and dataLayer. Every overload funnels into the twelve-argument
 * version. That version runs each raw value through a validator that returns it unchanged,
 * rewrites it, or yields an empty string, and then splices the results into quoted literals. The
 * snippet keeps a fingerprint on window, so a repeat run with identical values writes nothing.
 */
package com.ixvevex.ocmsshell;

import java.util.Locale;

final class AdjustAttributionState {
    /**
     * canonicalGpsAdid rejects this value after trimming and lowercasing, even though it fits the
     * hyphenated hex pattern.
     */
    private static final String ZERO_GPS_ADID = "00000000-0000-0000-0000-000000000000";

    private AdjustAttributionState() {
    }

    /**
     * Each shorter overload fills its missing trailing arguments with empty strings and delegates
     * one level down. An empty argument is treated exactly like an invalid one.
     */
    static String javascript(String rawAdid, String rawGpsAdid, String rawPid) {
        return javascript(rawAdid, rawGpsAdid, rawPid, "", "", "", "", "", "");
    }

    static String javascript(
            String rawAdid,
            String rawGpsAdid,
            String rawPid,
            String rawTrackerToken,
            String rawTrackerName,
            String rawNetwork,
            String rawCampaign,
            String rawAdgroup,
            String rawCreative
    ) {
        return javascript(
                rawAdid,
                rawGpsAdid,
                rawPid,
                rawTrackerToken,
                rawTrackerName,
                rawNetwork,
                rawCampaign,
                rawAdgroup,
                rawCreative,
                ""
        );
    }

    static String javascript(
            String rawAdid,
            String rawGpsAdid,
            String rawPid,
            String rawTrackerToken,
            String rawTrackerName,
            String rawNetwork,
            String rawCampaign,
            String rawAdgroup,
            String rawCreative,
            String rawMemberId
    ) {
        return javascript(
                rawAdid,
                rawGpsAdid,
                rawPid,
                rawTrackerToken,
                rawTrackerName,
                rawNetwork,
                rawCampaign,
                rawAdgroup,
                rawCreative,
                rawMemberId,
                "",
                ""
        );
    }

    static String javascript(
            String rawAdid,
            String rawGpsAdid,
            String rawPid,
            String rawTrackerToken,
            String rawTrackerName,
            String rawNetwork,
            String rawCampaign,
            String rawAdgroup,
            String rawCreative,
            String rawMemberId,
            String rawPackageName,
            String rawAppVersion
    ) {
        // Every validated value below is either empty or limited to characters without quotes or
        // backslashes. That is why all of them except the member id can be placed inside '...'
        // literals without escaping.
        final String adid = canonicalAdid(rawAdid);
        final String gpsAdid = canonicalGpsAdid(rawGpsAdid);
        // safeToken rejects an over-long value outright. safeLabel instead truncates it, so a
        // 200-character campaign keeps its first 128 characters.
        final String pid = safeToken(rawPid, 64);
        final String trackerToken = safeToken(rawTrackerToken, 64);
        final String trackerName = safeLabel(rawTrackerName, 128);
        final String network = safeLabel(rawNetwork, 128);
        final String campaign = safeLabel(rawCampaign, 128);
        final String adgroup = safeLabel(rawAdgroup, 128);
        final String creative = safeLabel(rawCreative, 128);
        // The member id may contain quotes or backslashes, so it is the one value emitted through
        // javascriptString.
        final String memberId = safeMemberId(rawMemberId, 160);
        final String packageName = safeToken(rawPackageName, 160);
        final String appVersion = safeToken(rawAppVersion, 64);
        // A pid, labels or member id alone never produce a script. At least one identifier must
        // survive validation, otherwise the caller gets an empty string.
        if (
                adid.length() == 0
                        && gpsAdid.length() == 0
                        && trackerToken.length() == 0
        ) {
            return "";
        }
        // m falls back to window.__apkMemberId when the supplied id is empty, because '' is falsy.
        // The fingerprint joins all twelve values with '|', including that fallback, so a later
        // change to the window id causes a fresh write. Storage keys are set only for non-empty
        // values, while the dataLayer event always carries all of them. Any thrown error inside
        // the snippet yields the string 'state_error'.
        return "(function(){try{var a='"
                + adid
                + "',g='"
                + gpsAdid
                + "',p='"
                + pid
                + "',t='"
                + trackerToken
                + "',tn='"
                + trackerName
                + "',nw='"
                + network
                + "',cp='"
                + campaign
                + "',ag='"
                + adgroup
                + "',cr='"
                + creative
                + "',m="
                + javascriptString(memberId)
                + "||String(window.__apkMemberId||''),pn='"
                + packageName
                + "',av='"
                + appVersion
                + "';"
                + "var f=[a,g,p,t,tn,nw,cp,ag,cr,m,pn,av].join('|');"
                + "if(window.__apkAdjustFingerprint===f)return JSON.stringify({unchanged:true});"
                + "window.__apkAdjustFingerprint=f;"
                + "localStorage.setItem('at-adjust-src','apk');"
                + "if(a)localStorage.setItem('at-adjust-adid',a);"
                + "if(g)localStorage.setItem('at-adjust-gps-adid',g);"
                + "if(t)localStorage.setItem('at-adjust-tracker-token',t);"
                + "if(tn)localStorage.setItem('at-adjust-tracker-name',tn);"
                + "if(nw)localStorage.setItem('at-adjust-network',nw);"
                + "if(cp)localStorage.setItem('at-adjust-campaign',cp);"
                + "if(ag)localStorage.setItem('at-adjust-adgroup',ag);"
                + "if(cr)localStorage.setItem('at-adjust-creative',cr);"
                + "if(p){localStorage.setItem('at-pid',p);sessionStorage.setItem('at-pid',p);}"
                + "window.dataLayer=window.dataLayer||[];"
                + "window.dataLayer.push({event:'apk-adjust-attribution',at_src:'apk',adid:a,gps_adid:g,at_pid:p,adjust_tracker_token:t,adjust_tracker_name:tn,adjust_network:nw,adjust_campaign:cp,adjust_adgroup:ag,adjust_creative:cr,package_name:pn,app_version:av,member_id:m,device_id_ready:!!g||!!a,identity_ready:(!!g||!!a)&&!!m});"
                + "return JSON.stringify({source:true,sdk_id:!!a,device_id:!!g,pid:!!p,tracker_token:t||''});"
                + "}catch(e){return 'state_error';}})()";
    }

    /**
     * Whitelist check with no trimming: null, empty, longer than maxLength or containing any
     * character outside [A-Za-z0-9._-] yields "". For example, "com.example-app_1" passes
     * unchanged, while "a b" becomes "" because of the space.
     */
    private static String safeToken(String value, int maxLength) {
        if (value == null || value.length() < 1 || value.length() > maxLength) {
            return "";
        }
        for (int index = 0; index < value.length(); index++) {
            final char current = value.charAt(index);
            if (
                    (current < 'A' || current > 'Z')
                            && (current < 'a' || current > 'z')
                            && (current < '0' || current > '9')
                            && current != '.'
                            && current != '_'
                            && current != '-'
            ) {
                return "";
            }
        }
        return value;
    }

    /**
     * Trims and lowercases before matching 32 hex digits. For example, "
     * 0123456789ABCDEF0123456789ABCDEF " becomes "0123456789abcdef0123456789abcdef". Any other
     * length or a hyphen yields "".
     */
    private static String canonicalAdid(String value) {
        if (value == null) {
            return "";
        }
        final String normalized = value.trim().toLowerCase(Locale.US);
        return normalized.matches("[0-9a-f]{32}") ? normalized : "";
    }

    private static String canonicalGpsAdid(String value) {
        if (value == null) {
            return "";
        }
        final String normalized = value.trim().toLowerCase(Locale.US);
        // Requires the 8-4-4-4-12 hex layout after normalization, and rejects the ZERO_GPS_ADID
        // constant as well.
        return !ZERO_GPS_ADID.equals(normalized)
                && normalized.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                ? normalized
                : "";
    }

    /**
     * Length is measured after trimming, so "  " counts as empty. Characters below 0x20 and DEL
     * reject the whole id, while quotes and non-ASCII text are kept for javascriptString to
     * escape.
     */
    private static String safeMemberId(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        final String normalized = value.trim();
        if (normalized.length() < 1 || normalized.length() > maxLength) {
            return "";
        }
        for (int index = 0; index < normalized.length(); index++) {
            final char current = normalized.charAt(index);
            if (current < 0x20 || current == 0x7f) {
                return "";
            }
        }
        return normalized;
    }

    /**
     * Wraps the value in single quotes for direct splicing. For example, O'Neil becomes 'O\'Neil'.
     */
    private static String javascriptString(String value) {
        final StringBuilder builder = new StringBuilder("'");
        for (int index = 0; index < value.length(); index++) {
            final char current = value.charAt(index);
            // Backslash is escaped along with the quote so that a trailing backslash cannot
            // consume the closing quote.
            if (current == '\\' || current == '\'') {
                builder.append('\\');
            }
            // U+2028 and U+2029 are written as escapes because older JavaScript engines treat them
            // as line terminators inside string literals.
            if (current == '\u2028') {
                builder.append("\\u2028");
            } else if (current == '\u2029') {
                builder.append("\\u2029");
            } else {
                builder.append(current);
            }
        }
        builder.append('\'');
        return builder.toString();
    }

    /**
     * Unlike safeToken, this method never rejects a non-empty value. It truncates to maxLength and
     * replaces each disallowed character with '_'. For example, "Summer Sale!" becomes "Summer
     * Sale_".
     */
    private static String safeLabel(String value, int maxLength) {
        if (value == null || value.length() < 1) {
            return "";
        }
        final StringBuilder result = new StringBuilder();
        final int limit = Math.min(value.length(), maxLength);
        for (int index = 0; index < limit; index++) {
            final char current = value.charAt(index);
            if (
                    (current >= 'A' && current <= 'Z')
                            || (current >= 'a' && current <= 'z')
                            || (current >= '0' && current <= '9')
                            || current == ' '
                            || current == '.'
                            || current == '_'
                            || current == '-'
                            || current == ':'
                            || current == '/'
            ) {
                result.append(current);
            } else {
                result.append('_');
            }
        }
        return result.toString();
    }
}
