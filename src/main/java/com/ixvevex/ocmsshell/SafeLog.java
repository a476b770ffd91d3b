/*
 * Reduces URLs to a form fit for logs by keeping the scheme, host and port and dropping user info,
 * query and fragment.
 */
package com.ixvevex.ocmsshell;

import java.net.URI;

final class SafeLog {
    private SafeLog() {
    }

    static String url(String raw) {
        if (raw == null || raw.length() == 0) {
            return "";
        }
        try {
            URI uri = new URI(raw);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return "<redacted-url>";
            }
            String host = uri.getHost();
            if (host == null) {
                return scheme.toLowerCase() + ":<redacted>";
            }
            int port = uri.getPort();
            StringBuilder sanitized = new StringBuilder()
                    .append(scheme.toLowerCase())
                    .append("://")
                    .append(host.toLowerCase());
            if (port >= 0) {
                sanitized.append(':').append(port);
            }
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                sanitized.append('/');
            } else {
                String path = uri.getRawPath();
                if (path == null || path.length() == 0) {
                    path = "/";
                }
                sanitized.append(path);
            }
            return sanitized.toString();
        } catch (Exception ignored) {
            return "<redacted-url>";
        }
    }
}
