/*
 * Starts the attribution SDK when the variant enables it and keeps its asynchronous answers in
 * static volatile fields, along with the package and version names read at creation. onCreate sets
 * the names first and then asks the SDK for the adid, the Google advertising id and the
 * attribution. Each id callback counts down one shared latch, so callers can wait on it before
 * they build URLs or the page state script from whatever values have arrived.
 */
package com.ixvevex.ocmsshell;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnDeeplinkResolvedListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the attribution SDK and keeps what it answers; MainActivity reaches these members by
 * reflection.
 */
public class ShellApplication extends Application {
    /**
     * Counts two answers, one for each id callback; the attribution callback does not count. The
     * latch is static and never reset, so once both ids have answered every later wait returns at
     * once. If the SDK is off or an id never arrives, each wait runs its full timeout.
     */
    private static final CountDownLatch identifiersRead = new CountDownLatch(2);
    /**
     * Volatile so that values set in SDK callbacks are seen by readers on other threads. Each
     * field stays null until its answer arrives.
     */
    private static volatile String adid;
    private static volatile String googleAdId;
    private static volatile AdjustAttribution attribution;
    private static volatile String memberId;
    /**
     * Starts empty rather than null, so the state script gets empty strings if onCreate has not
     * set it or the version lookup failed.
     */
    private static volatile String packageName = "";
    private static volatile String versionName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        packageName = getPackageName();
        try {
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            LogWriter.write("app", "version name unavailable: " + e);
        }
        if (!Variant.ENABLE_ADJUST) return;
        Adjust.initSdk(new AdjustConfig(
                this, Variant.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION));
        Adjust.getAdid(new OnAdidReadListener() {
            @Override public void onAdidRead(String value) {
                adid = value;
                identifiersRead.countDown();
            }
        });
        Adjust.getGoogleAdId(this, new OnGoogleAdIdReadListener() {
            @Override public void onGoogleAdIdRead(String value) {
                googleAdId = value;
                identifiersRead.countDown();
            }
        });
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override public void onAttributionRead(AdjustAttribution value) {
                attribution = value;
            }
        });
    }

    /** Waits at most timeoutMs until both id read-outs have answered. */
    public static void awaitAttributionIdentifiers(long timeoutMs) {
        try {
            identifiersRead.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String appendAttributionParams(String url) {
        return UrlPolicy.replaceAttributionParams(url, Variant.ADJUST_APP_TOKEN, adid, googleAdId);
    }

    public static String attributionStateJavascript(String pid) {
        // Read once, so all six fields below come from one attribution object even if a later
        // callback replaces it.
        AdjustAttribution a = attribution;
        return AdjustAttributionState.javascript(adid, googleAdId, pid,
                a == null ? "" : a.trackerToken, a == null ? "" : a.trackerName,
                a == null ? "" : a.network, a == null ? "" : a.campaign,
                a == null ? "" : a.adgroup, a == null ? "" : a.creative,
                memberId, packageName, versionName);
    }

    /** Keeps the member id; true when it changed. */
    public static boolean observeMember(String observed) {
        String previous = memberId;
        memberId = observed;
        // Null-safe change test: null to null and "a" to "a" give false, while "a" to "b" and "a"
        // to null give true.
        return observed == null ? previous != null : !observed.equals(previous);
    }

    public static void processAndResolveDeeplink(Context context, Uri deepLink) {
        Adjust.processAndResolveDeeplink(new AdjustDeeplink(deepLink), context,
                new OnDeeplinkResolvedListener() {
                    @Override public void onDeeplinkResolved(String resolved) {
                        LogWriter.write("deeplink", "resolved " + SafeLog.url(resolved));
                    }
                });
    }
}
