package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.StartAndFailoverTest.SITE;
import static com.ixvevex.ocmsshell.StartAndFailoverTest.idleUntil;
import static com.ixvevex.ocmsshell.StartAndFailoverTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Deep links and attribution state, through MainActivity and ShellApplication. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndAttributionTest {
    static final String ATTRIBUTION =
            "ad_app_token=YOUR_ADJUST_APP_TOKEN&adid=&at_src=apk&gps_adid=";

    static String sdkDeepLink() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .getString("deeplink_url", null);
    }

    @Test
    public void deepLinkForwardsAllowListedKeysAtStartAndOnNewIntent() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("atocms://open?click_id=c1&utm_source=s1&secret=x"));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity activity = controller.get();
        idleUntil(() -> loaded(activity).contains("pid="));
        assertEquals(SITE + "?pid=ATad10&" + ATTRIBUTION + "&click_id=c1&utm_source=s1",
                loaded(activity));
        assertEquals("atocms://open?click_id=c1&utm_source=s1&secret=x", sdkDeepLink());

        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("atocms://open?adj_t=t2&utm_campaign=c2&other=y")));
        idleUntil(() -> loaded(activity).contains("pid=") && loaded(activity).contains("adj_t"));
        assertEquals(SITE + "?pid=ATad10&" + ATTRIBUTION + "&adj_t=t2&utm_campaign=c2",
                loaded(activity));
        assertEquals("atocms://open?adj_t=t2&utm_campaign=c2&other=y", sdkDeepLink());
    }

    @Test
    public void observeIdentityWithPageNonceReinjectsStateOnlyForANewMember() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.web).getWebViewClient().onPageStarted(activity.web, SITE, null);
        Matcher nonce = Pattern.compile("observeIdentity\\('([0-9a-f]{32})'")
                .matcher(shadowOf(activity.web).getLastEvaluatedJavascript());
        assertTrue(nonce.find());
        MainActivity.AdjustEventJavascriptBridge bridge = (MainActivity.AdjustEventJavascriptBridge)
                shadowOf(activity.web).getJavascriptInterface("__ocmsAdjustBridge");

        int before = stateLines();
        bridge.observeIdentity("0".repeat(32), "member-a1");
        assertEquals(before, stateLines());
        bridge.observeIdentity(nonce.group(1), "member-a1");
        assertEquals(before + 1, stateLines());
        bridge.observeIdentity(nonce.group(1), "member-a1");
        assertEquals(before + 1, stateLines());
        assertEquals(0, WebSurfaceTest.logs("adjust-event", "IDENTITY_FAILED"));
    }

    static int stateLines() {
        return ShadowLog.getLogsForTag("OcmsShell:page.attribution-state").size();
    }
}
