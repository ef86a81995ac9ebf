/*
 * Tests the gcs WebView wrapper in Robolectric against GcsEngine, whose static calls list records
 * each callback the wrapper makes as text such as onLoadUrlState(1, url, code), and whose
 * blockedUrls set decides which navigations are stopped. Each test creates a wrapper for engine id
 * 1 with chosen Settings flags, then calls the android WebView's client methods by hand in the
 * order a renderer would and compares the recorded engine calls. engineCalls runs the main looper
 * before reading and then clears the list, so each check sees only what happened since the one
 * before. The load-state codes seen are 0 at start, 1 on cancel, 2 on failure, 3 on error and 4 on
 * success.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.fragment.app.FragmentActivity;

import com.obvovel.flyingfever.MainActivity;
import com.obvovel.gcs.engine.GcsEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * With bundled content on, a relative path such as /index.html is loaded under this origin.
     */
    private static final String PAGE = WebView.BUNDLED_CONTENT_ORIGIN + "/index.html";
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine's state is static and shared between tests, so it is cleared before each one.
        GcsEngine.forgetAll();
    }

    /** A web view as the engine makes it, with the given Settings fields on. */
    private static WebView engineWebView(String... enabled) throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("gcsVersion", "5.2.0");
        for (String name : enabled) fields.put(name, true);
        // Only gcsVersion and the named flags are set; 1L is the id that appears first in every
        // recorded call.
        return GcsEngine.createWebView(1L, GcsEngine.makeSettings(fields));
    }

    /** What the engine received since the last call, once the main thread has run. */
    private static List<String> engineCalls() {
        ShadowLooper.idleMainLooper();
        // The list is copied before clearing, so the returned list is not emptied along with it.
        List<String> calls = new ArrayList<>(GcsEngine.calls);
        GcsEngine.calls.clear();
        return calls;
    }

    private static String state(String url, int code) {
        return "onLoadUrlState(1, " + url + ", " + code + ")";
    }

    /** The renderer's events for a page that loads. */
    private static void pageLoads(WebView web, String url) {
        // The order matches a normal load: start, first visible commit, finish.
        web.webViewClient.onPageStarted(web.view, url, null);
        web.webViewClient.onPageCommitVisible(web.view, url);
        web.webViewClient.onPageFinished(web.view, url);
    }

    /**
     * A minimal request in which only the URL and whether it is for the main frame vary between
     * tests.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The renderer hands the back key to the view's key listener. */
    private static boolean pressBack(View view) throws Exception {
        // View has no public getter for its key listener, so its private listener info is read by
        // reflection to call the listener the wrapper installed.
        Field infoField = View.class.getDeclaredField("mListenerInfo");
        infoField.setAccessible(true);
        Object info = infoField.get(view);
        Field listenerField = info.getClass().getDeclaredField("mOnKeyListener");
        listenerField.setAccessible(true);
        return ((View.OnKeyListener) listenerField.get(info))
                .onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void bundledPageLoadsFromAssetsAndReportsStartThenSuccess() throws Exception {
        WebView web = engineWebView("enableBundledContent");
        web.loadUrl("/index.html");
        // The relative path was resolved against the bundled origin before loading.
        assertEquals(PAGE, web.view.getUrl());

        // The main-frame request is answered from the app's assets, as HTML containing the bundled
        // page.
        WebResourceResponse page = web.webViewClient.shouldInterceptRequest(web.view, request(PAGE, true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("Bundled content"));
        pageLoads(web, PAGE);
        // The load reports state 0 when it starts and 4 when it succeeds.
        assertEquals(Arrays.asList(state(PAGE, 0), state(PAGE, 4)), engineCalls());
    }

    @Test
    public void bundledScriptsAreServedAsJavaScript() throws Exception {
        WebView web = engineWebView("enableBundledContent");
        web.loadUrl("/index.html");
        String script = WebView.BUNDLED_CONTENT_ORIGIN + "/main.js";
        assertEquals("text/javascript", web.webViewClient.shouldInterceptRequest(web.view, request(script, false)).getMimeType());
        // Both the request overload and the string overload serve a .js file as JavaScript.
        assertEquals("text/javascript", web.webViewClient.shouldInterceptRequest(web.view, script).getMimeType());

        WebView noBundles = engineWebView();
        noBundles.loadUrl("/index.html");
        // Without enableBundledContent nothing is intercepted, and null lets the view fetch the
        // URL itself.
        assertNull(noBundles.webViewClient.shouldInterceptRequest(noBundles.view, request(script, false)));
    }

    @Test
    public void aLoadAskedForDuringAnotherWaitsAndCancelsItOnce() throws Exception {
        WebView web = engineWebView();
        web.loadUrl("https://a.example/");
        web.loadUrl("https://b.example/");
        web.loadUrl("https://c.example/");
        // While a is loading, the later loads only wait.
        assertEquals("https://a.example/", web.view.getUrl());
        web.webViewClient.onPageFinished(web.view, "https://a.example/");
        // When a finishes, only the latest request (c) loads; b was replaced and never appears
        // among the calls.
        assertEquals("https://c.example/", web.view.getUrl());
        pageLoads(web, "https://c.example/");
        // a is reported as started and then canceled once, before c starts and succeeds.
        assertEquals(Arrays.asList(state("https://a.example/", 0), state("https://a.example/", 1),
                state("https://c.example/", 0), state("https://c.example/", 4)), engineCalls());
    }

    @Test
    public void navigationByThePageIsAskedOfTheEngineAndReported() throws Exception {
        WebView web = engineWebView();
        web.loadUrl("https://a.example/");
        pageLoads(web, "https://a.example/");
        engineCalls();

        GcsEngine.blockedUrls.add("https://blocked.example/");
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web.view, request("https://blocked.example/", true)));
        // A blocked URL is overridden and so stopped, while any other is allowed; the engine is
        // asked about both.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web.view, request("https://b.example/", true)));
        // Putting b into the history makes it the view's current URL, as if the page had navigated
        // there.
        shadowOf(web.view).pushEntryToHistory("https://b.example/");
        pageLoads(web, "https://b.example/");
        // A navigation the page started reports only its success and no start state.
        assertEquals(Arrays.asList("onInterceptRequest(1, https://blocked.example/)",
                "onInterceptRequest(1, https://b.example/)", state("https://b.example/", 4)), engineCalls());
    }

    @Test
    public void mainFrameErrorsGiveErrorAndSslErrorsFailure() throws Exception {
        WebView web = engineWebView();
        web.loadUrl("https://a.example/");
        web.webViewClient.onPageStarted(web.view, "https://a.example/", null);
        web.webViewClient.onReceivedError(web.view, request("https://a.example/", true), new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "no host"; }
        });
        web.webViewClient.onPageCommitVisible(web.view, "https://a.example/");
        // The host-lookup error on the main frame makes the load end in state 3, even though
        // commit and finish follow.
        web.webViewClient.onPageFinished(web.view, "https://a.example/");

        web.loadUrl("https://b.example/");
        web.webViewClient.onPageStarted(web.view, "https://b.example/", null);
        web.webViewClient.onReceivedSslError(web.view, new SslErrorHandler(),
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://b.example/"));
        web.webViewClient.onPageFinished(web.view, "https://b.example/");
        // An SSL error ends the load in state 2.
        assertEquals(Arrays.asList(state("https://a.example/", 0), state("https://a.example/", 3),
                state("https://b.example/", 0), state("https://b.example/", 2)), engineCalls());
    }

    @Test
    public void showAndHideUseTheLegacyDialogOnAPlainActivity() throws Exception {
        WebView web = engineWebView();
        web.show();
        // Showing before any load reports nothing, since no view exists yet.
        assertTrue(engineCalls().isEmpty());
        web.loadUrl("https://a.example/");
        engineCalls();
        web.show();
        WebView.DefaultPresenter presenter = (WebView.DefaultPresenter) web.presenter;
        // On MainActivity the default presenter uses the legacy dialog.
        assertTrue(presenter.dialog instanceof WebView.DialogLegacy);
        assertEquals(Collections.singletonList("onShownStateChange(1, true)"), engineCalls());
        web.hide();
        // Hiding drops the dialog and reports the view as no longer shown.
        assertNull(presenter.dialog);
        assertEquals(Collections.singletonList("onShownStateChange(1, false)"), engineCalls());
    }

    @Test
    public void showUsesTheAndroidXDialogOnAFragmentActivity() throws Exception {
        // Replacing the activity with a FragmentActivity makes the presenter pick the AndroidX
        // dialog.
        Utils.activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebView web = engineWebView();
        web.loadUrl("https://a.example/");
        engineCalls();
        web.show();
        assertTrue(((WebView.DefaultPresenter) web.presenter).dialog instanceof WebView.DialogAndroidX);
        assertEquals(Collections.singletonList("onShownStateChange(1, true)"), engineCalls());
    }

    @Test
    public void setPresenterHidesTheOldPresenterFirst() throws Exception {
        final List<String> shown = new ArrayList<>();
        WebView web = engineWebView();
        web.loadUrl("https://a.example/");
        web.show();
        engineCalls();
        web.setPresenter(new WebView.Presenter() {
            @Override public void setupWebView(WebView gcsWebView) { }
            @Override public void show(WebView gcsWebView) { shown.add("show"); }
            @Override public void hide(WebView gcsWebView) { shown.add("hide"); }
        });
        // Setting a new presenter hides the current one first, which reports the view as not
        // shown.
        assertEquals(Collections.singletonList("onShownStateChange(1, false)"), engineCalls());
        web.show();
        // Later shows go to the new presenter only.
        assertEquals(Collections.singletonList("show"), shown);
    }

    @Test
    public void pageAndEngineTalk() throws Exception {
        WebView web = engineWebView("enableBindings");
        web.loadUrl("https://a.example/");
        pageLoads(web, "https://a.example/");
        engineCalls();

        web.eval("document.title", 7);
        // The page's answer is reported with id 7, the id the eval was made with.
        shadowOf(web.view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"A\"");
        web.eval("1", 0);
        // An eval with id 0 registers no callback for a result.
        assertNull(shadowOf(web.view).getLastEvaluatedJavascriptCallback());
        web.getUrl(8);
        ((WebView.GcsInterface) shadowOf(web.view).getJavascriptInterface("GCS"))._postMessage("hello");
        // getUrl reports the current URL under its id, and a message the page posts through the
        // GCS interface is passed on unchanged.
        assertEquals(Arrays.asList("onEvalResult(1, 7, \"A\")", "onGetUrlResult(1, 8, https://a.example/)",
                "onMessageReceived(1, hello)"), engineCalls());

        ((WebView.FeaturesInterface) shadowOf(web.view).getJavascriptInterface("_WebViewFeatures")).copyToClipboard("copied");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(web.view).setCanGoBack(true);
        web.goBack();
        assertEquals(1, shadowOf(web.view).getGoBackInvocations());

        android.webkit.WebView old = web.view;
        web.reset();
        // reset destroys the android view and drops it; the next loadUrl builds a new one.
        assertNull(web.view);
        assertTrue(shadowOf(old).wasDestroyCalled());
        web.loadUrl("https://b.example/");
        assertEquals("https://b.example/", web.view.getUrl());
    }

    @Test
    public void theBackKeyGoesThroughHistoryOrToThePage() throws Exception {
        WebView navigating = engineWebView("enableNavigation", "enableBindings");
        navigating.loadUrl("https://a.example/");
        assertFalse(pressBack(navigating.view));
        shadowOf(navigating.view).setCanGoBack(true);
        // With navigation on, back is handled by going back in history if possible, and is left
        // unhandled otherwise.
        assertTrue(pressBack(navigating.view));
        assertEquals(1, shadowOf(navigating.view).getGoBackInvocations());

        WebView bound = engineWebView("enableBindings");
        bound.loadUrl("https://a.example/");
        assertTrue(pressBack(bound.view));
        // With only bindings on, back is always handled by posting 'android_back' to the page.
        assertEquals("window.GCS._postFromNative('android_back')", shadowOf(bound.view).getLastEvaluatedJavascript());

        WebView plain = engineWebView();
        plain.loadUrl("https://a.example/");
        // With neither flag, the back key is left to the system.
        assertFalse(pressBack(plain.view));
    }

    @Test
    public void injectionsRunOnEveryPageOnceAndAreRefusedOnceTheViewExists() throws Exception {
        WebView web = engineWebView();
        web.addScriptInjection("window.first = 1;");
        web.loadUrl("https://a.example/");
        web.addScriptInjection("window.late = 1;");
        // Injections are wrapped in a guard so they run once per page, together with a clipboard
        // writeText helper.
        assertTrue(web.injectionsScript.startsWith("if (!window._GCS_injectionsExecuted) {"));
        assertTrue(web.injectionsScript.contains("window.navigator.clipboard.writeText"));
        assertTrue(web.injectionsScript.contains("window.first = 1;"));
        // An injection added after the view exists is left out of the script.
        assertFalse(web.injectionsScript.contains("window.late"));

        web.webViewClient.onPageStarted(web.view, "https://a.example/", null);
        // Starting a page evaluates the whole injection script.
        assertEquals(web.injectionsScript, shadowOf(web.view).getLastEvaluatedJavascript());
    }

    @Test
    public void nothingReachesTheEngineAfterDispose() throws Exception {
        WebView web = engineWebView("enableBindings");
        web.loadUrl("https://a.example/");
        web.eval("document.title", 7);
        WebView.GcsInterface page = (WebView.GcsInterface) shadowOf(web.view).getJavascriptInterface("GCS");
        android.webkit.WebView view = web.view;
        engineCalls();

        web.dispose();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"late\"");
        page._postMessage("late");
        web.getUrl(8);
        assertNull(web.view);
        // After dispose, late eval results, page messages and getUrl calls reach the engine no
        // more, and the view is gone.
        assertTrue(engineCalls().isEmpty());
    }

    @Test
    public void losingTheRendererByCrashOrReclaimResetsTheViewAndKeepsTheApp() throws Exception {
        for (final boolean crashed : new boolean[] {true, false}) {
            WebView web = engineWebView();
            web.loadUrl("https://a.example/");
            boolean handled = web.webViewClient.onRenderProcessGone(web.view, new RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return crashed; }
                @Override public int rendererPriorityAtExit() { return 0; }
            });
            ShadowLooper.idleMainLooper();
            // The handler returns true whether the renderer crashed or was reclaimed, so the app
            // keeps running, and the view is dropped.
            assertTrue("crashed=" + crashed, handled);
            assertNull(web.view);
        }
    }
}
