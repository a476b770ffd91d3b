/*
 * Builds MainActivity with a main or view intent and lets it run for about eight seconds of real
 * time. It then prints the shell's log lines and the last URL the WebView loaded.
 */
package com.ixvevex.ocmsshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches MainActivity in Robolectric, its host here, for start.sh; the default test run leaves
 * it out. A deep link comes in the shell.deeplink property.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellLauncher {
    @Test
    public void launch() throws Exception {
        // An empty property means a plain launch without a deep link.
        String link = System.getProperty("shell.deeplink", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs on real time, not looper time: sleeping between idles lets work off the main thread
        // finish before its results are posted.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("OcmsShell")) System.out.println(item.tag + "  " + item.msg);
        }
        System.out.println("WebView URL: " + shadowOf(activity.web).getLastLoadedUrl());
    }
}
