/*
 * Stand-in for the game's native engine, which is not rebuilt here. A Robolectric shadow of
 * com.obvovel.gcs.WebView (turned on by robolectric.properties) that implements the engine's side
 * of its static natives: it records each call with its arguments, lets every URL load but those on
 * its blocked list, and makes web views with their own pointers and Settings filled field by field,
 * as the engine does through JNI.
 */
package com.obvovel.gcs.engine;

import com.obvovel.gcs.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(WebView.class)
public class GcsEngine {
    /** What the engine received, one line a call: name(pointer, arguments...). */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static final Set<String> blockedUrls = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<Long, WebView> webViews = new HashMap<>();

    /** Settings as the engine makes them: each named private field set to its value. */
    public static WebView.Settings makeSettings(Map<String, Object> fields) throws ReflectiveOperationException {
        WebView.Settings settings = new WebView.Settings();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Field field = WebView.Settings.class.getDeclaredField(entry.getKey());
            field.setAccessible(true);
            field.set(settings, entry.getValue());
        }
        return settings;
    }

    public static WebView createWebView(long cppWebView, WebView.Settings settings) {
        WebView webView = new WebView(cppWebView, settings);
        webViews.put(cppWebView, webView);
        return webView;
    }

    private static void record(String name, long cppWebView, Object... arguments) {
        StringBuilder line = new StringBuilder(name).append('(').append(cppWebView);
        for (Object argument : arguments) line.append(", ").append(argument);
        calls.add(line.append(')').toString());
    }

    @Implementation
    protected static WebView getWebView(long cppWebView) { return webViews.get(cppWebView); }

    @Implementation
    protected static void onLoadUrlState(long cppWebView, String url, int code) { record("onLoadUrlState", cppWebView, url, code); }

    @Implementation
    protected static boolean onInterceptRequest(long cppWebView, String url) {
        record("onInterceptRequest", cppWebView, url);
        return !blockedUrls.contains(url);
    }

    @Implementation
    protected static void onShownStateChange(long cppWebView, boolean show) { record("onShownStateChange", cppWebView, show); }

    @Implementation
    protected static void onEvalResult(long cppWebView, int resultId, String value) { record("onEvalResult", cppWebView, resultId, value); }

    @Implementation
    protected static void onGetUrlResult(long cppWebView, int resultId, String value) { record("onGetUrlResult", cppWebView, resultId, value); }

    @Implementation
    protected static void onMessageReceived(long cppWebView, String message) { record("onMessageReceived", cppWebView, message); }

    /**
     * Robolectric keeps this static state from one test to the next, so tests call this first. Named
     * apart from WebView.reset, which a shadow method of that name would replace.
     */
    public static void forgetAll() {
        calls.clear();
        blockedUrls.clear();
        webViews.clear();
    }
}
