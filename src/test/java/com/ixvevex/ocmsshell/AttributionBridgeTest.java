/*
 * Robolectric tests of the JavaScript bridge that MainActivity exposes to an owned page. Each call
 * carries a nonce, which the test reads from the injected hook script, and a call with a wrong
 * nonce must change nothing. The tests cover registration confirmations, whether armed natively
 * after a Token cookie or corroborated by the page, and member-id reporting, checked by counting
 * log lines and inspecting the last evaluated script.
 */
package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.StartAndFailoverTest.SITE;
import static com.ixvevex.ocmsshell.WebSurfaceTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The page's attribution bridge: member ids, armed and corroborated registrations. */
@RunWith(RobolectricTestRunner.class)
public class AttributionBridgeTest {
    ShadowWebView page;
    MainActivity.AdjustEventJavascriptBridge bridge;
    String nonce;

    /** Starts an owned page and reads the bridge nonce off the hook script it is given. */
    @Before
    public void startOwnedPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf(activity.web);
        // Starting the page is what injects the hook script that carries the nonce.
        page.getWebViewClient().onPageStarted(activity.web, page.getLastLoadedUrl(), null);
        Matcher found = Pattern.compile("observeIdentity\\('([0-9a-f]{32})'")
                .matcher(page.getLastEvaluatedJavascript());
        assertTrue(found.find());
        nonce = found.group(1);
        bridge = (MainActivity.AdjustEventJavascriptBridge) page.getJavascriptInterface(
                "__ocmsAdjustBridge");
    }

    @Test
    public void armedRegistrationWithTokenCookieEvaluatesTheConfirmation() {
        CookieManager.getInstance().setCookie(SITE, "Token=t1");

        bridge.armRegistration("0".repeat(32));
        // Idling thirty seconds of looper time leaves room for any delayed check, so a missing
        // confirmation script means the wrong nonce was ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(page.getLastEvaluatedJavascript().contains("zz_cookie_confirmation"));

        bridge.armRegistration(nonce);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.getLastEvaluatedJavascript().contains("zz_cookie_confirmation"));
        // Answers the way evaluateJavascript would, with the page's return value JSON-encoded; a
        // published result is logged once as the native gate.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"published\"");
        assertEquals(1, logs("adjust-event", "ZZ_NATIVE_GATE"));
    }

    @Test
    public void corroboratedRegistrationNeedsTheNonceAndStopsTheNativeConfirmation() {
        bridge.corroborateRegistration("0".repeat(32), "zz_page_confirmation");
        assertEquals(0, logs("adjust-event", "ZZ_PAGE_GATE"));
        bridge.corroborateRegistration(nonce, "zz_page_confirmation");
        assertEquals(1, logs("adjust-event", "ZZ_PAGE_GATE"));

        // Once the page has corroborated, arming with the right nonce and a Token cookie no longer
        // starts the native confirmation.
        CookieManager.getInstance().setCookie(SITE, "Token=t1");
        bridge.armRegistration(nonce);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(page.getLastEvaluatedJavascript().contains("zz_cookie_confirmation"));
    }

    @Test
    public void observeIdentityWithPageNonceReinjectsStateOnlyForANewMember() {
        // Takes a baseline, since page start may already have logged attribution state.
        long before = logs("page.attribution-state", "");
        bridge.observeIdentity("0".repeat(32), "member-a1");
        assertEquals(before, logs("page.attribution-state", ""));
        bridge.observeIdentity(nonce, "member-a1");
        assertEquals(before + 1, logs("page.attribution-state", ""));
        // The same member again: observeMember reports no change, so nothing is reinjected.
        bridge.observeIdentity(nonce, "member-a1");
        assertEquals(before + 1, logs("page.attribution-state", ""));
        assertEquals(0, logs("adjust-event", "IDENTITY_FAILED"));
    }
}
