package com.ixvevex.ocmsshell;

import android.webkit.ValueCallback;

/** Logs the GTM container state read from the loaded page. */
class PageGtmStateCallback implements ValueCallback<String> {
    final MainActivity activity;

    PageGtmStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // A null result is logged as the text null, so a line is always written.
        String state = value == null ? "null" : value;
        LogWriter.write("page.gtm", "container= state=" + state);
    }
}
