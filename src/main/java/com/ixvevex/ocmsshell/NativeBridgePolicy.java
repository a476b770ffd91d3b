/*
 * Decides whether a bridge path needs no native work by matching it, ignoring case, against a
 * fixed set of eight names.
 */
package com.ixvevex.ocmsshell;

final class NativeBridgePolicy {
    private NativeBridgePolicy() {
    }

    /**
     * Requires an app/ or webview/ prefix, then strips one optional v2/. WebView/v2/Status becomes
     * status and matches, while v2/status without a prefix and app/v2/v2/status both return false.
     */
    static boolean isNoOpPath(String raw) {
        if (raw == null) {
            return false;
        }
        String path = raw.toLowerCase();
        if (path.startsWith("app/")) {
            path = path.substring(4);
        } else if (path.startsWith("webview/")) {
            path = path.substring(8);
        } else {
            return false;
        }
        if (path.startsWith("v2/")) {
            path = path.substring(3);
        }
        return path.equals("version") || path.equals("status")
                || path.equals("close_intro_view") || path.equals("qrcode")
                || path.equals("app_info") || path.equals("storage")
                || path.equals("verification") || path.equals("pull_refresh");
    }
}
