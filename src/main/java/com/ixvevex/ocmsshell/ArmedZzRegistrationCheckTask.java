package com.ixvevex.ocmsshell;

/** Schedules the armed ZZ registration checks on the activity's WebView. */
class ArmedZzRegistrationCheckTask implements Runnable {
    final MainActivity.AdjustEventJavascriptBridge bridge;

    ArmedZzRegistrationCheckTask(MainActivity.AdjustEventJavascriptBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        // Reads activity.web only when run, so it uses whichever WebView is current then.
        bridge.activity.scheduleArmedZzRegistrationChecks(bridge.activity.web);
    }
}
