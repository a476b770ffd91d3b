/*
 * Tracks which failover screen is shown. Exhausting automatic failover opens FIND_CONNECTION,
 * starting manual pairing moves it to FINDING, and success or exhaustion then moves it to HIDDEN
 * or CONTACT_SUPPORT.
 */
package com.ixvevex.ocmsshell;

final class NativeFailoverState {
    enum Screen {
        HIDDEN, FIND_CONNECTION, FINDING, CONTACT_SUPPORT
    }

    private Screen screen = Screen.HIDDEN;

    Screen screen() {
        return screen;
    }

    void reset() {
        screen = Screen.HIDDEN;
    }

    void automaticFailoverExhausted() {
        screen = Screen.FIND_CONNECTION;
    }

    /**
     * Only this transition is guarded; the other setters apply from any screen.
     */
    boolean beginManualPairing() {
        if (screen != Screen.FIND_CONNECTION) {
            return false;
        }
        screen = Screen.FINDING;
        return true;
    }

    void manualPairingSucceeded() {
        screen = Screen.HIDDEN;
    }

    void manualPairingExhausted() {
        screen = Screen.CONTACT_SUPPORT;
    }

    boolean actionButtonVisible() {
        return screen != Screen.HIDDEN;
    }
}
