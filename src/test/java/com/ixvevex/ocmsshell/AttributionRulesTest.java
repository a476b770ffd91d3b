package com.ixvevex.ocmsshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** UrlPolicy's PID and attribution parameters, PidPolicy and AdjustAttributionState. */
public class AttributionRulesTest {
    static final String ADID = "0123456789abcdef0123456789abcdef";
    static final String GPS = "12345678-1234-1234-1234-123456789abc";

    @Test
    public void appendPidReplacesEarlierPidsAndKeepsTheFragment() {
        assertEquals("https://a.example/x?q=1&pid=P%201#top", UrlPolicy.appendPid(
                "https://a.example/x?PID=old&q=1&%70=old2&ocms_pid=z&#top", "pid", "P 1"));
        assertEquals("https://a.example/?p=P", UrlPolicy.appendPid("https://a.example/", "p", "P"));
        assertEquals("https://a.example/", UrlPolicy.appendPid("https://a.example/", "id", "P"));
        assertEquals("https://a.example/", UrlPolicy.appendPid("https://a.example/", "pid", null));
        assertEquals("https://b.example/", UrlPolicy.maybeAppendPid(
                "https://a.example", "https://b.example/", "pid", "P"));
    }

    @Test
    public void replaceAttributionParamsDropsEarlierKeysWhateverTheirCaseOrEncoding() {
        assertEquals("https://a.example/?pid=1&ad_app_token=T&adid=A%20B&at_src=apk&gps_adid=#f",
                UrlPolicy.replaceAttributionParams(
                        "https://a.example/?AdId=x&pid=1&%61t_src=web&&GPS_ADID=y#f",
                        "T", "A B", null));
        assertNull(UrlPolicy.replaceAttributionParams(null, "T", "A", "G"));
    }

    @Test
    public void pidPolicyTrimsAndRefusesEmptyLongOrControlValues() {
        assertEquals("abc", PidPolicy.accept("  abc "));
        assertNull(PidPolicy.accept(" "));
        assertNull(PidPolicy.accept("x".repeat(129)));
        assertNull(PidPolicy.accept("a\nb"));
        assertEquals("web", PidPolicy.resolve("web", "local"));
        assertEquals("local", PidPolicy.resolve("a\tb", "local"));
    }

    @Test
    public void stateScriptNeedsAnIdAndCleansOrRejectsValues() {
        assertEquals("", AdjustAttributionState.javascript("bad", "", "pid", "", "n", "", "", "",
                "", "member", "pkg", "1"));
        assertEquals("", AdjustAttributionState.javascript("", "00000000-0000-0000-0000-000000000000",
                "pid"));
        String script = AdjustAttributionState.javascript(ADID.toUpperCase(), GPS, "p'id", "tok",
                "Ad's Net", "", "", "", "", " it's\u2028me ", "com.x", "1.0");
        assertTrue(script.contains("a='" + ADID + "',g='" + GPS + "',p='',t='tok',tn='Ad_s Net'"));
        assertTrue(script.contains("m='it\\'s\\u2028me'||"));
        assertTrue(script.contains("pn='com.x',av='1.0'"));
        assertTrue(AdjustAttributionState.javascript("", GPS, "", "", "", "", "", "", "", "a\u0001b")
                .contains("m=''||"));
    }
}
