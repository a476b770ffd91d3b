/*
 * Robolectric tests of MainActivity's start job and failover overlay, seeded through the
 * ocms_shell shared preferences. idleUntil and loaded are shared with the other activity tests:
 * they drive the main looper in real time and read the main WebView's last loaded URL. The tests
 * cover the first load and its refresh with the bootstrap pid, the thirty-day reset of web state,
 * a log provider that serves nothing, and the overlay's find-connection and contact-support steps.
 */
package com.ixvevex.ocmsshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start job and the failover screen, run through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartAndFailoverTest {
    static final String SITE = "https://www.sausagebrownies.ink:443/";

    /** Runs the main looper until the condition holds or ten seconds pass. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // Ends quietly after ten seconds; callers assert afterwards, so a timeout shows up as
        // their failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets work on other threads finish and post back before the next idle.
            Thread.sleep(20);
        }
        // One last idle runs tasks posted during the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loaded(MainActivity activity) {
        // Null until the WebView has loaded anything, which the failover test relies on.
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    @Test
    public void startLoadsEmbeddedTargetThenRefreshedUrlWithBootstrapPid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The target loads straight after setup, and the pid comes only with a later reload.
        assertTrue(loaded(activity).startsWith(SITE));
        idleUntil(() -> loaded(activity).contains("pid="));
        assertTrue(loaded(activity), loaded(activity).startsWith(SITE + "?pid=ATad10"));
    }

    @Test
    public void startClearsWebStateOnlyWhenOlderThanThirtyDays() {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ocms_shell", Context.MODE_PRIVATE);
        long recent = System.currentTimeMillis() - 1000;
        prefs.edit().putLong("web_state_epoch_ms", recent).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(recent, prefs.getLong("web_state_epoch_ms", 0));
        // Set exactly the retention limit ago, which RetentionPolicy already counts as expired.
        long old = System.currentTimeMillis() - RetentionPolicy.MAX_RETENTION_MS;
        prefs.edit().putLong("web_state_epoch_ms", old).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A reset shows as a newer epoch, a cleared history and a normal load of the target.
        assertTrue(prefs.getLong("web_state_epoch_ms", 0) > old);
        assertTrue(shadowOf(activity.web).wasClearHistoryCalled());
        assertTrue(loaded(activity).startsWith(SITE));
    }

    @Test
    public void logProviderHasNoLogFileInThisBuild() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        LogProvider provider = Robolectric.setupContentProvider(LogProvider.class);
        android.net.Uri uri = android.net.Uri.parse("content://com.ixvevex.ocmsshell.v7.log/shell-log.txt");
        assertEquals(null, provider.query(uri, null, null, null, null));
        assertEquals(null, provider.insert(uri, new android.content.ContentValues()));
        try {
            provider.openFile(uri, "rw");
            org.junit.Assert.fail("opened a log file");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void failoverShowsFindConnectionThenContactSupportOpeningCachedUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A stored generation of 99, above the embedded manifest's 4, and the null URL asserted
        // next show that start loads nothing and falls back to the overlay. The cached support URL
        // is what contact support later opens.
        context.getSharedPreferences("ocms_shell", Context.MODE_PRIVATE).edit()
                .putLong("verified_manifest_generation", 99L)
                .putString("support_url", "https://help.example/chat").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, loaded(activity));
        idleUntil(() -> findButton(activity) != null);
        Button action = findButton(activity);
        assertNotNull(action);
        assertEquals(View.GONE, activity.web.getVisibility());
        assertEquals("Find connection", action.getText().toString());
        assertEquals("Can't reach the site",
                ((TextView) ((LinearLayout) action.getParent()).getChildAt(0)).getText().toString());
        action.performClick();
        assertEquals("Finding a connection…", findButton(activity).getText().toString());
        // Manual pairing finds nothing in the test, so the button ends on contact support.
        idleUntil(() -> "Contact support".equals(findButton(activity).getText().toString()));
        findButton(activity).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://help.example/chat", opened.getDataString());
    }

    static Button findButton(MainActivity activity) {
        // The overlay is the first LinearLayout beside the WebView, with its title at child 0 and
        // its button at child 2; the result is null until the overlay appears.
        ViewGroup root = (ViewGroup) activity.web.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LinearLayout) {
                return (Button) ((LinearLayout) root.getChildAt(i)).getChildAt(2);
            }
        }
        return null;
    }
}
