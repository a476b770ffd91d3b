package com.ixvevex.ocmsshell;

import android.webkit.WebView;

/** Checks the source WebView for an armed ZZ registration. */
class ArmedZzRegistrationRunnable implements Runnable {
    final MainActivity activity;
    final WebView source;

    ArmedZzRegistrationRunnable(MainActivity activity, WebView source) {
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void run() {
        // Uses the WebView fixed at construction, not one looked up when run.
        activity.maybeTrackArmedZzRegistration(source);
    }
}
