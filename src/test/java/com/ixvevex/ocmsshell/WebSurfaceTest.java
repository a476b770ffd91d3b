/*
 * Robolectric tests of what MainActivity offers the page, driven by calling its WebViewClient and
 * WebChromeClient directly on a freshly launched activity. Helpers find views beside the main
 * WebView, including the second WebView used as the full view. They also route URLs through
 * shouldOverrideUrlLoading, build requests, errors, file chooser params and permission requests,
 * and count shell log lines, which the attribution bridge test also uses. Cases cover the native
 * bridge, routing, errors and progress, renderer recovery, popups and back, dialogs, file
 * choosing, microphone grants, downloads, owned-page scripts, and logging and no-op rules.
 */
package com.ixvevex.ocmsshell;

import static com.ixvevex.ocmsshell.StartAndFailoverTest.SITE;
import static com.ixvevex.ocmsshell.StartAndFailoverTest.idleUntil;
import static com.ixvevex.ocmsshell.StartAndFailoverTest.loaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The page-facing jobs of MainActivity, reached through its WebView's clients. */
@RunWith(RobolectricTestRunner.class)
public class WebSurfaceTest {
    MainActivity activity;
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.web).getWebViewClient();
        chrome = shadowOf(activity.web).getWebChromeClient();
    }

    /**
     * Reads the parent each time, because a renderer rebuild replaces activity.web with a new
     * WebView in the same parent.
     */
    ViewGroup root() {
        return (ViewGroup) activity.web.getParent();
    }

    <T extends View> T child(Class<T> type, View except) {
        // Returns the first child of the given type other than except, or null. Skipping the main
        // WebView means a WebView search finds only the full view.
        for (int i = 0; i < root().getChildCount(); i++) {
            View view = root().getChildAt(i);
            if (type.isInstance(view) && view != except) return type.cast(view);
        }
        return null;
    }

    WebView fullView() {
        return child(WebView.class, activity.web);
    }

    String fullViewUrl() {
        return shadowOf(fullView()).getLastLoadedUrl();
    }

    /**
     * True means the shell handled the URL; false leaves the WebView to load it.
     */
    boolean route(String url) {
        return client.shouldOverrideUrlLoading(activity.web, url);
    }

    static String b64(String text) {
        // NO_WRAP avoids a line break, and Uri.encode escapes the +, / and = that Base64 can
        // contain, so the value survives as a query parameter.
        return Uri.encode(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    static long logs(String tag, String prefix) {
        // Counts log lines under the shell's tag prefix whose message starts with prefix; an empty
        // prefix counts every line for the tag.
        return ShadowLog.getLogsForTag("OcmsShell:" + tag).stream()
                .filter(l -> l.msg.startsWith(prefix)).count();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest is a plain GET without a gesture or
        // headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void uuidBridgeAnswersTheSamePersistedIdEveryCall() {
        // The callback script passes a 32-hex-digit id to window[cb]. The second call repeats the
        // same script because the id is kept in preferences.
        assertTrue(route("native://app/uuid?callback=cb"));
        String first = shadowOf(activity.web).getLastEvaluatedJavascript();
        assertTrue(first, first.matches(".*window\\[\"cb\"\\]\\(\"[0-9a-f]{32}\"\\).*"));
        route("native://app/uuid?callback=cb");
        assertEquals(first, shadowOf(activity.web).getLastEvaluatedJavascript());
        assertTrue(first.contains(activity.getSharedPreferences("ocms_shell", Context.MODE_PRIVATE)
                .getString("device_uuid", "none")));

        // Once another origin is loaded, native calls are still consumed but are neither answered
        // nor acted on.
        activity.web.loadUrl("https://other.example/");
        assertTrue(route("native://app/uuid?callback=other"));
        assertTrue(route("native://webview/openfullview?url=" + Uri.encode("https://game.example/")));
        assertEquals(first, shadowOf(activity.web).getLastEvaluatedJavascript());
        assertNull(fullView());
    }

    @Test
    public void openFullViewDecodesPlainBase64AndHexUrls() {
        route("native://webview/openfullview?url=" + Uri.encode("https://game.example/a?x=1&y=2"));
        assertEquals("https://game.example/a?x=1&y=2", fullViewUrl());
        // url_format picks the decoding; without it, the url parameter is taken as plain encoded
        // text.
        route("native://webview/v2/openfullview?url_format=base64&url=" + b64("https://game.example/b"));
        assertEquals("https://game.example/b", fullViewUrl());
        route("native://webview/openfullview?url_format=hex&url=68747470733a2f2f672e6578616d706c652f63");
        assertEquals("https://g.example/c", fullViewUrl());
        route("native://webview/closefullview");
        assertNull(fullView());
    }

    @Test
    public void openFullViewWithIsBlankStartsTheBrowserAndHtmlCodeLoadsHtml() {
        // isblank opens the system browser as a browsable view intent instead of the full view.
        route("native://webview/openfullview?isblank=true&url=" + Uri.encode("https://out.example/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://out.example/", browser.getDataString());
        assertNull(fullView());
        // htmlcode takes Base64 HTML from the html parameter and loads it as data rather than as a
        // URL.
        route("native://webview/openfullview?htmlcode=true&html=" + b64("<p>hi</p>"));
        assertEquals("<p>hi</p>", shadowOf(fullView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void gameLaunchOpensUrlOrHtmlAndOtherPathsChangeNothing() {
        route("native://app/game/launch?platform=p&url=" + Uri.encode("https://play.example/"));
        assertEquals("https://play.example/", fullViewUrl());
        route("native://webview/v2/game/launch?html=" + b64("<b>game</b>"));
        assertEquals("<b>game</b>", shadowOf(fullView()).getLastLoadDataWithBaseURL().data);
        route("native://webview/closefullview");
        String page = loaded(activity);
        // No-op paths are consumed and logged in lower case under noop, and unknown native paths
        // are consumed and logged as unhandled. Neither opens anything or changes the page.
        assertTrue(route("native://app/v2/Status"));
        assertTrue(route("native://app/unknown?x=1"));
        assertNull(fullView());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(page, loaded(activity));
        assertEquals(1, logs("noop", "app/v2/status"));
        assertEquals(1, logs("UNHANDLED", "native://app/unknown"));
    }

    @Test
    public void routingBlocksOwnedCleartextAndHandsOtherSchemesOn() throws Exception {
        // Owned hosts over http are consumed and nothing starts, so cleartext is not loaded.
        assertTrue(route("http://www.sausagebrownies.ink/login"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(route("intent://scan/#Intent;scheme=zxing;component=com.x/.Scan;SEL;component=com.x/.Hidden;end"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // For an ordinary web link, isblank opens the full view, not the browser as it does for
        // the native call.
        assertTrue(route("https://other.example/p?isblank=true"));
        assertEquals("https://other.example/p?isblank=true", fullViewUrl());

        assertTrue(route("tel:123"));
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
        // A plain link to another host returns false, so the WebView loads it itself.
        assertFalse(route("https://other.example/q"));

        // Once the pid is known, owned navigations are reloaded with pid and attribution
        // parameters. The SDK has given no ids here, so adid and gps_adid are empty.
        idleUntil(() -> loaded(activity).contains("pid="));
        assertTrue(route("https://www.sausagebrownies.ink/games"));
        assertEquals("https://www.sausagebrownies.ink/games?pid=ATad10&ad_app_token="
                + "YOUR_ADJUST_APP_TOKEN&adid=&at_src=apk&gps_adid=", loaded(activity));
    }

    @Test
    public void ownedCleartextSubresourceIsAnsweredEmpty() throws Exception {
        // An owned http subresource gets a response with an empty stream; other hosts get null,
        // the default fetch.
        assertEquals(-1, client.shouldInterceptRequest(activity.web,
                request("http://cdn.sausagebrownies.ink/a.js", false)).getData().read());
        assertNull(client.shouldInterceptRequest(activity.web,
                request("https://cdn.other.example/a.js", false)));
    }

    @Test
    public void mainFrameErrorShowsAfterItsDelayAndNextPageStartClearsIt() {
        // Subframe errors are ignored. A main-frame error appears only after a delay, shown here
        // within 200 ms of looper time, and includes its error code.
        client.onReceivedError(activity.web, request(SITE, false), error());
        client.onReceivedError(activity.web, request(SITE, true), error());
        assertNull(child(TextView.class, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(child(TextView.class, null).getText().toString().contains("(-2)"));
        // A new page start removes the error view.
        client.onPageStarted(activity.web, SITE, null);
        assertNull(child(TextView.class, null));

        // Progress below 100 shows the bar with that value; 100 hides it.
        chrome.onProgressChanged(activity.web, 40);
        ProgressBar progress = child(ProgressBar.class, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(activity.web, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "host lookup"; }
        };
    }

    @Test
    public void rendererGoneRebuildsTheMainSurfaceAndReloadsTheLastSafeUrl() {
        client.onPageStarted(activity.web, SITE + "lobby", null);
        WebView old = activity.web;
        // Returning true tells the WebView the crash was handled. The old view is destroyed and a
        // new one takes its place in the same parent, loading the last URL seen at page start.
        assertTrue(client.onRenderProcessGone(old, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertNotSame(old, activity.web);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(activity.web.getParent(), root());
        assertEquals(SITE + "lobby", loaded(activity));
    }

    @Test
    public void popupsGoToTheFullViewWhichWindowCloseAndBackClose() {
        WebView.WebViewTransport transport = activity.web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The popup is a temporary WebView returned through the transport. Its first navigation
        // moves to the full view, and the popup is then destroyed.
        assertTrue(chrome.onCreateWindow(activity.web, false, true, message));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://pop.example/");
        assertEquals("https://pop.example/", fullViewUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        // window.close from the main page is ignored; from the full view it closes that view.
        chrome.onCloseWindow(activity.web);
        assertNotNull(activity.web.getParent());
        chrome.onCloseWindow(fullView());
        assertNull(fullView());

        route("https://pop.example/?isblank=true");
        shadowOf(activity.web).setCanGoBack(true);
        // Back closes the full view first; only the next back goes back in the main WebView's
        // history.
        activity.onBackPressed();
        assertNull(fullView());
        assertEquals(0, shadowOf(activity.web).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
    }

    /**
     * Keeps the JsResult passed back when the dialog's answer completes.
     */
    static final class Answer implements JsResult.ResultReceiver {
        JsResult result;

        @Override public void onJsResultComplete(JsResult result) {
            this.result = result;
        }
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the looper so work posted by the click, including the answer to the page, runs
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void javascriptDialogsAnswerThePage() {
        Answer alert = new Answer();
        assertTrue(chrome.onJsAlert(activity.web, SITE, "hello", new JsResult(alert)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.result.getResult());

        JsResult cancelled = new JsResult(new Answer());
        // Negative cancels the confirm, while positive confirms it with a true result.
        chrome.onJsConfirm(activity.web, SITE, "sure?", cancelled);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
        Answer confirmed = new Answer();
        chrome.onJsConfirm(activity.web, SITE, "sure?", new JsResult(confirmed));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.result.getResult());

        Answer prompt = new Answer();
        chrome.onJsPrompt(activity.web, SITE, "name?", "x", new JsPromptResult(prompt));
        // The prompt dialog's view is its input field, and the text typed there becomes the
        // prompt's string result.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("typed");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("typed", ((JsPromptResult) prompt.result).getStringResult());
    }

    @Test
    public void fileChooserOpensDocumentsAndHandsTheChoiceToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        assertTrue(chrome.onShowFileChooser(activity.web, page, chooser("image/png, .pdf,text/plain")));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"image/png", "text/plain"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri chosen = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[] {chosen}, answers.get(0));

        // Null accept types still open the picker. A cancel answers the page with null, so its
        // callback is completed rather than left waiting.
        chrome.onShowFileChooser(activity.web, page, chooser(null));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    static WebChromeClient.FileChooserParams chooser(String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * A fake request that records what the shell grants or denies.
     */
    static final class Permission extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Permission(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void microphoneNeedsHttpsTheUserAndTheRuntimePermission() {
        // Cleartext origins are denied, as are requests without audio.
        Permission cleartext = new Permission("http://a.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(cleartext);
        assertTrue(cleartext.denied);
        Permission camera = new Permission("https://a.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertTrue(camera.denied);

        Permission audio = new Permission("https://a.example/",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Audio waits for the user's dialog and then for the runtime RECORD_AUDIO request. Once
        // that permission is given, only the audio resource is granted and video is dropped.
        chrome.onPermissionRequest(audio);
        assertNull(audio.granted);
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);
        assertFalse(audio.denied);
    }

    @Test
    public void downloadsGoToDownloadManagerWithUserAgentAndCookie() {
        String url = "https://files.example/app.apk";
        CookieManager.getInstance().setCookie(url, "session=s1");
        // The headers carry the page's user agent and the cookie stored for the URL.
        shadowOf(activity.web).getDownloadListener().onDownloadStart(
                url, "UA/1", "attachment; filename=app.apk", "application/octet-stream", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        List<android.util.Pair<String, String>> headers =
                shadowOf(shadowOf(manager).getRequest(0)).getRequestHeaders();
        assertTrue(headers.toString(), headers.contains(android.util.Pair.create("User-Agent", "UA/1")));
        assertTrue(headers.toString(), headers.contains(android.util.Pair.create("Cookie", "session=s1")));
        // A data: URL is not enqueued, so the request count stays at one.
        shadowOf(activity.web).getDownloadListener().onDownloadStart(
                "data:text/plain,hi", "UA/1", null, "text/plain", 2);
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void ownedPageFinishInjectsScriptsAndRefreshesSupportUrl() throws Exception {
        // Only owned pages get the hook script; a foreign page finishing logs nothing.
        client.onPageFinished(activity.web, "https://cdn.other.example/");
        assertEquals(0, logs("adjust-event", "HOOKED"));
        client.onPageFinished(activity.web, SITE);
        assertEquals(1, logs("adjust-event", "HOOKED"));
        // The attribution state logs that ids are not ready, since the SDK gives none here, yet a
        // script naming gps_adid is still evaluated.
        assertEquals(1, logs("page.attribution-state", "identifiers_not_ready"));
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("gps_adid"));
        // The support URL refresh finishes later and reports unavailable in the test.
        idleUntil(() -> logs("support.config", "") > 0);
        assertEquals(1, logs("support.config", "unavailable"));

        // Only console messages starting with I_TEST are copied to the web-test log.
        chrome.onConsoleMessage(new ConsoleMessage("I_TEST ready", "", 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("other", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(1, logs("web-test", "I_TEST ready"));
        assertEquals(1, ShadowLog.getLogsForTag("OcmsShell:web-test").size());
    }

    @Test
    public void safeLogKeepsOnlySchemeHostAndPort() {
        // Keeps the lower-cased scheme and host with the port, dropping path, query and fragment.
        // Native links keep host and path, opaque ones are redacted after the scheme, unparseable
        // ones are redacted entirely, and null gives an empty string.
        assertEquals("https://a.example:8443/", SafeLog.url("HTTPS://A.example:8443/p?q=secret#f"));
        assertEquals("native://app/uuid", SafeLog.url("native://app/uuid?callback=x"));
        assertEquals("mailto:<redacted>", SafeLog.url("mailto:me@a.example"));
        assertEquals("<redacted-url>", SafeLog.url("no scheme"));
        assertEquals("", SafeLog.url(null));
    }

    @Test
    public void noOpPathsNeedAPrefixAndAnExactName() {
        // Matching ignores case and needs the webview/ or app/ prefix, an optional v2 segment and
        // an exact name.
        assertTrue(NativeBridgePolicy.isNoOpPath("WebView/V2/Status"));
        assertTrue(NativeBridgePolicy.isNoOpPath("app/pull_refresh"));
        assertFalse(NativeBridgePolicy.isNoOpPath("game/status"));
        assertFalse(NativeBridgePolicy.isNoOpPath("app/v3/status"));
        assertFalse(NativeBridgePolicy.isNoOpPath("app/statusx"));
        assertFalse(NativeBridgePolicy.isNoOpPath(null));
    }
}
