/*
 * Runs a single-activity WebView shell that loads a start page chosen from a signed domain
 * manifest and routes every later navigation, bridge call, download, file pick and microphone
 * request made by the page. At launch, onCreate prepares retained web state and then calls
 * handleLaunchIntent, which loads the retained or embedded target at once; a background thread
 * then fetches a fresh manifest and PID and reloads only if the built URL changed. If no target
 * can be resolved, a native failover screen offers manual pairing and then a support link. Async
 * results go back to the main thread and are dropped when navigationRequest has moved on. Owned
 * pages get injected scripts that report identities and registration events back through a
 * nonce-checked JavaScript interface, and a second full-screen WebView overlays the main one for
 * games and bridged links.
 */
package com.ixvevex.ocmsshell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "OcmsShell";
    /**
     * Name of the SharedPreferences file that holds every KEY_ value below: device UUID, cached
     * support URL, retained manifest bytes, generation and hash, selected candidate id, and the
     * web-state epoch.
     */
    private static final String PREFS = "ocms_shell";
    private static final String KEY_UUID = "device_uuid";
    private static final String KEY_SUPPORT_URL = "support_url";
    /**
     * The retained manifest is stored as Base64 of its raw bytes next to its generation, which
     * later verifications receive as a floor, and its SHA-256 hex, which verifyRetained receives
     * to check the cached copy.
     */
    private static final String KEY_MANIFEST_BYTES_B64 = "verified_manifest_ocmf_b64";
    private static final String KEY_MANIFEST_GENERATION = "verified_manifest_generation";
    private static final String KEY_MANIFEST_SHA256 = "verified_manifest_sha256";
    private static final String KEY_NAVIGATION_CANDIDATE_ID = "navigation_candidate_id";
    private static final String KEY_WEB_STATE_EPOCH_MS = "web_state_epoch_ms";
    private static final String DOMAIN_MANIFEST_MEDIA_TYPE =
            "application/vnd.ocms.domain-manifest";
    private static final String EXTRA_WEB_SURFACE_TEST_URL =
            "ocms_web_surface_test_url";
    /**
     * Used for both the connect timeout and the read timeout in fetchBytes, so a slow endpoint can
     * wait up to 4000 ms while connecting and again on each read.
     */
    private static final int CONFIG_TIMEOUT_MS = 4000;
    /**
     * Size cap for JSON config bodies (PID and support URL), 64 * 1024 = 65536 bytes;
     * fetchManifestBytes passes its own smaller cap of 16384 bytes.
     */
    private static final int JSON_CONFIG_MAX_BYTES = 64 * 1024;
    /**
     * After armRegistration, native checks may report a registration only within this 30000 ms
     * window; maybeTrackArmedZzRegistration clears any arm time that is older or lies in the
     * future.
     */
    private static final long ZZ_REGISTRATION_ARM_WINDOW_MS = 30000L;
    /**
     * Only these query names, plus names that start with utm_ and have text after the prefix, are
     * copied from an incoming deep link into the start URL.
     */
    private static final Set<String> DEEP_LINK_QUERY_ALLOWLIST = new HashSet<>(
            Arrays.asList("click_id", "at_click", "adjust_reftag", "adjust_t", "adj_t"));
    /**
     * Distinct request codes let onActivityResult pick out the file-picker result and
     * onRequestPermissionsResult pick out the microphone request.
     */
    private static final int REQUEST_FILE_CHOOSER = 0x1005;
    private static final int REQUEST_WEB_MEDIA_PERMISSIONS = 0x1006;

    /**
     * Main surface; rebuildWebSurface replaces this instance after a renderer crash, so code must
     * read the field each time rather than keep an old reference.
     */
    WebView web;
    /**
     * Full-screen overlay surface, or null when none is open; progress, error, back and close
     * handling all treat null as no overlay.
     */
    private WebView fullView;
    private FrameLayout root;
    private Navigator navigator;
    private String targetOrigin;
    private SignedDomainManifestVerifier manifestVerifier;
    /**
     * Volatile because resolveStartTarget writes it on a background thread while ownedTargetForUrl
     * reads it from UI and WebView callback threads.
     */
    private volatile SignedDomainManifestVerifier.VerifiedDomainSet activeDomains;
    /**
     * Last target actually handed to the navigator; ownedTargetForUrl falls back to its origin
     * when the verified domain set has no match.
     */
    private SignedDomainManifestVerifier.OwnedNavigationTarget activeTarget;
    /**
     * Reset to null at the start of each loadStartUrl and set once a refresh resolves, so route
     * and the attribution script never reuse a PID from an earlier navigation.
     */
    private String remotePid;
    /**
     * Generation counter for start navigations: each loadStartUrl increments it and every async
     * step compares its captured value. For example, a deep link arriving while request 1 is still
     * refreshing moves it to 2, so request 1's posted result returns early.
     */
    private int navigationRequest;
    private LinearLayout nativeFailoverView;
    private TextView nativeFailoverTitle;
    private ProgressBar nativeFailoverProgress;
    private Button nativeFailoverAction;
    /**
     * Decides which failover screen renderNativeFailover draws and whether its action button
     * shows.
     */
    private final NativeFailoverState failoverState = new NativeFailoverState();
    /**
     * 32 hex characters from a random UUID with dashes removed; it is written into every injected
     * script and each bridge method ignores calls that don't pass it, so only the scripts injected
     * here can drive the bridge.
     */
    private final String adjustEventBridgeNonce = UUID.randomUUID().toString().replace("-", "");
    /**
     * Set once a register event has been published from either the page or the native side, so the
     * other path doesn't publish a second one; volatile because bridge threads write it.
     */
    private volatile boolean zzNativeRegisterDispatched;
    /**
     * Epoch milliseconds when the page armed a registration check; 0 means not armed.
     */
    private volatile long zzRegistrationArmedAtMs;
    /**
     * At most one file chooser is pending; onShowFileChooser answers a superseded one with null
     * before storing the new one.
     */
    private ValueCallback<Uri[]> pendingFileChooser;
    /**
     * The pending microphone request and its accepted resources are always set and cleared
     * together through clearPendingWebPermission.
     */
    private PermissionRequest pendingWebPermission;
    private String[] pendingWebPermissionResources;

    /**
     * Builds the layout, configures the main surface and its bridge, creates the navigator and
     * manifest verifier, then starts loading; the progress bar is added only after root is the
     * content view because ensurePageProgress adds to it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Initialised first because every later step, including the launch-time loaders, writes
        // through LogWriter.
        LogWriter.init(this);
        root = new FrameLayout(this);
        setContentView(root);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        configure(web, false);
        // The bridge is registered before any page loads so injected scripts find
        // __ocmsAdjustBridge; rebuildWebSurface registers it again on a replacement surface.
        web.addJavascriptInterface(
                new AdjustEventJavascriptBridge(), "__ocmsAdjustBridge");
        navigator = new Navigator(new WebViewDestination(web));
        // The verifier is bound to this build's site id and embedded public key, and both
        // initialNavigationTarget and resolveStartTarget check manifests with it.
        manifestVerifier = new SignedDomainManifestVerifier(
                Variant.SITE_ID,
                Base64.decode(
                        Variant.MANIFEST_PUBLIC_KEY_B64,
                        Base64.DEFAULT));
        ensurePageProgress();
        final Intent launchIntent = getIntent();
        final String webSurfaceTestUrl = debugWebSurfaceTestUrl(launchIntent);
        // The test branch skips retention and manifest handling entirely; setting lastSafeMainUrl
        // lets a renderer rebuild reload the fixture.
        if (webSurfaceTestUrl != null) {
            targetOrigin = UrlPolicy.originOf(webSurfaceTestUrl);
            lastSafeMainUrl = webSurfaceTestUrl;
            LogWriter.write("web-surface.test", "loading HTTPS fixture origin=" + targetOrigin);
            new WebViewDestination(web).load(webSurfaceTestUrl);
            return;
        }
        // Launch handling runs only after retained web state is checked; when the state has
        // expired, the callback fires after cookie removal finishes, so the first load never
        // carries cookies that were meant to be cleared.
        prepareRetainedWebStateBeforeLoad(new Runnable() {
            @Override
            public void run() {
                handleLaunchIntent(launchIntent, true);
            }
        });
    }

    /** Re-routes deep links that arrive on an already-alive activity. */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replaces the stored intent so later getIntent calls see this deep link rather than the
        // launch intent.
        setIntent(i);
        applyPgExperimentModeFromIntent(i);
        // Called with fromCreate false, so an intent without an atocms deep link leaves the
        // current page as it is.
        handleLaunchIntent(i, false);
    }

    /**
     * On create the start URL is always loaded; on a new intent only when it carries a deep link,
     * which is handed to processAdjustDeeplink before loadStartUrl builds URLs that include its
     * allowlisted parameters.
     */
    private void handleLaunchIntent(Intent i, boolean fromCreate) {
        Uri deepLink = deepLinkFrom(i);
        if (!fromCreate && deepLink == null) return;

        if (deepLink != null) {
            LogWriter.write("deeplink", (fromCreate ? "onCreate " : "onNewIntent ") +
                    SafeLog.url(deepLink.toString()));
            processAdjustDeeplink(deepLink);
        }
        loadStartUrl(deepLink);
    }

    private static Uri deepLinkFrom(Intent i) {
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) return null;
        Uri data = i.getData();
        return (data != null && "atocms".equalsIgnoreCase(data.getScheme())) ? data : null;
    }

    /**
     * Loads the retained or embedded signed target immediately, then refreshes
     * the signed manifest and PID in the background. The refreshed URL is only
     * loaded if this request is still current and the URL has changed.
     */
    private void loadStartUrl(final Uri deepLink) {
        // Every later step compares against this captured value; clearing remotePid keeps route
        // from appending the previous navigation's PID before the refresh resolves.
        final int request = ++navigationRequest;
        remotePid = null;
        hideNativeFailover();
        // Resolved synchronously from the retained or embedded manifest; null means nothing loads
        // now and only the background refresh can find a target.
        final SignedDomainManifestVerifier.OwnedNavigationTarget initialTarget =
                initialNavigationTarget();
        final String initialUrl = initialTarget == null
                ? null : buildStartUrl(initialTarget.url(), null, deepLink);
        if (initialTarget != null) {
            loadResolvedStartUrl(
                    request,
                    initialTarget.withSameOriginUrl(initialUrl),
                    "initial");
        }

        // Network fetches and the attribution wait block, so they run on a new thread and every
        // result is posted back to the main looper.
        new Thread(new Runnable() { @Override public void run() {
            final SignedDomainManifestVerifier.OwnedNavigationTarget refreshedTarget =
                    resolveStartTarget(initialTarget);
            if (refreshedTarget == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // showFindConnection checks the request again itself, so a failover from a
                        // superseded navigation is never drawn.
                        showFindConnection(request, deepLink);
                    }
                });
                return;
            }

            final String refreshedPid = resolvePid();
            // Blocks this thread, passing 2500 ms to ShellApplication, before the URL is built so
            // attribution parameters can be included in it.
            awaitAttributionIdentifiers();
            final String refreshedUrl = buildStartUrl(
                    refreshedTarget.url(), refreshedPid, deepLink);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    // A newer loadStartUrl has taken over; dropping the result keeps an older
                    // refresh from overwriting its page or PID.
                    if (request != navigationRequest) return;
                    remotePid = refreshedPid;
                    // Reloads only when the refreshed URL differs, for example when a fetched PID
                    // adds a parameter; an identical URL is just logged, which avoids loading the
                    // same page twice.
                    if (!refreshedUrl.equals(initialUrl)) {
                        loadResolvedStartUrl(
                                request,
                                refreshedTarget.withSameOriginUrl(refreshedUrl),
                                "refresh");
                    } else {
                        LogWriter.write("nav.refresh", "unchanged " +
                                SafeLog.url(refreshedUrl));
                    }
                }
            });
        }}).start();
    }

    private void loadResolvedStartUrl(
            int request,
            SignedDomainManifestVerifier.OwnedNavigationTarget target,
            String reason) {
        // Checked again because the manual-pairing path reaches this method from a posted task;
        // activeTarget and targetOrigin are updated before navigating so route and
        // shouldInterceptRequest judge the new origin from the first callback on.
        if (request != navigationRequest) return;
        hideNativeFailover();
        activeTarget = target;
        targetOrigin = UrlPolicy.originOf(target.url());
        LogWriter.write("nav." + reason, "loading " + SafeLog.url(target.url()));
        LogWriter.write("ua", web.getSettings().getUserAgentString());
        navigator.navigate(target);
    }

    /**
     * Stops and hides the main surface, then marks automatic failover as exhausted so the failover
     * state picks its next screen before rendering.
     */
    private void showFindConnection(int request, Uri deepLink) {
        if (request != navigationRequest) return;
        web.stopLoading();
        web.setVisibility(View.GONE);
        failoverState.automaticFailoverExhausted();
        renderNativeFailover(request, deepLink);
        LogWriter.write("nav.failover-ui", "no signed target available; native UI shown");
    }

    /**
     * Builds the failover view once and reuses it until hideNativeFailover drops it, then
     * refreshes title, spinner and button from failoverState; every text comes from
     * stringResource, which throws when a string is missing.
     */
    private void renderNativeFailover(final int request, final Uri deepLink) {
        if (nativeFailoverView == null) {
            nativeFailoverView = new LinearLayout(this);
            nativeFailoverView.setOrientation(LinearLayout.VERTICAL);
            nativeFailoverView.setGravity(Gravity.CENTER);
            nativeFailoverView.setPadding(dp(32), dp(32), dp(32), dp(32));
            nativeFailoverView.setBackgroundColor(0xff111827);
            nativeFailoverTitle = new TextView(this);
            nativeFailoverTitle.setTextColor(Color.WHITE);
            nativeFailoverTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            nativeFailoverTitle.setGravity(Gravity.CENTER);
            nativeFailoverView.addView(nativeFailoverTitle, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            nativeFailoverProgress = new ProgressBar(this);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.topMargin = dp(24);
            nativeFailoverView.addView(nativeFailoverProgress, progressParams);
            nativeFailoverAction = new Button(this);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = dp(24);
            nativeFailoverView.addView(nativeFailoverAction, buttonParams);
            root.addView(nativeFailoverView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        nativeFailoverTitle.setText(stringResource("failover_title"));
        nativeFailoverAction.setVisibility(
                failoverState.actionButtonVisible() ? View.VISIBLE : View.GONE);
        // FINDING shows the spinner and disables the button with no listener, so taps during
        // pairing do nothing; FIND_CONNECTION starts manual pairing; CONTACT_SUPPORT opens the
        // cached support URL.
        switch (failoverState.screen()) {
            case FINDING:
                nativeFailoverProgress.setVisibility(View.VISIBLE);
                nativeFailoverAction.setEnabled(false);
                nativeFailoverAction.setText(stringResource("failover_finding"));
                nativeFailoverAction.setOnClickListener(null);
                break;
            case FIND_CONNECTION:
                nativeFailoverProgress.setVisibility(View.GONE);
                nativeFailoverAction.setEnabled(true);
                nativeFailoverAction.setText(stringResource("failover_find_connection"));
                nativeFailoverAction.setOnClickListener(new View.OnClickListener() {
                    // The listener captures request and deepLink so the pairing result is checked
                    // against the same navigation and keeps the same deep-link parameters.
                    @Override public void onClick(View v) { beginManualPairing(request, deepLink); }
                });
                break;
            case CONTACT_SUPPORT:
                nativeFailoverProgress.setVisibility(View.GONE);
                nativeFailoverAction.setEnabled(true);
                nativeFailoverAction.setText(stringResource("failover_contact_support"));
                nativeFailoverAction.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openCachedSupportUrl(); }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Returns at once when the navigation is stale or failoverState refuses to begin; otherwise it
     * redraws (normally as FINDING) and repeats the refresh on a background thread, using
     * retryConfiguredTarget instead of the launch target.
     */
    private void beginManualPairing(final int request, final Uri deepLink) {
        if (request != navigationRequest || !failoverState.beginManualPairing()) return;
        renderNativeFailover(request, deepLink);
        new Thread(new Runnable() { @Override public void run() {
            final SignedDomainManifestVerifier.OwnedNavigationTarget target =
                    retryConfiguredTarget();
            if (target == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        if (request != navigationRequest) return;
                        // Null from retryConfiguredTarget means neither the fetch nor the retained
                        // or embedded manifest gave a target, so the state moves on to the support
                        // screen.
                        failoverState.manualPairingExhausted();
                        renderNativeFailover(request, deepLink);
                        LogWriter.write("nav.pairing", "all candidates exhausted; support shown");
                    }
                });
                return;
            }

            final String refreshedPid = resolvePid();
            awaitAttributionIdentifiers();
            final String refreshedUrl =
                    buildStartUrl(target.url(), refreshedPid, deepLink);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    if (request != navigationRequest) return;
                    // The state is marked successful first; loadResolvedStartUrl then calls
                    // hideNativeFailover, which resets it and removes the failover view.
                    failoverState.manualPairingSucceeded();
                    remotePid = refreshedPid;
                    loadResolvedStartUrl(
                            request,
                            target.withSameOriginUrl(refreshedUrl),
                            "manual-pairing");
                }
            });
        }}).start();
    }

    /**
     * Runs at the start of every start navigation; nulling the view fields makes the next
     * renderNativeFailover build a fresh view.
     */
    private void hideNativeFailover() {
        failoverState.reset();
        if (web != null) web.setVisibility(View.VISIBLE);
        if (nativeFailoverView != null) {
            root.removeView(nativeFailoverView);
            nativeFailoverView = null;
            nativeFailoverTitle = null;
            nativeFailoverProgress = null;
            nativeFailoverAction = null;
        }
    }

    /**
     * Looks a string up by name at runtime; getIdentifier returns 0 for a missing name, which is
     * turned into IllegalStateException rather than an empty label.
     */
    private int stringResource(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) throw new IllegalStateException("missing string resource " + name);
        return id;
    }

    /**
     * The cached value defaults to an empty string, which normalizeHttpsUrl turns into null, so
     * the button only logs until refreshSupportUrlAsync has stored an HTTPS URL.
     */
    private void openCachedSupportUrl() {
        String cached = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_SUPPORT_URL, "");
        String url = normalizeHttpsUrl(cached, false);
        if (url == null) {
            LogWriter.write("support", "button pressed with no cached/default URL");
            return;
        }
        try {
            // The BROWSABLE category limits the chooser to activities that accept browser-style
            // links; a missing handler is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception e) {
            LogWriter.write("support", "system browser unavailable: " + e);
        }
    }

    /**
     * Parameters go on in a fixed order: PID first, then attribution parameters, then allowlisted
     * deep-link parameters last; pid is null on the initial load.
     */
    private String buildStartUrl(String baseUrl, String pid, Uri deepLink) {
        String url = UrlPolicy.appendPid(baseUrl, Variant.PID_PARAMETER_NAME, pid);
        url = appendAttributionParams(url);
        return appendDeepLinkParams(url, deepLink);
    }

    /**
     * Floating LOG button that shares the on-device log file through a content
     * URI. Long-press exports; a normal tap shows a hint.
     */
    private void addExportLogButton() {
        // Pinned to the bottom-end corner, 8 dp from the edge and 80 dp from the bottom; the
        // long-press exports and a plain tap only shows a hint toast.
        Button b = new Button(this);
        b.setText("LOG");
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(0xCC007A7A);
        b.setPadding(dp(10), dp(4), dp(10), dp(4));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.setMargins(0, 0, dp(8), dp(80));
        b.setLayoutParams(lp);
        b.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { exportLog(); return true; }
        });
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(MainActivity.this, "長按 LOG 按鈕匯出日誌 / Long-press to export log", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(b);
    }

    /**
     * Bit flags for the PG test factors: cookie 1, cache 2, UA 4. Modes 0 to 7 are their
     * combinations, so mode 5 is cookie plus UA and mode 7 is all three.
     */
    private static final int PG_MODE_CONTROL = 0;
    private static final int PG_FACTOR_COOKIE = 1;
    private static final int PG_FACTOR_CACHE = 2;
    private static final int PG_FACTOR_UA = 4;
    private static final int PG_MODE_ALL =
            PG_FACTOR_COOKIE | PG_FACTOR_CACHE | PG_FACTOR_UA;

    private static final String EXTRA_PG_EXPERIMENT_MODE =
            "ocms_pg_experiment_mode";
    private Button pgExperimentButton;
    /**
     * Starts as control (0); the pgExperimentUses methods test single bits of this value.
     */
    private int pgExperimentMode = PG_MODE_CONTROL;
    /**
     * Cleared whenever closeFullView tears down the overlay.
     */
    private String pgBaselineFullUa;

    /** Floating control for picking the PG test mode; long-press logs a checkpoint. */
    private void addPgExperimentButton() {
        // Pinned top-start, 8 dp from both edges; a tap opens the mode picker and a long press
        // logs a checkpoint of the visible surface with its cookie, cache and UA settings.
        pgExperimentButton = new Button(this);
        pgExperimentButton.setTextColor(Color.WHITE);
        pgExperimentButton.setBackgroundColor(0xE6A00000);
        pgExperimentButton.setPadding(dp(10), dp(4), dp(10), dp(4));
        pgExperimentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(dp(8), dp(8), 0, 0);
        pgExperimentButton.setLayoutParams(lp);
        pgExperimentButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPgExperimentModePicker();
            }
        });
        pgExperimentButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // The full view covers the main surface when open, so it is the one checked; the
                // URL passes through SafeLog before logging.
                WebView surface = fullView != null ? fullView : web;
                String surfaceUrl = surface == null ? null : surface.getUrl();
                LogWriter.write(
                        "pg-experiment.checkpoint",
                        "mode=" + pgExperimentModeName()
                                + " surface=" + surfaceName(surface)
                                + pgExperimentSurfaceSettings(surface)
                                + " url=" + SafeLog.url(surfaceUrl));
                Toast.makeText(
                        MainActivity.this,
                        "已標記畫面 / Checkpoint saved: " + pgExperimentModeName(),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        root.addView(pgExperimentButton);
        updatePgExperimentButton();
    }

    private void applyPgExperimentModeFromIntent(Intent intent) {}

    private void showPgExperimentModePicker() {
        // Labels are listed in mode order, so the chosen position 0 to 7 equals the bit
        // combination it names.
        String[] modes = {
                "0 控制組 / CONTROL",
                "1 Cookie only",
                "2 Cache profile only",
                "3 Cookie + Cache",
                "4 UA profile only",
                "5 Cookie + UA",
                "6 Cache + UA",
                "7 Cookie + Cache + UA"
        };
        new AlertDialog.Builder(this)
                .setTitle("PG 測試模式 / PG test mode")
                .setItems(modes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // which is the item position, passed on as the requested mode with source
                        // picker.
                        applyPgExperimentMode(which, "picker");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void applyPgExperimentMode(int requestedMode, String source) {}

    /** Parses a mode name or digit; returns -1 when unrecognised. */
    private int pgExperimentModeFromName(String value) {
        // Names match in any case and digits only exactly; BOTH is an alias for 3. For example
        // cookie_ua gives 5, while 8 or an empty string gives -1.
        if (value == null) return -1;
        if ("CONTROL".equalsIgnoreCase(value) || "0".equals(value)) {
            return PG_MODE_CONTROL;
        }
        if ("COOKIE".equalsIgnoreCase(value) || "1".equals(value)) {
            return PG_FACTOR_COOKIE;
        }
        if ("CACHE".equalsIgnoreCase(value) || "2".equals(value)) {
            return PG_FACTOR_CACHE;
        }
        if ("COOKIE_CACHE".equalsIgnoreCase(value) || "BOTH".equalsIgnoreCase(value)
                || "3".equals(value)) {
            return PG_FACTOR_COOKIE | PG_FACTOR_CACHE;
        }
        if ("UA".equalsIgnoreCase(value) || "4".equals(value)) {
            return PG_FACTOR_UA;
        }
        if ("COOKIE_UA".equalsIgnoreCase(value) || "5".equals(value)) {
            return PG_FACTOR_COOKIE | PG_FACTOR_UA;
        }
        if ("CACHE_UA".equalsIgnoreCase(value) || "6".equals(value)) {
            return PG_FACTOR_CACHE | PG_FACTOR_UA;
        }
        if ("ALL".equalsIgnoreCase(value) || "7".equals(value)) {
            return PG_MODE_ALL;
        }
        return -1;
    }

    private boolean pgExperimentUsesThirdPartyCookies() {
        // Tests one bit of the mode; mode 6 (cache plus UA) gives false here and true in the cache
        // and UA checks.
        return (pgExperimentMode & PG_FACTOR_COOKIE) != 0;
    }

    private boolean pgExperimentUsesDefaultCache() {
        return (pgExperimentMode & PG_FACTOR_CACHE) != 0;
    }

    private boolean pgExperimentUsesReferenceUa() {
        return (pgExperimentMode & PG_FACTOR_UA) != 0;
    }

    private String pgExperimentModeName() {
        // Every combination has its own label; a value outside 0 to 7 falls to the control label.
        switch (pgExperimentMode) {
            case PG_FACTOR_COOKIE:
                return "1-COOKIE";
            case PG_FACTOR_CACHE:
                return "2-CACHE";
            case PG_FACTOR_COOKIE | PG_FACTOR_CACHE:
                return "3-COOKIE+CACHE";
            case PG_FACTOR_UA:
                return "4-UA";
            case PG_FACTOR_COOKIE | PG_FACTOR_UA:
                return "5-COOKIE+UA";
            case PG_FACTOR_CACHE | PG_FACTOR_UA:
                return "6-CACHE+UA";
            case PG_MODE_ALL:
                return "7-ALL";
            case PG_MODE_CONTROL:
            default:
                return "0-CONTROL";
        }
    }

    private void updatePgExperimentButton() {
        if (pgExperimentButton != null) {
            pgExperimentButton.setText("PG " + pgExperimentModeName());
        }
    }

    /**
     * Keeps the PG button above newly added views; it is called after the progress bar or a full
     * view is brought up.
     */
    private void raisePgExperimentButton() {
        if (pgExperimentButton == null) return;
        pgExperimentButton.bringToFront();
    }

    /**
     * Reads the live settings of the given surface rather than the selected mode, so a checkpoint
     * records what the WebView really uses; a null surface reports absent for all three.
     */
    private String pgExperimentSurfaceSettings(WebView surface) {
        if (surface == null) {
            return " third_party_cookie=absent cache=absent ua=absent";
        }
        boolean thirdPartyCookie = CookieManager.getInstance()
                .acceptThirdPartyCookies(surface);
        int cacheMode = surface.getSettings().getCacheMode();
        String ua = pgExperimentUaProfile(surface);
        return " third_party_cookie=" + thirdPartyCookie +
                " cache=" + cacheModeName(cacheMode) + " ua=" + ua;
    }

    /**
     * Classifies the UA string: an exact match with the reference gives REFERENCE, a string ending
     * in the suffix configure appends gives P7, and anything else, null included, gives OTHER.
     */
    private static String pgExperimentUaProfile(WebView surface) {
        if (surface == null) return "absent";
        String ua = surface.getSettings().getUserAgentString();
        if (Variant.PG_REFERENCE_UA.equals(ua)) return "REFERENCE";
        if (ua != null && ua.endsWith(Variant.UA_SUFFIX)) {
            return "P7";
        }
        return "OTHER";
    }

    private static String cacheModeName(int mode) {
        // Any mode not named here is logged as its decimal number.
        switch (mode) {
            case WebSettings.LOAD_DEFAULT:
                return "LOAD_DEFAULT";
            case WebSettings.LOAD_CACHE_ELSE_NETWORK:
                return "LOAD_CACHE_ELSE_NETWORK";
            case WebSettings.LOAD_NO_CACHE:
                return "LOAD_NO_CACHE";
            default:
                return String.valueOf(mode);
        }
    }

    private void logPgExperimentSettings(String reason) {}

    /** Intentionally empty in this build. */
    private void installApkGtmContainer(WebView target) {}

    /**
     * Converts density-independent pixels to whole pixels and truncates; for example 32 dp at
     * density 2.0 gives 64 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private void exportLog() {
        try {
            File f = LogWriter.getLogFile();
            // A missing, unreadable or empty log file shows a toast instead of sharing an empty
            // attachment.
            if (f == null || !f.exists() || f.length() == 0) {
                Toast.makeText(this, "尚無日誌 / No log yet", Toast.LENGTH_SHORT).show();
                return;
            }
            // The content URI uses the package name plus .log as authority, which must match a
            // content provider that serves the log; FLAG_GRANT_READ_URI_PERMISSION lets the
            // receiving app read it.
            Uri uri = Uri.parse("content://" + getPackageName() + ".log/shell-log.txt");
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, "OCMS Shell log — V7 — " + getPackageName());
            share.putExtra(Intent.EXTRA_TEXT,
                    "milyon88 APK 測試日誌 (variant V7)" +
                    "\nmilyon88 APK test log (variant V7)");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "分享日誌到 / Share log to");
            // NEW_TASK on the chooser; any failure while building or starting the share is logged
            // and shown in a long toast.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "exportLog failed: " + e);
            Toast.makeText(this, "匯出失敗 / Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void configure(WebView w, boolean thirdPartyCookies) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSaveFormData(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        // The no-cache mode, together with the clearCache at launch, keeps pages from being served
        // from the HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // New windows are handled by ShellChromeClient.onCreateWindow.
        s.setSupportMultipleWindows(true);
        w.setBackgroundColor(Color.BLACK);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            s.setOffscreenPreRaster(true);
        }
        // Appends the suffix to the current default, so each fresh WebView ends up with exactly
        // one copy; pgExperimentUaProfile recognises it by this ending.
        s.setUserAgentString(s.getUserAgentString()
                + Variant.UA_SUFFIX);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are chosen per surface: the main surface always passes false, and
        // full views pass true or UrlPolicy's decision.
        cm.setAcceptThirdPartyCookies(w, thirdPartyCookies);

        // Each surface gets its own client instances; the download listener keeps the surface only
        // to name it in logs.
        w.setWebViewClient(new ShellWebViewClient());
        w.setWebChromeClient(new ShellChromeClient());
        w.setDownloadListener(new ShellDownloadListener(w));
    }

    private void ensurePageProgress() {
        // Idempotent: the 4 dp horizontal bar is created once, pinned to the top and hidden until
        // progress arrives.
        if (pageProgress != null) return;
        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setMax(100);
        pageProgress.setVisibility(View.GONE);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
        p.gravity = Gravity.TOP;
        root.addView(pageProgress, p);
    }

    private void updatePageProgress(WebView source, int v) {
        // Ignores popups, and while a full view is open ignores the main surface too, so the bar
        // always follows the visible page.
        if ((source != web && source != fullView) || (fullView != null && source != fullView)) {
            return;
        }
        ensurePageProgress();
        pageProgress.setProgress(v);
        pageProgress.setVisibility(v >= 100 ? View.GONE : View.VISIBLE);
        pageProgress.bringToFront();
        raisePgExperimentButton();
        // Collapses progress into buckets 0, 1 and 100 so only state changes are logged: reports
        // of 10, 35 and 100 log at 10 and at 100 but not at 35. The fields start at -1, so the
        // first report always logs.
        int bucket = v >= 100 ? 100 : (v > 0 ? 1 : 0);
        int currentBucket = source == web
                ? mainProgressBucket : fullProgressBucket;
        if (bucket != currentBucket) {
            LogWriter.write("web-progress", "surface=" + surfaceName(source) +
                    " progress=" + v + " state=" + (v >= 100 ? "complete" : "loading"));
            if (source == web) {
                mainProgressBucket = bucket;
            } else {
                fullProgressBucket = bucket;
            }
        }
    }

    /**
     * Any WebView that is neither the main surface nor the full view counts as a popup.
     */
    private String surfaceName(WebView source) {
        if (source == web) return "main";
        if (source == fullView) return "full";
        return "popup";
    }

    private void prepareRetainedWebStateBeforeLoad(final Runnable ready) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        // 0 when no epoch has been stored yet; RetentionPolicy decides whether the stored start
        // time has expired.
        final long firstSeenMs = prefs.getLong(KEY_WEB_STATE_EPOCH_MS, 0L);
        // The HTTP cache is cleared on every launch; other web state only when expired.
        web.clearCache(true);
        if (!RetentionPolicy.isExpired(firstSeenMs, now)) {
            ready.run();
            return;
        }

        // The new epoch is committed synchronously before clearing, so the next window starts now
        // even if a later clearing step fails.
        prefs.edit().putLong(KEY_WEB_STATE_EPOCH_MS, now).commit();
        web.clearFormData();
        web.clearHistory();
        WebStorage.getInstance().deleteAllData();
        // ready runs only inside this callback, after cookie removal completes and is flushed to
        // storage; the non-expired path above runs it synchronously instead.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override public void onReceiveValue(Boolean ignored) {
                CookieManager.getInstance().flush();
                LogWriter.write("retention", "expired web state removed; new fixed window=30d");
                ready.run();
            }
        });
    }

    /**
     * Fetches and verifies the signed domain manifest and persists it. On any
     * failure the given target is returned unchanged.
     */
    private SignedDomainManifestVerifier.OwnedNavigationTarget resolveStartTarget(
            SignedDomainManifestVerifier.OwnedNavigationTarget active) {
        try {
            // Steps: require an HTTPS endpoint, fetch at most 16384 bytes, parse, then verify
            // against the stored generation floor and the current time in epoch seconds; each
            // failure leaves the given target in place.
            String endpoint = normalizeHttpsUrl(
                    Variant.DOMAIN_CONFIG_URL, false);
            if (endpoint == null) {
                LogWriter.write("nav.manifest", "rejected non-HTTPS manifest endpoint");
                return active;
            }
            byte[] ocmf = fetchManifestBytes(endpoint);
            SignedDomainManifestVerifier.Envelope envelope =
                    SignedDomainManifestCodec.parse(ocmf);
            // The persisted generation is 0 on first run, so any generation the verifier accepts
            // passes this floor.
            long floor = getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getLong(KEY_MANIFEST_GENERATION, 0L);
            SignedDomainManifestVerifier.Verification verification =
                    manifestVerifier.verify(
                            envelope, floor, System.currentTimeMillis() / 1000L);
            if (!verification.accepted) {
                LogWriter.write("nav.manifest", "rejected reason=" + verification.reason);
                return active;
            }
            SignedDomainManifestVerifier.OwnedNavigationTarget selected =
                    verification.domains.currentTarget();
            // The new manifest is committed before it is used, so when the commit fails the app
            // keeps showing a target that matches what is stored.
            if (!rememberVerifiedNavigation(ocmf, verification.domains.generation, selected)) {
                LogWriter.write("nav.manifest", "persistence failed; retaining signed target");
                return active;
            }
            // activeDomains changes only after verification and persistence both succeed, so
            // ownedTargetForUrl never judges URLs against a manifest that wasn't stored.
            activeDomains = verification.domains;
            LogWriter.write("nav.manifest",
                    "selected signed current id=" + selected.candidateId() +
                            " generation=" + selected.generation());
            return selected;
        } catch (Exception e) {
            LogWriter.write("nav.manifest", "unavailable; retaining verified LKG: " + e);
            return active;
        }
    }

    /**
     * Reloads the retained or embedded target as the fallback, which also resets activeDomains,
     * and then tries the network manifest again.
     */
    private SignedDomainManifestVerifier.OwnedNavigationTarget retryConfiguredTarget() {
        return resolveStartTarget(initialNavigationTarget());
    }

    private boolean rememberVerifiedNavigation(
            byte[] ocmf,
            long generation,
            SignedDomainManifestVerifier.OwnedNavigationTarget active) {
        // One commit writes bytes, generation, hash and candidate id together and reports whether
        // the write succeeded; NO_WRAP keeps the Base64 on one line, which the DEFAULT decode in
        // initialNavigationTarget still accepts.
        return getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_MANIFEST_BYTES_B64,
                        Base64.encodeToString(ocmf, Base64.NO_WRAP))
                .putLong(KEY_MANIFEST_GENERATION, generation)
                .putString(KEY_MANIFEST_SHA256,
                        SignedDomainManifestVerifier.sha256Hex(ocmf))
                .putString(KEY_NAVIGATION_CANDIDATE_ID, active.candidateId())
                .commit();
    }

    /**
     * Returns the current target of the retained verified manifest, or of the
     * embedded bootstrap manifest when the retained one is missing or rejected.
     */
    private SignedDomainManifestVerifier.OwnedNavigationTarget initialNavigationTarget() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A retained copy is checked with verifyRetained against its stored hash and floor; a
        // rejected or unreadable copy falls through to the embedded bootstrap.
        String base64 = prefs.getString(KEY_MANIFEST_BYTES_B64, null);
        if (base64 != null) {
            try {
                byte[] ocmf = Base64.decode(base64, Base64.DEFAULT);
                long floor = prefs.getLong(KEY_MANIFEST_GENERATION, 0L);
                String sha256 = prefs.getString(KEY_MANIFEST_SHA256, null);
                SignedDomainManifestVerifier.Verification cached =
                        manifestVerifier.verifyRetained(
                                SignedDomainManifestCodec.parse(ocmf),
                                floor, sha256, System.currentTimeMillis() / 1000L);
                if (cached.accepted) {
                    activeDomains = cached.domains;
                    return cached.domains.currentTarget();
                }
                LogWriter.write("nav.lkg", "cached manifest rejected reason=" + cached.reason);
            } catch (Exception e) {
                LogWriter.write("nav.lkg", "cached manifest unreadable: " + e);
            }
        }
        // The bootstrap is verified against the same stored floor, so an embedded manifest older
        // than a persisted generation can be rejected and leave the caller with null.
        SignedDomainManifestVerifier.Verification bootstrap = manifestVerifier.verify(
                bootstrapEnvelope(), prefs.getLong(KEY_MANIFEST_GENERATION, 0L),
                System.currentTimeMillis() / 1000L);
        if (!bootstrap.accepted) {
            LogWriter.write("nav.bootstrap", "rejected reason=" + bootstrap.reason);
            return null;
        }
        activeDomains = bootstrap.domains;
        return bootstrap.domains.currentTarget();
    }

    private static SignedDomainManifestVerifier.Envelope bootstrapEnvelope() {
        // The embedded manifest is part of the build, so a parse failure is rethrown as unchecked
        // IllegalStateException; initialNavigationTarget calls this outside its try block, so the
        // exception reaches its caller.
        try {
            return SignedDomainManifestCodec.parse(Base64.decode(
                    Variant.BOOTSTRAP_MANIFEST_B64,
                    Base64.DEFAULT));
        } catch (Exception e) {
            throw new IllegalStateException("invalid embedded OCMF1 bootstrap", e);
        }
    }

    private static String normalizeHttpsUrl(String value, boolean allowBareHost) {
        // Null, empty or all-whitespace input gives null; otherwise the trimmed value is returned
        // only when its scheme is https in any case, its host is non-empty and it has no user
        // info.
        if (value == null) return null;
        String url = value.trim();
        if (url.length() == 0) return null;
        if (allowBareHost && url.indexOf("://") < 0) {
            if (!url.matches("[A-Za-z0-9.-]+(?::[0-9]{1,5})?")) return null;
            url = "https://" + url + "/";
        }
        try {
            Uri u = Uri.parse(url);
            return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null &&
                    u.getHost().length() != 0 && u.getUserInfo() == null
                    ? url : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetchJson(String endpoint) throws Exception {
        // The body is decoded as UTF-8 after fetchBytes has enforced the 65536-byte cap.
        return new String(
                fetchBytes(endpoint, JSON_CONFIG_MAX_BYTES, "application/json"), "UTF-8");
    }

    private static byte[] fetchManifestBytes(String endpoint) throws Exception {
        return fetchBytes(
                endpoint, 16384, DOMAIN_MANIFEST_MEDIA_TYPE);
    }

    /** Fetches a resource without redirects or caching, rejecting bodies larger than maximumBytes. */
    private static byte[] fetchBytes(
            String endpoint, int maximumBytes, String accept) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(CONFIG_TIMEOUT_MS);
            connection.setReadTimeout(CONFIG_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + status);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream input = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The size is checked before each write, so the buffer never exceeds the cap: with
                // a cap of 16384, 16000 bytes held and a 4096-byte read, 20096 exceeds it and the
                // fetch fails.
                if (output.size() + read > maximumBytes) {
                    input.close();
                    throw new IllegalStateException("config too large");
                }
                output.write(buffer, 0, read);
            }
            input.close();
            return output.toByteArray();
        } finally {
            // The connection is disconnected on success and on every exception path alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Resolves the PID from the remote endpoint, falling back to the bundled
     * bootstrap PID when the endpoint is unavailable.
     */
    private static String resolvePid() {
        // The bootstrap PID is filtered through PidPolicy.accept first and serves as the fallback
        // whenever the endpoint is rejected, unreachable or returns bad JSON.
        String localPid = PidPolicy.accept(Variant.BOOTSTRAP_PID);
        try {
            String endpoint = normalizeHttpsUrl(
                    Variant.PID_CONFIG_URL, false);
            if (endpoint == null) {
                LogWriter.write("pid.config", "rejected non-HTTPS endpoint");
                return localPid;
            }
            // A missing pid key gives an empty string, and PidPolicy.resolve then chooses between
            // it and the local value; null means neither was usable.
            String remotePid = new JSONObject(fetchJson(endpoint)).optString("pid", "");
            String selectedPid = PidPolicy.resolve(remotePid, localPid);
            if (selectedPid == null) {
                LogWriter.write("pid.config", "missing remote and bootstrap pid");
                return null;
            }
            LogWriter.write("pid.config", "loaded pid=" + selectedPid);
            return selectedPid;
        } catch (Exception e) {
            LogWriter.write("pid.config", "remote unavailable; using bootstrap pid: " + e);
            return localPid;
        }
    }

    /** Best-effort refresh of the cached support URL; failures keep the previous value. */
    private void refreshSupportUrlAsync() {
        // Runs after every owned page finishes; the url key is preferred over support_url, and an
        // absent or non-HTTPS value leaves the stored URL untouched.
        new Thread(new Runnable() { @Override public void run() {
            try {
                String endpoint = normalizeHttpsUrl(
                        Variant.SUPPORT_CONFIG_URL, false);
                if (endpoint == null) {
                    LogWriter.write("support.config", "rejected non-HTTPS endpoint");
                    return;
                }
                JSONObject json = new JSONObject(fetchJson(endpoint));
                String configured = json.optString("url", json.optString("support_url", ""));
                String url = normalizeHttpsUrl(configured, false);
                if (url == null) {
                    LogWriter.write("support.config",
                            "missing or non-HTTPS URL; cache retained");
                    return;
                }
                boolean saved = getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit().putString(KEY_SUPPORT_URL, url).commit();
                LogWriter.write("support.config", saved ? "cached" : "cache write failed");
            } catch (Exception e) {
                LogWriter.write("support.config", "unavailable; cache retained: " + e);
            }
        }}).start();
    }

    /**
     * Lets ShellApplication append the attribution parameters. It is called by
     * reflection; if that fails the URL is returned unchanged.
     */
    private String appendAttributionParams(String url) {
        // invoke(null, ...) targets a static method found by name; any failure, including a
        // missing class or method, returns the URL unchanged. It runs on background threads
        // through buildStartUrl and on the main thread through route.
        try {
            return (String) Class.forName(
                    "com.ixvevex.ocmsshell.ShellApplication")
                    .getMethod("appendAttributionParams", String.class)
                    .invoke(null, url);
        } catch (Exception e) {
            LogWriter.write("adjust-id", "start URL parameter injection failed: " + e);
            return url;
        }
    }

    private void awaitAttributionIdentifiers() {
        try {
            // Passes 2500 ms as the wait limit; both callers run on background threads, and a
            // failure only skips the wait.
            Class.forName("com.ixvevex.ocmsshell.ShellApplication")
                    .getMethod("awaitAttributionIdentifiers", long.class)
                    .invoke(null, 2500L);
        } catch (Exception e) {
            LogWriter.write("adjust-id", "identifier wait unavailable: " + e);
        }
    }

    private void installAdjustAttributionState(WebView w) {
        if (w == null) return;
        try {
            // The script comes from ShellApplication for the current remotePid; a null or empty
            // script means identifiers aren't ready and nothing is evaluated.
            String script = (String) Class.forName(
                    "com.ixvevex.ocmsshell.ShellApplication")
                    .getMethod("attributionStateJavascript", String.class)
                    .invoke(null, remotePid);
            if (script == null || script.length() == 0) {
                LogWriter.write("page.attribution-state", "identifiers_not_ready");
                return;
            }
            // The page's return value arrives already JSON-encoded and is logged as it is.
            w.evaluateJavascript(script, new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    LogWriter.write("page.attribution-state",
                            value == null ? "null" : value);
                }
            });
        } catch (Exception e) {
            LogWriter.write("page.attribution-state",
                    "injection_failed=" + e.getClass().getSimpleName());
        }
    }

    private void scheduleAdjustAttributionStateRefresh(final WebView target) {
        // Seven retries from 500 ms to 60000 ms after an owned page finishes; each one stops if
        // the surface was detached, for example closed or rebuilt, or has navigated to a URL that
        // isn't owned.
        for (long delayMs : new long[] {500L, 1500L, 3000L, 10000L, 30000L, 35000L, 60000L}) {
            target.postDelayed(new Runnable() {
                @Override public void run() {
                    if (target.getParent() == null) return;
                    if (ownedTargetForUrl(target.getUrl()) == null) return;
                    // Safe to repeat because the hook script returns early when dataLayer.push is
                    // already its own wrapper.
                    installAdjustEventHook(target);
                    installAdjustAttributionState(target);
                }
            }, delayMs);
        }
    }

    private SignedDomainManifestVerifier.OwnedNavigationTarget ownedTargetForUrl(
            String candidateUrl) {
        // Read once into a local because a background refresh can replace the field between the
        // null check and the lookup.
        SignedDomainManifestVerifier.VerifiedDomainSet domains = activeDomains;
        if (domains != null) {
            SignedDomainManifestVerifier.OwnedNavigationTarget matched =
                    domains.findByUrl(candidateUrl);
            if (matched != null) return matched;
        }
        SignedDomainManifestVerifier.OwnedNavigationTarget lkg = activeTarget;
        // Without a verified match the URL counts as owned only when it shares the origin of the
        // last navigated target; otherwise null.
        return lkg != null && UrlPolicy.sameOrigin(
                UrlPolicy.originOf(lkg.url()), candidateUrl)
                ? lkg : null;
    }

    private static String appendDeepLinkParams(String baseUrl, Uri dl) {
        // A null deep link leaves the base unchanged; otherwise allowlisted values are appended
        // after the base's own parameters, even when the base already has that name.
        if (dl == null) return baseUrl;
        Uri base = Uri.parse(baseUrl);
        Uri.Builder builder = base.buildUpon();
        // Only allowlisted attribution parameters are forwarded from the deep link.
        for (String name : dl.getQueryParameterNames()) {
            if (!isAllowedDeepLinkParameter(name)) continue;
            // Repeated values are all kept in order: a link with utm_source=a, utm_source=b and
            // x=1 appends both utm_source values and drops x.
            for (String value : dl.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build().toString();
    }

    private static boolean isAllowedDeepLinkParameter(String name) {
        // && binds tighter than ||, so a name outside the allowlist passes only if it is non-null,
        // longer than four characters and starts with utm_; a bare utm_ is rejected.
        return DEEP_LINK_QUERY_ALLOWLIST.contains(name)
                || name != null && name.length() > 4 && name.startsWith("utm_");
    }

    /** Hands the deep link to ShellApplication by reflection; failures are only logged. */
    private void processAdjustDeeplink(Uri dl) {
        // The activity is passed as the Context; a failure goes only to logcat with its stack
        // trace, and the start URL is built anyway.
        try {
            Class.forName("com.ixvevex.ocmsshell.ShellApplication")
                    .getMethod("processAndResolveDeeplink", Context.class,
                            Uri.class)
                    .invoke(null, this, dl);
        } catch (Exception e) {
            Log.e(TAG, "Adjust deep link processing failed", e);
        }
    }

    private void showWebError(final WebView source, final int errorCode, String description) {
        // Only the main surface and the open full view get an error overlay; popup failures are
        // only ignored.
        if (source != web && source != fullView) return;
        LogWriter.write("web-error", "surface=" + surfaceName(source) +
                " code=" + errorCode + " description=" + trunc(description, 120));
        // The overlay is drawn 150 ms later and only if the surface is still current, because a
        // renderer rebuild or close may have replaced it in between.
        source.postDelayed(new Runnable() {
            @Override public void run() {
                if (source == web || source == fullView) {
                    renderWebError(source, errorCode);
                }
            }
        }, 150L);
    }

    private void renderWebError(WebView owner, int errorCode) {
        // Only one error overlay exists at a time: a new error replaces the old one, and the owner
        // is recorded so only that surface's next page start or rebuild removes it.
        if (webErrorView != null) root.removeView(webErrorView);
        webErrorOwner = owner;
        webErrorView = new TextView(this);
        webErrorView.setText("頁面載入失敗，請稍後重試\nPage failed to load (" + errorCode + ")");
        webErrorView.setTextColor(Color.WHITE);
        webErrorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        webErrorView.setGravity(Gravity.CENTER);
        webErrorView.setPadding(dp(28), dp(28), dp(28), dp(28));
        webErrorView.setBackgroundColor(0xEE6F9D1D);
        root.addView(webErrorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webErrorView.bringToFront();
        // The progress bar is hidden so it doesn't sit over the error text.
        if (pageProgress != null) pageProgress.setVisibility(View.GONE);
    }

    private void clearWebError(WebView owner) {
        // Removes the overlay only when it belongs to the given surface, so a main-surface page
        // start leaves a full-view error in place.
        if (webErrorView != null && webErrorOwner == owner) {
            root.removeView(webErrorView);
            webErrorView = null;
            webErrorOwner = null;
        }
    }

    /** Replaces a surface whose renderer process died and reloads its last safe content. */
    private void rebuildWebSurface(WebView view) {
        // The main surface is replaced in place: the new one gets the same configuration and
        // bridge, is inserted at index 0 so it stays below overlays, and reloads the last HTTPS
        // main URL.
        if (view == web) {
            root.removeView(view);
            view.destroy();
            web = new WebView(this);
            configure(web, false);
            web.addJavascriptInterface(
                    new AdjustEventJavascriptBridge(), "__ocmsAdjustBridge");
            root.addView(web, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A new navigator is needed because the old one was bound to the destroyed WebView.
            navigator = new Navigator(new WebViewDestination(web));
            // The destroyed view is still the recorded owner of any error overlay, so it is passed
            // here to clear it.
            clearWebError(view);
            if (lastSafeMainUrl != null) {
                new WebViewDestination(web).load(lastSafeMainUrl);
            }
            LogWriter.write("web-renderer",
                    "rebuilt surface=main reload=" + (lastSafeMainUrl != null));
            return;
        }
        if (view == fullView) {
            root.removeView(view);
            view.destroy();
            fullView = new WebView(this);
            // A rebuilt full view always allows third-party cookies and reloads HTML content
            // before a URL, mirroring how it was last opened.
            configure(fullView, true);
            logPgExperimentSettings("renderer-rebuild");
            root.addView(fullView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (lastFullViewHtml != null) {
                fullView.loadDataWithBaseURL("https://www.fullview-base.example:443/",
                        lastFullViewHtml, "text/html", "UTF-8", null);
            } else if (lastSafeFullUrl != null) {
                new WebViewDestination(fullView).load(lastSafeFullUrl);
            }
            LogWriter.write("web-renderer", "rebuilt surface=full reload=" +
                    (lastFullViewHtml != null || lastSafeFullUrl != null));
            return;
        }
        // Popups have nothing to restore, so they are only destroyed.
        view.destroy();
        LogWriter.write("web-renderer", "discarded invisible popup surface");
    }

    /**
     * One instance per configured surface; it is shared logic for the main surface and full views,
     * while popups use their own client.
     */
    private class ShellWebViewClient extends WebViewClient {
        @Override public void onPageStarted(WebView v, String u, Bitmap f) {
            super.onPageStarted(v, u, f);
            clearWebError(v);
            // Only https URLs are remembered, so a renderer rebuild never reloads a cleartext or
            // data URL.
            if (u != null && u.startsWith("https://")) {
                if (v == web) {
                    lastSafeMainUrl = u;
                }
                if (v == fullView) lastSafeFullUrl = u;
            }
            // Hooks are installed as early as page start on owned URLs and again at page finish,
            // because the page may replace its dataLayer in between.
            if (ownedTargetForUrl(u) != null) {
                installAdjustEventHook(v);
                armZzRegistrationFromOwnedRoute(v, u);
            }
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Both overloads go through route, whose return value of true cancels the WebView's
            // own load.
            return route(v, url);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            return route(v, req.getUrl().toString());
        }

        /** Owned cleartext subresources get an empty response instead of reaching the network. */
        @Override public WebResourceResponse shouldInterceptRequest(
                WebView v, WebResourceRequest req) {
            // This callback runs off the main thread and reads targetOrigin as it stands; blocked
            // requests get an empty 200-style body instead of a network error.
            String url = req.getUrl().toString();
            if (UrlPolicy.isOwnedCleartext(targetOrigin, url)) {
                LogWriter.write("cleartext", "blocked owned cleartext subresource");
                return new WebResourceResponse(
                        "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            return super.shouldInterceptRequest(v, req);
        }

        @Override public void onPageFinished(WebView v, String u) {
            super.onPageFinished(v, u);
            // Pages that aren't owned get none of these steps; owned pages refresh the support
            // URL, install hooks and state, and schedule the retries.
            if (ownedTargetForUrl(u) != null) {
                refreshSupportUrlAsync();
                installAdjustEventHook(v);
                installApkGtmContainer(v);
                installAdjustAttributionState(v);
                scheduleAdjustAttributionStateRefresh(v);
                scheduleArmedZzRegistrationChecks(v);
                // The probe returns only whether at_src, adid and gps_adid appear in the page URL,
                // never their values, so the log holds presence flags alone.
                v.evaluateJavascript(
                        "(function(){var q=new URL(location.href).searchParams;" +
                                "return JSON.stringify({source:q.has('at_src')," +
                                "sdk_id:q.has('adid'),device_id:q.has('gps_adid')});})()",
                        new ValueCallback<String>() {
                            @Override public void onReceiveValue(String s) {
                                LogWriter.write("page.attribution", s == null ? "null" : s);
                            }
                        });
            }
        }

        /** TLS errors are always cancelled, never proceeded. */
        @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
            // The primary error code is logged before the load is cancelled.
            Log.e(TAG, "SSL error, cancelling: primary=" + (e == null ? "unknown" : e.getPrimaryError()));
            h.cancel();
        }

        @Override public void onReceivedError(
                WebView v, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(v, request, error);
            // Only main-frame failures show the overlay; failing subresources are ignored, and a
            // null error reports code -1.
            if (request != null && request.isForMainFrame()) {
                showWebError(v, error == null ? -1 : error.getErrorCode(),
                        error == null ? "unknown" : String.valueOf(error.getDescription()));
            }
        }

        @Override public void onReceivedHttpError(
                WebView v, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(v, request, response);
            // An HTTP error status on the main document, such as 404, shows the overlay with that
            // status code.
            if (request != null && request.isForMainFrame()) {
                showWebError(v, response == null ? -1 : response.getStatusCode(),
                        "HTTP response error");
            }
        }

        /** Deprecated callback, used only below API 23. */
        @SuppressWarnings("deprecation")
        @Override public void onReceivedError(
                WebView v, int errorCode, String description, String failingUrl) {
            super.onReceivedError(v, errorCode, description, failingUrl);
            // From API 23 the request-based overload above reports the same failure, so this check
            // keeps one error from being shown twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showWebError(v, errorCode, description);
            }
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            String surface = surfaceName(view);
            LogWriter.write("web-renderer", "gone surface=" + surface +
                    " did_crash=" + (detail != null && detail.didCrash()) +
                    " rebuilding=true");
            // Returning true tells WebView the loss was handled, so the app isn't killed;
            // rebuildWebSurface swaps in a new instance.
            rebuildWebSurface(view);
            return true;
        }
    }

    /**
     * Shared by configured surfaces and also set on popups in onCreateWindow.
     */
    private class ShellChromeClient extends WebChromeClient {
        @Override public boolean onJsAlert(
                WebView view, String url, String message, final JsResult result) {
            // Returning true means the page's JavaScript waits on result, so every exit from the
            // dialog must confirm or cancel it.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                            LogWriter.write("web-js-alert", "result=confirmed");
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            result.cancel();
                            LogWriter.write("web-js-alert", "result=cancelled");
                        }
                    })
                    .show();
            return true;
        }

        @Override public boolean onJsConfirm(
                WebView view, String url, String message, final JsResult result) {
            // OK gives true to the page; Cancel and a dismissal both give false.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                            LogWriter.write("web-js-confirm", "result=true");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                    LogWriter.write("web-js-confirm", "result=false");
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            result.cancel();
                            LogWriter.write("web-js-confirm", "result=false dismissed=true");
                        }
                    })
                    .show();
            return true;
        }

        @Override public boolean onJsPrompt(
                WebView view, String url, String message, String defaultValue,
                final JsPromptResult result) {
            // The field starts with the page's default value and the cursor at its end; OK returns
            // the text, while Cancel or dismissal gives the page null.
            final EditText input = new EditText(MainActivity.this);
            input.setSingleLine(true);
            input.setText(defaultValue == null ? "" : defaultValue);
            input.setSelection(input.getText().length());
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            result.confirm(input.getText().toString());
                            LogWriter.write("web-js-prompt", "result=value");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                    LogWriter.write("web-js-prompt", "result=null");
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            result.cancel();
                            LogWriter.write("web-js-prompt", "result=null dismissed=true");
                        }
                    })
                    .show();
            return true;
        }

        @Override public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Only one callback can be pending; the older one is answered with null before the new
            // one is kept.
            if (pendingFileChooser != null) {
                pendingFileChooser.onReceiveValue(null);
                LogWriter.write("web-file", "superseded callback=null");
            }
            pendingFileChooser = filePathCallback;

            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            String[] types = normalizedAcceptTypes(
                    fileChooserParams == null
                            ? null : fileChooserParams.getAcceptTypes());
            if (types.length == 1) {
                picker.setType(types[0]);
            } else {
                picker.setType("*/*");
                if (types.length > 1) {
                    picker.putExtra(Intent.EXTRA_MIME_TYPES, types);
                }
            }
            boolean multiple = fileChooserParams != null
                    && fileChooserParams.getMode()
                    == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            LogWriter.write("web-file",
                    "open accept=" + Arrays.toString(types) +
                            " multiple=" + multiple);
            // When no picker can start, the callback is answered with null at once so the page's
            // file input isn't left waiting; returning true says this code owns the callback.
            try {
                startActivityForResult(picker, REQUEST_FILE_CHOOSER);
            } catch (Exception e) {
                pendingFileChooser = null;
                filePathCallback.onReceiveValue(null);
                LogWriter.write("web-file", "unavailable callback=null error=" +
                        e.getClass().getSimpleName());
            }
            return true;
        }

        @Override public void onPermissionRequest(final PermissionRequest request) {
            // The request may come off the main thread, so the confirmation dialog is built on the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    confirmWebPermissionRequest(request);
                }
            });
        }

        @Override public void onPermissionRequestCanceled(final PermissionRequest request) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Clears the pending request only if it is the one the page cancelled, leaving
                    // a newer one untouched.
                    if (pendingWebPermission == request) {
                        clearPendingWebPermission();
                    }
                    LogWriter.write("web-permission", "cancelled-by-page");
                }
            });
        }

        @Override public void onProgressChanged(WebView view, int newProgress) {
            updatePageProgress(view, newProgress);
        }

        /**
         * Returning true suppresses WebView's default console logging for every message, logged or
         * not.
         */
        @Override public boolean onConsoleMessage(ConsoleMessage message) {
            // Only console messages prefixed with "I_TEST " are written to the log.
            if (message != null && message.message() != null &&
                    message.message().startsWith("I_TEST ")) {
                LogWriter.write("web-test", trunc(message.message(), 240));
            }
            return true;
        }

        @Override public boolean onCreateWindow(
                WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup is never added to the layout and gets only JavaScript, not configure; it
            // exists to catch the new window's first navigation, forward it to openFullView, and
            // be destroyed.
            final WebView popup = new WebView(MainActivity.this);
            popup.getSettings().setJavaScriptEnabled(true);
            popup.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView child, String url) {
                    openFullView(url);
                    child.destroy();
                    return true;
                }

                // The popup only forwards its first navigation to the full view.
                @Override public boolean shouldOverrideUrlLoading(
                        WebView child, WebResourceRequest req) {
                    openFullView(req.getUrl().toString());
                    child.destroy();
                    return true;
                }
            });
            popup.setWebChromeClient(this);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
            resultMsg.sendToTarget();
            LogWriter.write("web-window", "created full-view popup user_gesture=" + isUserGesture);
            return true;
        }

        @Override public void onCloseWindow(WebView view) {
            // Closing the full view removes the overlay, a page can't close the main surface, and
            // any other window is destroyed.
            if (view == fullView) {
                LogWriter.write("web-window", "close accepted surface=full");
                closeFullView();
                return;
            }
            if (view == web) {
                LogWriter.write("web-window", "close ignored surface=main");
                return;
            }
            view.destroy();
            LogWriter.write("web-window", "close discarded surface=popup");
        }
    }

    /**
     * Hands http(s) downloads to the system DownloadManager, passing on the
     * page's user agent and cookies.
     */
    private final class ShellDownloadListener
            implements DownloadListener {
        private final WebView source;

        ShellDownloadListener(WebView source) {
            this.source = source;
        }

        @Override
        public void onDownloadStart(
                String url,
                String userAgent,
                String contentDisposition,
                String mimeType,
                long contentLength) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Only http and https downloads are queued; blob:, data: and other schemes are
                // refused with a toast.
                if (!"https".equalsIgnoreCase(scheme) &&
                        !"http".equalsIgnoreCase(scheme)) {
                    LogWriter.write("web-download", "rejected unsupported scheme");
                    Toast.makeText(
                                    MainActivity.this,
                                    "無法下載此連結 / Unsupported download",
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setMimeType(mimeType);
                request.setTitle(URLUtil.guessFileName(
                        url, contentDisposition, mimeType));
                request.setNotificationVisibility(
                        DownloadManager.Request
                                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                if (userAgent != null && userAgent.length() > 0) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                // The page's cookies and user agent are copied onto the request because
                // DownloadManager fetches with its own HTTP stack, outside the WebView session.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && cookie.length() > 0) {
                    request.addRequestHeader("Cookie", cookie);
                }

                DownloadManager manager =
                        (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) {
                    throw new IllegalStateException(
                            "DownloadManager unavailable");
                }
                // enqueue returns the download id, which is logged along with the MIME type; any
                // failure, including a missing DownloadManager, is logged and shown as a toast.
                long id = manager.enqueue(request);
                LogWriter.write("web-download", "surface=" +
                        surfaceName(source) + " enqueued id=" + id +
                        " mime=" + (mimeType == null ? "" : mimeType));
                Toast.makeText(
                                MainActivity.this,
                                "已開始下載 / Download started",
                                Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception e) {
                LogWriter.write("web-download",
                        "failed=" + e.getClass().getSimpleName());
                Toast.makeText(
                                MainActivity.this,
                                "下載失敗 / Download failed",
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private String debugWebSurfaceTestUrl(Intent intent) {
        return null;
    }

    /** JavaScript bridge; every call must carry this activity's nonce. */
    final class AdjustEventJavascriptBridge {
        final MainActivity activity = MainActivity.this;

        private AdjustEventJavascriptBridge() {}

        @JavascriptInterface
        public void observeIdentity(String nonce, String memberId) {
            // Passes the member id to ShellApplication.observeMember; only a Boolean TRUE result
            // re-pushes attribution state, and always into the main surface.
            if (!adjustEventBridgeNonce.equals(nonce)) return;
            try {
                boolean changed = Boolean.TRUE.equals(Class
                        .forName("com.ixvevex.ocmsshell.ShellApplication")
                        .getMethod("observeMember", String.class)
                        .invoke(null, memberId));
                if (changed) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            installAdjustAttributionState(web);
                        }
                    });
                }
            } catch (Exception e) {
                LogWriter.write("adjust-event", "IDENTITY_FAILED site=" + Variant.SITE_ID
                        + " bridge_error="
                        + e.getClass().getSimpleName());
            }
        }

        @JavascriptInterface
        public void armRegistration(String nonce) {
            // Records the arm time that maybeTrackArmedZzRegistration measures its 30000 ms window
            // from, then runs a check task on the UI thread.
            if (!adjustEventBridgeNonce.equals(nonce)) return;
            zzRegistrationArmedAtMs = System.currentTimeMillis();
            runOnUiThread(new ArmedZzRegistrationCheckTask(this));
        }

        @JavascriptInterface
        public void corroborateRegistration(String nonce, String source) {
            if (!adjustEventBridgeNonce.equals(nonce)) return;
            // A page confirmation without a member id is only logged and leaves the arm in place,
            // so the native checks can still publish later.
            if ("zz_page_waiting_member".equals(source)) {
                LogWriter.write("adjust-event",
                        "ZZ_PAGE_WAITING_MEMBER site=" + Variant.SITE_ID);
                return;
            }
            // Any other confirmation source marks the event dispatched and disarms, so the native
            // paths won't publish a second register event.
            zzNativeRegisterDispatched = true;
            zzRegistrationArmedAtMs = 0L;
            LogWriter.write(
                    "adjust-event",
                    "ZZ_PAGE_GATE site=" + Variant.SITE_ID);
        }
    }

    private void installAdjustEventHook(final WebView w) {
        // Both parts depend on Variant.PLATFORM: the prefix appears only in the log, and an empty
        // confirmation path skips the request listener entirely.
        String source = AdjustEventSources.prefixForPlatform(Variant.PLATFORM);
        String apiPath = AdjustEventSources.registrationConfirmationPath(Variant.PLATFORM);
        // Listener script for requests whose path equals q in any letter case: fetch and
        // XMLHttpRequest are wrapped so a matching request body (FormData, JSON or form-encoded)
        // is searched for an Account-like field, breadth-first over at most 64 objects and at most
        // 160 characters, and a response containing Success true publishes through s. It also
        // polls resource timing and DOM changes for a success icon within 60 s of a matching
        // request, and, after a submit or click on /register without a Token cookie, arms the
        // bridge and polls for 30 s for a Token cookie or both fixed page-text markers.
        String zzIdentityAndListener =
                "var q='" + apiPath + "';" +
                "var m=function(u){try{return new URL(typeof u==='string'?u:u.url,location.href)" +
                ".pathname.toLowerCase()===q.toLowerCase();}catch(e){return false;}};" +
                "var E='',J=function(j){try{if(!j)return;" +
                "if(typeof FormData!=='undefined'&&j instanceof FormData){" +
                "var q={};j.forEach(function(v,k){q[k]=v;});j=q;}" +
                "if(typeof j==='string'){try{j=JSON.parse(j);}catch(a){" +
                "var q={};j.split('&').forEach(function(v){var i=v.indexOf('=');" +
                "if(i>0)try{q[decodeURIComponent(v.slice(0,i))]=" +
                "decodeURIComponent(v.slice(i+1).replace(/\\+/g,' '));}catch(b){}});j=q;}}" +
                "var w=[j],n=0;while(w.length&&n++<64){var x=w.shift();" +
                "if(!x||typeof x!=='object')continue;" +
                "var a=x.Account||x.account||x.member_id||x.memberId||x.user_id||x.userId||'';" +
                "if(typeof a==='string'||typeof a==='number'){a=String(a).trim();" +
                "if(a&&a.length<=160){E=a;return;}}" +
                "for(var k in x)if(Object.prototype.hasOwnProperty.call(x,k)&&x[k]&&" +
                "typeof x[k]==='object')w.push(x[k]);}}catch(a){}};" +
                "var c=function(j){var w=[j],n=0;while(w.length&&n++<64){var x=w.shift();" +
                "if(!x||typeof x!=='object')continue;" +
                "if(x.Success===true||x.success===true){if(E)r(E);s('register');return;}" +
                "for(var k in x)if(Object.prototype.hasOwnProperty.call(x,k)&&x[k]&&" +
                "typeof x[k]==='object')w.push(x[k]);}};" +
                "if(window.fetch){var h=window.fetch;window.fetch=function(){var a=arguments," +
                "u=m(a[0]);if(u)J(a[1]&&a[1].body);return h.apply(this,a).then(function(r){" +
                "if(u)try{r.clone().json().then(c).catch(function(){});}catch(e){}return r;});};}" +
                "if(window.XMLHttpRequest){var X=window.XMLHttpRequest.prototype;" +
                "var o=X.open,e=X.send;X.open=function(k,u){this.__ocmsRegApi=m(u);" +
                "return o.apply(this,arguments);};X.send=function(b){if(this.__ocmsRegApi){" +
                "J(b);this.addEventListener('load',function(){try{c(JSON.parse(this.responseText));" +
                "}catch(e){}});}return e.apply(this,arguments);};}" +
                "var z=0,l={};var a=function(){try{var v=performance.getEntriesByType('resource');" +
                "for(var i=0;i<v.length;i++){var y=v[i],b=y.name+'#'+y.startTime;" +
                "if(!l[b]&&m(y.name)){l[b]=true;z=Date.now();}}" +
                "if(z&&Date.now()-z<60000&&document.querySelector('.swal2-icon.swal2-success'))" +
                "s('register');}catch(e){}};" +
                "setInterval(a,250);new MutationObserver(a)" +
                ".observe(document.documentElement||document,{childList:true,subtree:true," +
                "attributes:true});a();var T=function(){return/(^|;\\s*)Token=/.test(document.cookie);};" +
                "var A=0;var R=function(t){if(!T()&&location.pathname.toLowerCase()==='/register')" +
                "{A=Date.now();try{var f=t&&(t.tagName==='FORM'?t:t.form)," +
                "a=f&&f.querySelector('[name=Account],[name=account],#Account,#account');" +
                "if(a)J({Account:a.value});}catch(e){}try{window.__ocmsAdjustBridge." +
                "armRegistration('" + adjustEventBridgeNonce + "');}catch(e){}}};" +
                "document.addEventListener('submit',function(e){R(e.target);},true);" +
                "document.addEventListener('click',function(e){var t=e.target;" +
                "while(t&&t!==document&&t.tagName!=='BUTTON'&&t.tagName!=='INPUT')" +
                "t=t.parentNode;" +
                "if(t&&(t.tagName==='BUTTON'||(t.tagName==='INPUT'&&String(t.type)" +
                ".toLowerCase()==='submit')))R(t);},true);" +
                "var U=function(){try{var t=(document.body&&document.body.innerText)||'';" +
                "return t.indexOf('V\u00cd TRUNG T\u00c2M:')>=0&&" +
                "t.indexOf('N\u1ea0P TI\u1ec0N')>=0;}catch(e){return false;}};" +
                "setInterval(function(){if(A&&Date.now()-A<30000&&(T()||U()))s('register');},250);";
        // Main hook script: it wraps dataLayer.push, scans existing and new entries for a member
        // id, reports each id through observeIdentity, and pushes an attribution event once per
        // distinct identity tuple once a local ad id exists. s publishes the register event once
        // per page, first without a member id (reported as waiting) and then with one; a push that
        // throws resets its flag so a later call can retry. The nonce holds only hex digits, so it
        // sits inside the quoted literals unchanged.
        String script =
                "(function(){" +
                "var d=window.dataLayer=window.dataLayer||[];" +
                "if(typeof d.__ocmsAdjustHooked==='function'&&d.push===d.__ocmsAdjustHooked)return;" +
                "var b=window.__ocmsAdjustBridge,p=d.push;" +
                "var n=!window.__apkAdjustNativeHooksInstalled;" +
                "window.__apkAdjustNativeHooksInstalled=true;" +
                "var r=function(m){if(!m)return;m=String(m);window.__apkMemberId=m;" +
                "try{b.observeIdentity('" + adjustEventBridgeNonce + "',m);}catch(e){}" +
                "try{var a=localStorage.getItem('at-adjust-adid')||'',g=localStorage.getItem('at-adjust-gps-adid')||'',q=localStorage.getItem('at-pid')||'',t=localStorage.getItem('at-adjust-tracker-token')||'',k=[m,a,g,q,t].join('|');" +
                "if(!(a||g)||window.__apkLastIdentityReady===k)return;window.__apkLastIdentityReady=k;d.push({event:'apk-adjust-attribution',at_src:'apk',member_id:m,adid:a,gps_adid:g,at_pid:q,adjust_tracker_token:t,adjust_tracker_name:localStorage.getItem('at-adjust-tracker-name')||'',adjust_network:localStorage.getItem('at-adjust-network')||'',adjust_campaign:localStorage.getItem('at-adjust-campaign')||'',adjust_adgroup:localStorage.getItem('at-adjust-adgroup')||'',adjust_creative:localStorage.getItem('at-adjust-creative')||'',device_id_ready:true,identity_ready:true});}catch(e){}};" +
                "var s=function(){if(!window.__apkMemberId&&E)r(E);var m=String(window.__apkMemberId||''),q=localStorage.getItem('at-pid')||'';if(!m){if(window.__apkZzPageRegisterPending)return;window.__apkZzPageRegisterPending=true;" +
                "try{d.push({event:'apk-native-register-confirmed',at_src:'apk',member_id:m,at_pid:q,eventTime:Date.now(),native_confirmation:'zz_page_confirmation'});}catch(e){window.__apkZzPageRegisterPending=false;return;}try{b.corroborateRegistration('" + adjustEventBridgeNonce + "','zz_page_waiting_member');}catch(e){}return;}" +
                "if(window.__apkZzNativeRegisterDispatched)return;" +
                "window.__apkZzNativeRegisterDispatched=true;" +
                "try{d.push({event:'apk-native-register-confirmed',at_src:'apk',member_id:m,at_pid:q,eventTime:Date.now(),native_confirmation:'zz_page_confirmation'});}catch(e){window.__apkZzNativeRegisterDispatched=false;return;}try{b.corroborateRegistration('" + adjustEventBridgeNonce + "','zz_page_confirmation');}catch(e){}};" +
                "var f=function(x){x=x||{};if(x.event==='apk-adjust-attribution')return;" +
                "var m=x.member_id||x.memberId||x.user_id||x.userId||x.account_id||x.accountId||'';" +
                "if(m)r(m);};" +
                "for(var i=0,z=d.length;i<z;i++)f(d[i]);" +
                "var w=function(){var o=p.apply(this,arguments);" +
                "for(var i=0;i<arguments.length;i++)f(arguments[i]);return o;};" +
                "d.push=w;" +
                "try{Object.defineProperty(d,'__ocmsAdjustHooked',{value:w,writable:true,configurable:true});}" +
                "catch(e){d.__ocmsAdjustHooked=w;}" +
                (apiPath.length() == 0 ? "" : "if(n){" + zzIdentityAndListener + "}") +
                "})()";
        // No result callback is needed; the script guards itself against a second install, and the
        // log lists the three event sources built from the platform prefix.
        w.evaluateJavascript(script, null);
        LogWriter.write("adjust-event", "HOOKED site=" + Variant.SITE_ID +
                " platform=" + Variant.PLATFORM +
                " sources=" + source + "signup-success," +
                source + "first-deposit-success," + source + "deposit-success");
        if (apiPath.length() > 0) {
            LogWriter.write("adjust-event", "ZZ_API_HOOKED path=" + apiPath);
        }
    }

    private void armZzRegistrationFromOwnedRoute(WebView source, String url) {}

    final void scheduleArmedZzRegistrationChecks(WebView source) {
        // Five checks, 500 ms to 20000 ms after an owned page finishes, to catch registrations
        // armed before or during that load.
        for (long delayMs : new long[] {500L, 1500L, 3000L, 10000L, 20000L}) {
            source.postDelayed(new ArmedZzRegistrationRunnable(this, source), delayMs);
        }
    }

    final void maybeTrackArmedZzRegistration(final WebView source) {
        long armedAtMs = zzRegistrationArmedAtMs;
        // Not armed means nothing to check.
        if (armedAtMs <= 0L) return;
        long elapsedMs = System.currentTimeMillis() - armedAtMs;
        // An arm time in the future or 30000 ms or more in the past is cleared: armed at T and
        // checked at T + 31000, the elapsed 31000 is at least 30000, so it disarms.
        if (elapsedMs < 0L || elapsedMs >= ZZ_REGISTRATION_ARM_WINDOW_MS) {
            zzRegistrationArmedAtMs = 0L;
            return;
        }
        String url = source == null ? null : source.getUrl();
        if (ownedTargetForUrl(url) == null) return;
        String cookie = CookieManager.getInstance().getCookie(url);
        // A non-empty Token cookie on the owned URL counts as confirmation without running any
        // page script.
        if (AdjustEventSources.hasNonEmptyCookie(cookie, "Token")) {
            trackAdjustEventFromNative(source, "register", "zz_cookie_confirmation");
            return;
        }
        source.evaluateJavascript(
                "(function(){try{var t=(document.body&&document.body.innerText)" +
                        "||'';return t.indexOf('V\u00cd TRUNG T\u00c2M:')>=0&&" +
                        "t.indexOf('N\u1ea0P TI\u1ec0N')>=0;}catch(e){return false;}})()",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        // The arm time is read again because it may have been cleared or renewed
                        // while the DOM check was running.
                        if (!"true".equals(value)) return;
                        long currentArmedAt = zzRegistrationArmedAtMs;
                        long currentElapsed = System.currentTimeMillis() - currentArmedAt;
                        if (currentArmedAt > 0L && currentElapsed >= 0L
                                && currentElapsed < ZZ_REGISTRATION_ARM_WINDOW_MS) {
                            trackAdjustEventFromNative(
                                    source, "register", "zz_dom_confirmation");
                        }
                    }
                });
    }

    private void trackAdjustEventFromNative(
            final WebView eventWebView,
            String eventName,
            String nativeConfirmation) {
        // The label is written into a JavaScript string literal, so anything outside 1 to 64
        // letters, digits, dots, underscores or dashes becomes unknown.
        if (nativeConfirmation == null
                || !nativeConfirmation.matches("[A-Za-z0-9._-]{1,64}")) {
            nativeConfirmation = "unknown";
        }
        if (!"register".equals(eventName)) {
            LogWriter.write("adjust-event", "ZZ_NATIVE_REJECTED site=" + Variant.SITE_ID
                    + " unsupported_event=" + eventName);
            return;
        }
        final String confirmationSource = nativeConfirmation;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Dedupes on the native flag and requires the surface to still show an owned URL;
                // the flag is set before evaluating so a second check can't start a parallel
                // publish.
                if (zzNativeRegisterDispatched) return;
                if (eventWebView == null
                        || ownedTargetForUrl(eventWebView.getUrl()) == null) return;
                zzNativeRegisterDispatched = true;
                // The page keeps its own window flag as a second dedupe and returns
                // waiting-member, after resetting that flag, when no member id is known yet.
                String script = "(function(){try{if(window.__apkZzNativeRegisterDispatched)return 'dedup';" +
                        "window.__apkZzNativeRegisterDispatched=true;" +
                        "var d=window.dataLayer=window.dataLayer||[],m=String(window.__apkMemberId||'')," +
                        "p=localStorage.getItem('at-pid')||'';if(!m){window.__apkZzNativeRegisterDispatched=false;return 'waiting-member';}d.push({event:'apk-native-register-confirmed',at_src:'apk',member_id:m,at_pid:p,eventTime:Date.now(),native_confirmation:'"
                        + confirmationSource
                        + "'});return 'published';}catch(e){return 'error';}})()";
                eventWebView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        // evaluateJavascript delivers a JSON-encoded string, hence the quotes;
                        // published or dedup disarms, while waiting-member, error or null clears
                        // the native flag so a later check can retry.
                        if ("\"published\"".equals(value) || "\"dedup\"".equals(value)) {
                            zzRegistrationArmedAtMs = 0L;
                        } else {
                            zzNativeRegisterDispatched = false;
                        }
                        LogWriter.write(
                                "adjust-event",
                                "ZZ_NATIVE_GATE site=" + Variant.SITE_ID
                                        + " surface=" + surfaceName(eventWebView)
                                        + " result=" + value);
                    }
                });
            }
        });
    }

    /** Routes a URL. Returns true when the WebView load must be cancelled. */
    private boolean route(WebView sourceWebView, String url) {
        LogWriter.write("route", SafeLog.url(url));
        if (UrlPolicy.isOwnedCleartext(targetOrigin, url)) {
            LogWriter.write("cleartext", "blocked owned cleartext navigation");
            return true;
        }

        if (url.startsWith("native://")) {
            // Only pages of the signed site reach the bridge.
            if (ownedTargetForUrl(sourceWebView.getUrl()) != null) handleNative(url);
            return true;
        }
        if (url.startsWith("intent:")) {
            try {
                // The parsed intent is forced to BROWSABLE and has its component and selector
                // removed, so only activities that accept browser-launched implicit intents can
                // receive it; a parse or launch failure is only logged.
                Intent it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null); // drop any explicit component
                it.setSelector(null);
                startActivity(it);
            } catch (Exception e) {
                Log.w(TAG, "intent:// failed " + e);
            }
            return true;
        }
        if (url.startsWith("http")) {
            // isblank=true links open in the full-screen surface.
            if (url.contains("isblank=true")) {
                openFullView(url);
                return true;
            }
            // Owned navigations are re-issued when the PID or attribution
            // parameters change the URL.
            SignedDomainManifestVerifier.OwnedNavigationTarget active =
                    ownedTargetForUrl(url);
            if (active != null) {
                String enriched = UrlPolicy.maybeAppendPid(
                        UrlPolicy.originOf(active.url()), url,
                        Variant.PID_PARAMETER_NAME, remotePid);
                enriched = appendAttributionParams(enriched);
                if (!enriched.equals(url)) {
                    LogWriter.write("route.attribution", SafeLog.url(enriched));
                    new Navigator(new WebViewDestination(sourceWebView)).navigate(
                            active.withSameOriginUrl(enriched));
                    return true;
                }
            }
            return false; // let the WebView load it
        }
        // Any other scheme (tel:, mailto:, market:, app schemes) goes to the system.
        try {
            // Every remaining scheme is cancelled in the WebView whether or not a handler exists;
            // a missing handler is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.w(TAG, "no handler for " + SafeLog.url(url));
        }
        return true;
    }

    // ---- native:// bridge ----
    private void handleNative(String url) {
        Uri u = Uri.parse(url);
        // The route is the authority followed by the path, so a bridge URL with authority app and
        // path /uuid gives app/uuid.
        String host = u.getAuthority() == null ? "" : u.getAuthority();
        String path = host + u.getPath();

        // The uuid route is matched case-sensitively by prefix; all other routes are lowercased
        // first, so WebView/OpenFullView matches webview/openfullview.
        if (path.startsWith("app/uuid")) {
            String cb = u.getQueryParameter("callback");
            // The callback name defaults to getUUID when the query omits it or leaves it empty.
            callback(cb == null || cb.length() == 0 ? "getUUID" : cb, deviceUuid());
            return;
        }

        String route = path.toLowerCase();
        if (route.equals("webview/openfullview") || route.equals("webview/v2/openfullview")) {
            // HTML mode here requires htmlcode to parse as a true boolean; otherwise the url
            // parameter is decoded and opened.
            if (u.getBooleanQueryParameter("htmlcode", false)) {
                LogWriter.write("openfullview.html", "path=" + route);
                openFullViewWithHtml(decodeBridgeHtml(u));
            }
            else {
                String target = decodeBridgeUrl(u);
                // isblank=true sends the URL to the system browser instead of the full view.
                boolean externalBrowser = u.getBooleanQueryParameter("isblank", false);
                LogWriter.write(
                        externalBrowser ? "openExternal" : "openfullview",
                        "path=" + route + " → " + SafeLog.url(target));
                // isblank=true hands the URL to the system browser.
                if (externalBrowser) {
                    openExternalBrowser(target);
                } else {
                    openFullView(target);
                }
            }
        }
        else if (route.equals("webview/closefullview") || route.equals("webview/v2/closefullview")) {
            closeFullView();
        }
        else if (route.equals("webview/game/launch")
                || route.equals("webview/v2/game/launch")
                || route.equals("app/game/launch")
                || route.equals("app/v2/game/launch")) {
            // The platform parameter is only logged.
            String platform = u.getQueryParameter("platform");
            // Unlike openfullview, HTML mode here is chosen by the mere presence of an html or
            // htmlcode parameter, whatever its value.
            if (u.getQueryParameter("htmlcode") != null || u.getQueryParameter("html") != null) {
                LogWriter.write("game.html", "path=" + route + " platform_present=" +
                        (platform != null && platform.length() > 0));
                openFullViewWithHtml(decodeBridgeHtml(u));
            } else {
                String target = decodeBridgeUrl(u);
                LogWriter.write("game.url", "path=" + route + " platform_present=" +
                        (platform != null && platform.length() > 0) +
                        " → " + SafeLog.url(target));
                openFullView(target);
            }
        }
        else if (NativeBridgePolicy.isNoOpPath(route)) {
            LogWriter.write("noop", route);
        }
        else {
            LogWriter.write("UNHANDLED", SafeLog.url(url));
            Log.e(TAG, "UNHANDLED native:// route -> " + SafeLog.url(url));
        }
    }

    private static String trunc(String s, int n) {
        // Null gives an empty string; longer text is cut and annotated with how much was dropped,
        // so 130 characters with n = 120 give the first 120 followed by …(+10).
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n) + "…(+" + (s.length() - n) + ")" : s;
    }

    private void callback(String name, String value) {
        // Both the function name and the value are quoted with jsQuote, and the function is called
        // only if the page defines it; the script always targets the main surface, even when a
        // full view is open.
        final String js = "javascript:try{window[" + jsQuote(name) + "] && window[" + jsQuote(name) +
                "](" + jsQuote(value) + ")}catch(e){}";
        runOnUiThread(new Runnable() { @Override public void run() { web.evaluateJavascript(js, null); } });
    }

    private static String jsQuote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\');
                b.append(c);
            } else if (c >= 0x20 && c <= 0x7e) {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        return b.append('"').toString();
    }

    /** Persisted 32-char device UUID. */
    private String deviceUuid() {
        // Generated once as 32 hex characters and stored with apply, an asynchronous write; later
        // calls return the stored value.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String id = p.getString(KEY_UUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString(KEY_UUID, id).apply();
        }
        return id;
    }

    // ---- full-screen WebView overlay ----
    private String lastFullViewHtml;
    private String lastSafeMainUrl;
    private String lastSafeFullUrl;
    /**
     * -1 means no report logged yet for that surface, so the first progress value always logs;
     * closeFullView resets the full-view bucket.
     */
    private int mainProgressBucket = -1;
    private int fullProgressBucket = -1;
    private ProgressBar pageProgress;
    /**
     * The surface whose load failure the current error overlay describes, compared by
     * clearWebError.
     */
    private WebView webErrorOwner;
    private TextView webErrorView;

    private void openFullView(final String rawUrl) {
        // Base64-encoded URLs are decoded here, before the UI thread runs, so the stored last URL
        // and the loaded URL are the decoded form.
        final String url = recoverIfBase64Url(rawUrl); // accept Base64-encoded URLs
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // runOnUiThread runs at once when already on the UI thread, so the old full view
                // is gone before the new one is created.
                closeFullView(); // replaces any open full view
                lastFullViewHtml = null;
                // Only an https URL is remembered for renderer rebuilds; any other URL still loads
                // but won't be restored.
                lastSafeFullUrl =
                        url != null && url.startsWith("https://") ? url : null;
                fullView = new WebView(MainActivity.this);
                configure(
                        fullView,
                        UrlPolicy.allowThirdPartyCookies(
                                targetOrigin, url));
                logPgExperimentSettings("full-created");
                root.addView(fullView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                raisePgExperimentButton();
                new WebViewDestination(fullView).load(url);
            }
        });
    }

    /** openfullview htmlcode mode: load the caller's HTML as-is. */
    private void openFullViewWithHtml(final String html) {
        // Null or empty HTML opens nothing and leaves any current full view in place.
        if (html == null || html.length() == 0) return;
        runOnUiThread(new Runnable() { @Override public void run() {
            closeFullView();
            lastFullViewHtml = html;
            lastSafeFullUrl = null;
            fullView = new WebView(MainActivity.this);
            // Third-party cookies are allowed for HTML content.
            configure(fullView, true);
            logPgExperimentSettings("full-html-created");
            root.addView(fullView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            raisePgExperimentButton();
            // A fixed HTTPS base URL gives the HTML an https origin, so relative links resolve
            // against it and mixed-content rules still apply.
            fullView.loadDataWithBaseURL("https://www.fullview-base.example:443/", html,
                    "text/html", "UTF-8", null);
        }});
    }

    private void openExternalBrowser(final String rawUrl) {
        final String url = recoverIfBase64Url(rawUrl);
        // The URL is decoded as in openFullView; when no browser can take it, it opens in the full
        // view instead.
        if (url == null || url.length() == 0) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "openExternalBrowser failed, falling back to in-app view: " + e);
            openFullView(url);
        }
    }

    private static String decodeBridgeUrl(Uri bridgeUrl) {
        // No url parameter gives an empty string; without url_format, or with an unknown one, the
        // raw value is returned.
        String url = bridgeUrl.getQueryParameter("url");
        if (url == null) return "";
        String urlFormat = bridgeUrl.getQueryParameter("url_format");
        if (urlFormat == null) return url;
        if ("base64".equalsIgnoreCase(urlFormat)) {
            try {
                // Query decoding turns + into a space, so spaces are turned back into + before
                // Base64 decoding; a decode failure returns the raw value.
                byte[] bytes = Base64.decode(url.replace(" ", "+"), Base64.DEFAULT);
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
                Log.w(TAG, "base64 url decode failed: " + e);
                return url;
            }
        }
        if ("hex".equalsIgnoreCase(urlFormat)) {
            try {
                // Hex pairs are decoded as UTF-8 (6162 gives ab), then literal backslash-u0026
                // sequences become &; a decode failure returns the raw value.
                String decoded = new String(hexDecode(url), "UTF-8");
                return decoded.replace("\\u0026", "&");
            } catch (Exception e) {
                Log.w(TAG, "hex url decode failed: " + e);
                return url;
            }
        }
        return url;
    }

    private static String decodeBridgeHtml(Uri bridgeUrl) {
        // html is preferred over htmlcode; the value is Base64-decoded with the same space-to-plus
        // repair, and text that isn't valid Base64 is returned as it was sent.
        String html = bridgeUrl.getQueryParameter("html");
        if (html == null) html = bridgeUrl.getQueryParameter("htmlcode");
        if (html == null || html.length() == 0) return "";
        try {
            return new String(
                    Base64.decode(html.replace(" ", "+"), Base64.DEFAULT),
                    "UTF-8");
        } catch (Exception e) {
            return html;
        }
    }

    private static byte[] hexDecode(String value) {
        int length = value.length();
        // Odd lengths are rejected up front; a pair that isn't hex makes parseInt throw, which
        // decodeBridgeUrl catches.
        if ((length & 1) != 0) {
            throw new IllegalStateException("Must have an even length");
        }
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Each pair is parsed as 0 to 255 and narrowed to a byte, so ff becomes -1.
            result[i / 2] = (byte) Integer.parseInt(value.substring(i, i + 2), 16);
        }
        return result;
    }

    /**
     * Decodes a Base64-encoded http(s) URL handed over by a bridge caller.
     * Values with a known scheme prefix, or that do not decode to http(s),
     * are returned unchanged.
     */
    private static String recoverIfBase64Url(String s) {
        if (s == null) return null;
        String trimmed = s.trim();
        // Known scheme prefixes return the original string untrimmed; anything else is tried as
        // Base64 and kept only if it decodes to an http or https URL.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")
                || trimmed.startsWith("about:") || trimmed.startsWith("javascript:")
                || trimmed.startsWith("data:") || trimmed.startsWith("blob:")
                || trimmed.startsWith("file:")) {
            return s; // already a plain URL
        }
        try {
            String out = new String(
                    Base64.decode(trimmed.replace(" ", "+"), Base64.DEFAULT), "UTF-8");
            if (out.startsWith("http://") || out.startsWith("https://")) return out;
        } catch (Exception ignored) {
        }
        return s;
    }

    private void closeFullView() {
        // Resets every full-view field, including the progress bucket and the PG UA baseline, and
        // hides the bar; it does nothing when no full view is open.
        runOnUiThread(new Runnable() { @Override public void run() {
            if (fullView != null) {
                clearWebError(fullView);
                root.removeView(fullView);
                fullView.destroy();
                fullView = null;
                pgBaselineFullUa = null;
                lastSafeFullUrl = null;
                lastFullViewHtml = null;
                fullProgressBucket = -1;
                if (pageProgress != null) pageProgress.setVisibility(View.GONE);
            }
        }});
    }

    private static String[] normalizedAcceptTypes(String[] rawTypes) {
        ArrayList<String> accepted = new ArrayList<>();
        if (rawTypes != null) {
            for (String raw : rawTypes) {
                if (raw == null) continue;
                for (String part : raw.split(",")) {
                    String type = part.trim().toLowerCase();
                    if (type.matches(
                            "[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+*-]+") &&
                            !accepted.contains(type)) {
                        accepted.add(type);
                    }
                }
            }
        }
        if (accepted.isEmpty()) accepted.add("*/*");
        return accepted.toArray(new String[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file picker's request code is handled; the pending field is cleared before
        // answering so the callback is used exactly once.
        if (requestCode != REQUEST_FILE_CHOOSER) return;

        ValueCallback<Uri[]> callback = pendingFileChooser;
        pendingFileChooser = null;
        if (callback == null) return;

        Uri[] result = null;
        if (resultCode == RESULT_OK && data != null) {
            // Multiple selections arrive as ClipData and a single one as getData; a cancelled or
            // empty result is answered with null so the page's file input can be used again.
            ClipData clip = data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                result = new Uri[clip.getItemCount()];
                for (int i = 0; i < clip.getItemCount(); i++) {
                    result[i] = clip.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                result = new Uri[] { data.getData() };
            }
        }
        callback.onReceiveValue(result);
        LogWriter.write("web-file", result == null
                ? "result=cancelled callback=null"
                : "result=selected count=" + result.length);
    }

    private void beginWebPermissionRequest(PermissionRequest request) {
        // A newer request replaces the pending one, which is denied first so the page isn't left
        // waiting on it.
        PermissionRequest previous = pendingWebPermission;
        if (previous != null) previous.deny();
        clearPendingWebPermission();

        ArrayList<String> acceptedResources = new ArrayList<>();
        ArrayList<String> missingRuntime = new ArrayList<>();
        // Only audio capture is accepted; other resources, such as video capture, are logged and
        // left out of the grant.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                acceptedResources.add(resource);
                if (!hasRuntimePermission(Manifest.permission.RECORD_AUDIO)) {
                    missingRuntime.add(Manifest.permission.RECORD_AUDIO);
                }
            } else {
                LogWriter.write(
                        "web-permission",
                        "denied unsupported resource=" + resource);
            }
        }
        if (acceptedResources.isEmpty()) {
            request.deny();
            LogWriter.write("web-permission", "denied no-supported-resources");
            return;
        }

        pendingWebPermission = request;
        pendingWebPermissionResources =
                acceptedResources.toArray(new String[0]);
        // On API 23 and later a missing RECORD_AUDIO permission is requested at runtime and the
        // grant waits for onRequestPermissionsResult; otherwise it is granted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !missingRuntime.isEmpty()) {
            LogWriter.write(
                    "web-permission",
                    "runtime-request resources=" +
                            Arrays.toString(pendingWebPermissionResources));
            requestPermissions(
                    missingRuntime.toArray(new String[0]),
                    REQUEST_WEB_MEDIA_PERMISSIONS);
        } else {
            grantPendingWebPermission();
        }
    }

    private void confirmWebPermissionRequest(final PermissionRequest request) {
        Uri webOrigin = request.getOrigin();
        // Requests from non-HTTPS or host-less origins are denied without a dialog.
        if (webOrigin == null ||
                !"https".equalsIgnoreCase(webOrigin.getScheme()) ||
                webOrigin.getHost() == null) {
            request.deny();
            LogWriter.write("web-permission", "denied non-HTTPS origin");
            return;
        }
        final String originHost = webOrigin.getHost();

        // The dialog is shown only when audio capture is among the requested resources; the host
        // shown in it comes from the request's origin.
        boolean supported = false;
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                supported = true;
            } else {
                LogWriter.write(
                        "web-permission",
                        "denied unsupported resource=" + resource);
            }
        }
        if (!supported) {
            request.deny();
            LogWriter.write("web-permission", "denied no-supported-resources");
            return;
        }

        // Every microphone grant is confirmed by the user first.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("麥克風權限 / Microphone permission")
                .setMessage(
                        "允許 " + originHost + " 使用麥克風？\n" +
                        "Allow microphone access for " + originHost + "?")
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogWriter.write(
                                        "web-permission",
                                        "user-approved origin=" + originHost);
                                // Approval passes to beginWebPermissionRequest, which may still
                                // need the runtime permission; Cancel and dismissal both deny.
                                beginWebPermissionRequest(request);
                            }
                        })
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                                LogWriter.write(
                                        "web-permission",
                                        "user-denied origin=" + originHost);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        request.deny();
                        LogWriter.write(
                                "web-permission",
                                "user-dismissed origin=" + originHost);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for this request code triggers grantPendingWebPermission, which re-checks the
        // permission, so a refusal ends in a deny rather than a grant.
        if (requestCode == REQUEST_WEB_MEDIA_PERMISSIONS
                && pendingWebPermission != null) {
            grantPendingWebPermission();
        }
    }

    private void grantPendingWebPermission() {
        PermissionRequest request = pendingWebPermission;
        String[] resources = pendingWebPermissionResources;
        if (request == null || resources == null) return;

        ArrayList<String> grantedResources = new ArrayList<>();
        // Grants only audio resources whose runtime permission is held now; with none left the
        // request is denied, and the pending state is cleared either way.
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
                    hasRuntimePermission(Manifest.permission.RECORD_AUDIO)) {
                grantedResources.add(resource);
            }
        }
        if (grantedResources.isEmpty()) {
            request.deny();
        } else {
            request.grant(grantedResources.toArray(new String[0]));
        }
        LogWriter.write(
                "web-permission",
                (grantedResources.isEmpty()
                        ? "result=denied"
                        : "result=granted") +
                        " resources=" + grantedResources);
        clearPendingWebPermission();
    }

    private void clearPendingWebPermission() {
        pendingWebPermission = null;
        pendingWebPermissionResources = null;
    }

    private boolean hasRuntimePermission(String permission) {
        // Before API 23 permissions are granted at install time, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onBackPressed() {
        // Back closes the full view first, then walks main-surface history, and only then leaves
        // the activity.
        if (fullView != null) { closeFullView(); return; }
        if (web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Pending file and permission callbacks are answered before the surfaces are destroyed so
        // no page is left waiting on them.
        if (pendingFileChooser != null) {
            pendingFileChooser.onReceiveValue(null);
            pendingFileChooser = null;
            LogWriter.write("web-file", "activity-destroyed callback=null");
        }
        PermissionRequest request = pendingWebPermission;
        if (request != null) request.deny();
        clearPendingWebPermission();
        if (fullView != null) {
            root.removeView(fullView);
            fullView.destroy();
            fullView = null;
        }
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
