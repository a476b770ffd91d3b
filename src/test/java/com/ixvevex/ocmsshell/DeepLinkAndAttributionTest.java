/*
 * Drives MainActivity with view intents to check two things, both at launch and through
 * onNewIntent. Deep-link query keys on an allow list are appended to the loaded site URL after the
 * pid and attribution parameters. The whole link, unfiltered, goes to the attribution SDK.
 */
package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.StartAndFailoverTest.SITE;
import static com.ixvevex.ocmsshell.StartAndFailoverTest.idleUntil;
import static com.ixvevex.ocmsshell.StartAndFailoverTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Deep links and the attribution parameters, through MainActivity and ShellApplication. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndAttributionTest {
    /**
     * The attribution query expected while the SDK has answered no ids, with the placeholder app
     * token.
     */
    static final String ATTRIBUTION =
            "ad_app_token=YOUR_ADJUST_APP_TOKEN&adid=&at_src=apk&gps_adid=";

    /**
     * Reads the deep link the attribution SDK stored in its own preferences, which shows what the
     * shell handed it.
     */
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

        // The second link's keys replace the first's: click_id and utm_source are gone from the
        // next URL, and keys off the allow list are dropped again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("atocms://open?adj_t=t2&utm_campaign=c2&other=y")));
        idleUntil(() -> loaded(activity).contains("pid=") && loaded(activity).contains("adj_t"));
        assertEquals(SITE + "?pid=ATad10&" + ATTRIBUTION + "&adj_t=t2&utm_campaign=c2",
                loaded(activity));
        assertEquals("atocms://open?adj_t=t2&utm_campaign=c2&other=y", sdkDeepLink());
    }
}
