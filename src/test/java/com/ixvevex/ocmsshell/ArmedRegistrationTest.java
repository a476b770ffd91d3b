package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.StartAndFailoverTest.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** A registration armed by the page is confirmed once the Token cookie appears. */
@RunWith(RobolectricTestRunner.class)
public class ArmedRegistrationTest {
    @Test
    public void armedRegistrationWithTokenCookieEvaluatesTheConfirmation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.web);
        page.getWebViewClient().onPageStarted(activity.web, page.getLastLoadedUrl(), null);
        Matcher nonce = Pattern.compile("observeIdentity\\('([0-9a-f]{32})'")
                .matcher(page.getLastEvaluatedJavascript());
        assertTrue(nonce.find());
        MainActivity.AdjustEventJavascriptBridge bridge =
                (MainActivity.AdjustEventJavascriptBridge) page.getJavascriptInterface(
                        "__ocmsAdjustBridge");
        CookieManager.getInstance().setCookie(SITE, "Token=t1");

        bridge.armRegistration("0".repeat(32));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(page.getLastEvaluatedJavascript().contains("zz_cookie_confirmation"));

        bridge.armRegistration(nonce.group(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.getLastEvaluatedJavascript().contains("zz_cookie_confirmation"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"published\"");
        assertEquals(1, ShadowLog.getLogsForTag("OcmsShell:adjust-event").stream()
                .filter(l -> l.msg.startsWith("ZZ_NATIVE_GATE")).count());
    }

    @Test
    public void corroboratedRegistrationNeedsTheNonceAndStopsTheNativeConfirmation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.web);
        page.getWebViewClient().onPageStarted(activity.web, page.getLastLoadedUrl(), null);
        Matcher nonce = Pattern.compile("observeIdentity\\('([0-9a-f]{32})'")
                .matcher(page.getLastEvaluatedJavascript());
        assertTrue(nonce.find());
        MainActivity.AdjustEventJavascriptBridge bridge =
                (MainActivity.AdjustEventJavascriptBridge) page.getJavascriptInterface(
                        "__ocmsAdjustBridge");
        bridge.corroborateRegistration("0".repeat(32), "zz_page_confirmation");
        assertEquals(0, ShadowLog.getLogsForTag("OcmsShell:adjust-event").stream()
                .filter(l -> l.msg.startsWith("ZZ_PAGE_GATE")).count());
        bridge.corroborateRegistration(nonce.group(1), "zz_page_confirmation");
        assertEquals(1, ShadowLog.getLogsForTag("OcmsShell:adjust-event").stream()
                .filter(l -> l.msg.startsWith("ZZ_PAGE_GATE")).count());

        CookieManager.getInstance().setCookie(SITE, "Token=t1");
        bridge.armRegistration(nonce.group(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(page.getLastEvaluatedJavascript().contains("zz_cookie_confirmation"));
    }
}
