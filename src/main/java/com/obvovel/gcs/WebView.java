/*
 * Wraps an Android web view for a native host that is identified by a long handle. loadUrl builds
 * the Android view lazily through initializeWebView, and hands each URL to the inner
 * WebViewClient. That client runs one load at a time, queues newer URLs and reports each load's
 * state to the native side. The Presenter, a full-screen dialog fragment by default, puts the view
 * on screen; two JavaScript interfaces carry page messages and clipboard writes back to Java.
 * Public calls post their work to the activity's UI thread. Native callbacks go through
 * Utils.RunOnMainThread and are skipped once disposed is set.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewAssetLoader;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Each instance stays bound to one native handle. The Android view inside it can be built and
 * destroyed many times: loadUrl builds it when view is null, and reset drops it.
 */
public class WebView {

    /**
     * Only getters are shown. Most flags are read once, in initializeWebView. enableNavigation and
     * enableBindings are read again on every back-key press, and enableTransparency is read when a
     * dialog fragment is created.
     */
    public static class Settings {
        /**
         * Appended to the user agent by string concatenation, so a null value appears there as the
         * text "null".
         */
        @Nullable private String gcsVersion;
        private int gcsPlatform;
        /**
         * Appended to the user agent after a space; null adds nothing.
         */
        @Nullable private String customAgent;
        /**
         * When set, an asset loader serves app assets under BUNDLED_CONTENT_ORIGIN and file access
         * is allowed; otherwise file access is turned off.
         */
        private boolean enableBundledContent;
        private boolean enableLocalStorage;
        private boolean enableTransparency;
        private boolean enableNavigation;
        private boolean enableIncrementalRendering;
        private boolean enableAutomaticMediaPlayback;
        private boolean enableBindings;

        public String gcsVersion() { return gcsVersion; }
        public int gcsPlatform() { return gcsPlatform; }
        public String customAgent() { return customAgent; }
        public boolean enableBundledContent() { return enableBundledContent; }
        public boolean enableLocalStorage() { return enableLocalStorage; }
        public boolean enableTransparency() { return enableTransparency; }
        public boolean enableNavigation() { return enableNavigation; }
        public boolean enableIncrementalRendering() { return enableIncrementalRendering; }
        public boolean enableAutomaticMediaPlayback() { return enableAutomaticMediaPlayback; }
        public boolean enableBindings () { return enableBindings; }
    }

    public static final String BUNDLED_CONTENT_DOMAIN = "webview.bundled.example";
    public static final String BUNDLED_CONTENT_ORIGIN = "https://" + BUNDLED_CONTENT_DOMAIN;
    private static final String TAG = "GcsWebView";

    /**
     * setupWebView runs once at the end of each initializeWebView. show and hide are always
     * invoked on the UI thread, from show, hide, setPresenter and reset.
     */
    public interface Presenter {
        void setupWebView(WebView gcsWebView);
        void show(WebView gcsWebView);
        void hide(WebView gcsWebView);
    }

    @Nullable
    public static native WebView getWebView(long cppWebView);
    /**
     * Receives one of the WebViewClient.LOAD_URL_STATE_* values minus one, through
     * reportLoadUrlState.
     */
    public static native void onLoadUrlState(long cppWebView, String url, int code);
    /**
     * Returns whether the page may navigate to url. shouldLoadUrl calls it synchronously while
     * holding this object's lock; the other callbacks are posted to the main thread.
     */
    public static native boolean onInterceptRequest(long cppWebView, String url);

    /**
     * Called when the Android view is attached to (true) or detached from (false) a window.
     */
    public static native void onShownStateChange(long cppWebView, boolean show);
    public static native void onEvalResult(long cppWebView, int resultId, String value);
    public static native void onGetUrlResult(long cppWebView, int resultId, String value);
    public static native void onMessageReceived(long cppWebView, String message);

    /**
     * Null before the first loadUrl and after reset. Read and written on the UI thread.
     */
    public android.webkit.WebView view;
    public WebViewClient webViewClient;

    /**
     * Swapped by setPresenter. A null argument there restores a fresh DefaultPresenter.
     */
    public Presenter presenter = new DefaultPresenter();

    public final Activity activity;
    public final long cppWebView;
    public final Settings settings;
    /**
     * Joined into injectionsScript when the view is built. Entries added while a view exists are
     * refused by addScriptInjection.
     */
    public final ArrayList<String> scriptInjections = new ArrayList<>();
    /**
     * Built by initializeWebView. It is run by executeInjections at several points of each page
     * load, and JavaScript can read it through GcsInterface.getScriptInjections.
     */
    public String injectionsScript;
    /**
     * Written under this object's lock in dispose. Every posted native callback checks it and does
     * nothing once it is true.
     */
    public boolean disposed;


    /**
     * Uses Utils.activity as the host activity.
     */
    public WebView(long cppWebView, Settings settings) {
        this(Utils.activity, cppWebView, settings);
    }

    /**
     * Seeds scriptInjections with a writeText override that forwards strings to
     * FeaturesInterface.copyToClipboard. The snippet starts with a semicolon, so it cannot merge
     * with the end of a preceding injection that lacks one.
     */
    public WebView(Activity activity, long cppWebView, Settings settings) {
        this.activity = activity;
        this.cppWebView = cppWebView;
        this.settings = settings;

        // Route navigator.clipboard.writeText to the native clipboard
        scriptInjections.add(";(function() {\n" +
                "   if (!window.navigator) window.navigator = {};\n" +
                "   if (!window.navigator.clipboard) window.navigator.clipboard = {};\n" +
                "   window.navigator.clipboard.writeText = function(text) {\n" +
                "       if (typeof text === 'string' && window._WebViewFeatures) {\n" +
                "           window._WebViewFeatures.copyToClipboard(text);\n" +
                "       }\n" +
                "   };\n" +
                "})();\n");
    }

    /**
     * Posted to the UI thread. It logs an error and does nothing while no view exists, so it only
     * has an effect after a loadUrl.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (WebView.this.view == null) {
                    Log.e(TAG, "No page loaded");
                    return;
                }
                presenter.show(WebView.this);
            }
        });
    }

    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (WebView.this.view == null) {
                    Log.e(TAG, "No page loaded");
                    return;
                }
                presenter.hide(WebView.this);
            }
        });
    }

    /**
     * Hides the current view with the old presenter before swapping, so that presenter's dialog is
     * dismissed. The new presenter's setupWebView is not called here; it only runs in
     * initializeWebView.
     */
    public void setPresenter(@Nullable final Presenter newPresenter) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (WebView.this.view != null) presenter.hide(WebView.this);
                presenter = (newPresenter != null) ? newPresenter : new DefaultPresenter();
            }
        });
    }

    @Nullable
    public android.webkit.WebView getView() { return view; }

    public boolean isDisposed() { return disposed; }

    /**
     * Common face of the two dialog fragment kinds, so DialogHelper can serve both.
     */
    public interface Dialog {
        @Nullable
        WebView getGcsWebView();
        void dismiss();
        @Nullable android.app.Dialog getDialog();
    }

    public static class DialogHelper {
        /**
         * Looks up com.unity3d.player.UnityPlayer by reflection on every call; it is true when
         * that class can be loaded.
         */
        public static boolean isRunningInUnity() {
            try {
                Class.forName("com.unity3d.player.UnityPlayer");
                return true;
            }
            catch (ClassNotFoundException e) {
                return false;
            }
        }

        /**
         * Resumes the view that onPause paused, and asks for insets to be applied again. Then it
         * clears FLAG_NOT_FOCUSABLE and hides the system bars. If paused is true and the reflected
         * class is absent, the flag is left as is; onPause only sets it when that class is
         * present.
         */
        public static void onResume(final Dialog impl, boolean paused) {
            android.webkit.WebView androidView = null;
            if (impl.getGcsWebView() != null) {
                androidView = impl.getGcsWebView().getView();
                if (androidView != null) {
                    androidView.onResume();
                    androidView.requestApplyInsets();
                }
            }

            android.app.Dialog dialog = impl.getDialog();
            if (dialog != null) {
                final android.view.Window window = dialog.getWindow();
                if (window != null) {
                    android.view.View decorView = window.getDecorView();
                    if (paused) {
                        // After a pause under Unity, the window stays unfocusable for a moment before focus is restored.
                        if (isRunningInUnity() && androidView != null)
                            androidView.postDelayed(new Runnable() {
                                @Override public void run() { window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); }
                            }, 1000);
                    }
                    else
                        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // Runs whether or not the dialog was paused, so the bars go away on every
                    // resume.
                    hideSystemUi(decorView);
                }
            }
        }

        /**
         * Makes the dialog window fill the screen and draw under the bars, and re-hides the bars
         * each time the window regains focus. The window starts out not focusable;
         * DialogHelper.onResume clears that flag later.
         */
        public static void onCreateDialog(final Dialog impl, android.app.Dialog dialog) {
            android.view.Window window = dialog.getWindow();
            if (window != null) {
                // Fill the whole screen, including the display cutout area.
                android.view.WindowManager.LayoutParams windowParams = new android.view.WindowManager.LayoutParams();
                // Starts from the window's current attributes, so only size and cutout mode
                // change.
                windowParams.copyFrom(window.getAttributes());
                windowParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                windowParams.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    windowParams.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                window.setAttributes(windowParams);
                // On API 30 and later, content is laid out behind the system bars instead of being
                // inset by them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.setDecorFitsSystemWindows(false);
                }

                // Re-hide the system UI whenever the dialog window regains focus.
                final android.view.View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.getViewTreeObserver().addOnWindowFocusChangeListener(
                        new android.view.ViewTreeObserver.OnWindowFocusChangeListener() {
                            @Override public void onWindowFocusChanged(boolean hasFocus) {
                                if (hasFocus) hideSystemUi(impl);
                            }
                        });
                }

                // Stays set until DialogHelper.onResume clears it, either at once or 1000 ms after
                // a pause.
                window.setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                hideSystemUi(window.getDecorView());
            }

            // getView can be null after a reset, so both levels are checked.
            if (impl.getGcsWebView() != null && impl.getGcsWebView().getView() != null) {
                // Make sure the keyboard will show right away when the text input shows.
                impl.getGcsWebView().getView().requestFocus();
            }
        }

        /**
         * Does nothing when the dialog or its window is missing.
         */
        public static void hideSystemUi(@NonNull Dialog impl) {
            android.app.Dialog dialog = impl.getDialog();
            if (dialog != null) {
                android.view.Window window = dialog.getWindow();
                if (window != null) hideSystemUi(window.getDecorView());
            }
        }

        /**
         * On API 30 and later with an insets controller, only the navigation bar is hidden, and a
         * swipe shows it briefly. Otherwise the legacy flags hide both status and navigation bars
         * in sticky immersive mode.
         */
        public static void hideSystemUi(@Nullable android.view.View decorView) {
            if (decorView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decorView.getWindowInsetsController() != null) {
                    decorView.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    decorView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
                }
                else {
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        }
    }

    /**
     * Used by DefaultPresenter when the activity is a FragmentActivity. Its fields are set through
     * init before show. If the fragment is created without them, onCreate dismisses it.
     */
    public static class DialogAndroidX extends DialogFragment implements Dialog {
        public static DialogAndroidX newInstance(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel) {
            DialogAndroidX f = new DialogAndroidX();
            f.init(gcsWebView, runOnCancel);
            return f;
        }

        public void init(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel) {
            this.gcsWebView = gcsWebView;
            this.runOnCancel = runOnCancel;
        }

        @Override
        @Nullable
        public WebView getGcsWebView() {
            return gcsWebView;
        }

        public @Nullable WebView gcsWebView;
        public @Nullable Runnable runOnCancel;
        public boolean paused;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (gcsWebView == null) dismiss();
            else {
                // Keeps this fragment, and with it the fields set by init, across configuration
                // changes.
                setRetainInstance(true);
                // A translucent theme lets transparent web content show the activity behind it.
                int themeId = (gcsWebView.settings.enableTransparency())
                        ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Black_NoTitleBar_Fullscreen;
                setStyle(STYLE_NORMAL, themeId);
            }
        }

        /**
         * Returns the shared Android view itself as the dialog content. A view can have only one
         * parent, and adding one that still has a parent throws IllegalStateException, hence the
         * detach first.
         */
        @Override public android.view.View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (gcsWebView == null) return null; // we're about to be dismissed in onCreate, no view

            // Detach the web view from any previous parent before handing it to the dialog.
            android.view.View rootView = gcsWebView.getView();
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
            // Keeps the view from padding itself for system bars, matching the edge-to-edge window
            // set up in DialogHelper.onCreateDialog.
            rootView.setFitsSystemWindows(false);

            return rootView;
        }

        @Override public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        /**
         * runOnCancel is DefaultPresenter's callback; it clears that presenter's dialog so the
         * next show builds a new one.
         */
        @Override public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (runOnCancel != null) runOnCancel.run();
        }

        /**
         * Pauses the view, and when the reflected class is present makes the window unfocusable.
         * The paused flag tells DialogHelper.onResume to clear that flag after a delay.
         */
        @Override public void onPause() {
            super.onPause();
            if (gcsWebView != null) {
                android.webkit.WebView webView = gcsWebView.getView();
                if (webView != null) webView.onPause();
            }

            if (DialogHelper.isRunningInUnity()) {
                android.app.Dialog dialog = getDialog();
                if (dialog != null) {
                    android.view.Window window = dialog.getWindow();
                    if (window != null)
                        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
            paused = true;
        }

        @Override public void onResume() {
            super.onResume();
            // paused is read before being reset, so only the first resume after a pause takes the
            // delayed path.
            DialogHelper.onResume(this, paused);
            paused = false;
        }
    }

    /**
     * Used by DefaultPresenter for activities that are not FragmentActivity. It adds a
     * KeyboardHelper that re-hides the bars when the keyboard closes, and onDestroyView handling
     * for the retained instance.
     */
    public static class DialogLegacy extends android.app.DialogFragment implements Dialog {
        public static DialogLegacy newInstance(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel) {
            DialogLegacy f = new DialogLegacy();
            f.init(gcsWebView, runOnCancel);
            return f;
        }

        public void init(@NonNull WebView gcsWebView, @Nullable Runnable runOnCancel) {
            this.gcsWebView = gcsWebView;
            this.runOnCancel = runOnCancel;
        }

        @Override
        @Nullable
        public WebView getGcsWebView() {
            return gcsWebView;
        }

        public @Nullable WebView gcsWebView;
        public @Nullable Runnable runOnCancel;
        public boolean paused;

        public  @Nullable WebView.KeyboardHelper keyboardHelper;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (gcsWebView == null) dismiss();
            else {
                setRetainInstance(true);
                int themeId = (gcsWebView.settings.enableTransparency())
                        ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Black_NoTitleBar_Fullscreen;
                setStyle(STYLE_NORMAL, themeId);

                // Listens to the activity's content layout until onDestroy disposes it.
                keyboardHelper = new KeyboardHelper(gcsWebView.activity);
                keyboardHelper.addListener(new IKeyboardListener() {
                    @Override
                    public void onKeyboardVisibilityChange(boolean isVisible) {
                        // Re-hide the system UI once the keyboard is closed.
                        if (!isVisible) {
                            DialogHelper.hideSystemUi(DialogLegacy.this);
                        }
                    }
                });
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removes the global layout listener. Without it, the listener would keep firing on
            // the activity after the fragment is gone.
            if (keyboardHelper != null) keyboardHelper.dispose();
            keyboardHelper = null;
        }

        @Override public android.view.View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (gcsWebView == null) return null; // we're about to be dismissed in onCreate, no view

            // Detach the web view from any previous parent before handing it to the dialog.
            android.view.View rootView = gcsWebView.getView();
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
            rootView.setFitsSystemWindows(false);

            return rootView;
        }

        @Override public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        @Override public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (runOnCancel != null) runOnCancel.run();
        }

        @Override public void onPause() {
            super.onPause();
            if (gcsWebView != null) {
                android.webkit.WebView webView = gcsWebView.getView();
                if (webView != null) webView.onPause();
            }

            if (DialogHelper.isRunningInUnity()) {
                android.app.Dialog dialog = getDialog();
                if (dialog != null) {
                    android.view.Window window = dialog.getWindow();
                    if (window != null)
                        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
            paused = true;
        }

        @Override public void onResume() {
            super.onResume();
            DialogHelper.onResume(this, paused);
            paused = false;
        }

        /**
         * For a retained fragment, a null dismiss message means destroying the view on a
         * configuration change does not tell the fragment that the dialog was dismissed.
         */
        @Override public void onDestroyView() {
            android.app.Dialog dialog = getDialog();
            // Keep a retained dialog from being dismissed when its view is destroyed.
            if ((dialog != null) && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    /**
     * Called from loadUrl on the UI thread while view is null. Order matters: settings and
     * interfaces come first, then the clients, then injectionsScript is built from the current
     * scriptInjections. setupWebView runs last, on a complete view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initializeWebView() {
        view = new android.webkit.WebView(activity);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events act, so one press performs one action. Up events return
                // false.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                android.webkit.WebView webView = (android.webkit.WebView)v;

                // With navigation on, back steps through history when it can, and otherwise falls
                // through to default handling. With navigation off and bindings on, the page
                // receives an 'android_back' message through window.GCS and the key is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (settings.enableNavigation()) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                    }
                    else if (settings.enableBindings()) {
                        webView.evaluateJavascript("window.GCS._postFromNative('android_back')", null);
                        return true;
                    }
                }
                return false;
            }
        });
        // Reports attach and detach to the native side. Callbacks are posted to the main thread
        // and dropped after dispose.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Utils.RunOnMainThread(new Runnable() {
                    @Override public void run() {
                        if (disposed) return;
                        onShownStateChange(cppWebView, true);
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Utils.RunOnMainThread(new Runnable() {
                    @Override public void run() {
                        if (disposed) return;
                        onShownStateChange(cppWebView, false);
                    }
                });
            }
        });

        if (settings.enableTransparency()) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        // This local WebSettings shadows the settings field. From here on, this.settings refers to
        // the Settings object.
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        // Cached resources are used whenever present, even if expired, and the network is used
        // only on a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // With version "1.2", platform 3 and customAgent "x", the default agent gets " GCS/1.2/3
        // x" appended.
        settings.setUserAgentString(settings.getUserAgentString() + " GCS/" + this.settings.gcsVersion() + "/" + this.settings.gcsPlatform()
                + (this.settings.customAgent() != null ? (" " + this.settings.customAgent()) : ""));
        if (this.settings.enableLocalStorage()) {
            settings.setDomStorageEnabled(true);
        }
        // Always installed, because the clipboard injection calls it. The GCS object is only
        // exposed when bindings are enabled.
        view.addJavascriptInterface(new FeaturesInterface(), "_WebViewFeatures");
        if (this.settings.enableBindings()) {
            view.addJavascriptInterface(new GcsInterface(), "GCS");
        }

        WebViewAssetLoader assetLoader = null;
        if (this.settings.enableBundledContent()) {
            settings.setAllowFileAccess(true);
            assetLoader = new WebViewAssetLoader.Builder()
                .setDomain(BUNDLED_CONTENT_DOMAIN)
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(activity))
                .build();
        }
        else {
            settings.setAllowFileAccess(false);
        }

        webViewClient = new WebViewClient(view, assetLoader);
        view.setWebViewClient(webViewClient);
        view.setWebChromeClient(new WebChromeClient());

        // The window flag makes the wrapped injections run at most once per page, although
        // executeInjections runs this script many times during each load. All injections share one
        // try block: one that throws skips the rest, and the flag is still set afterwards.
        injectionsScript = "";
        injectionsScript += "if (!window._GCS_injectionsExecuted) {\n";
        injectionsScript += "   try {\n";
        for (String el : scriptInjections) injectionsScript += el;
        injectionsScript += "   } catch (err) {\n";
        injectionsScript += "       console.error('Script injections failed: ', err);\n";
        injectionsScript += "   }\n";
        injectionsScript += "   window._GCS_injectionsExecuted = true;\n";
        injectionsScript += "}\n";
        Log.d(TAG, "The following script will be injected for each WebView page:\n" + injectionsScript);

        presenter.setupWebView(this);
    }

    /**
     * Posted to the UI thread, and does nothing without a view. The client is disposed before
     * stopLoading, so callbacks that the stop triggers neither report states nor allow navigation.
     * scriptInjections is kept, and the next loadUrl builds a fresh view from it.
     */
    public void reset() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (view == null) return;

                presenter.hide(WebView.this);

                webViewClient.dispose();
                view.stopLoading();
                view.destroy();
                webViewClient = null;
                view = null;
            }
        });
    }

    public void goBack() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (view == null) {
                    Log.w(TAG, "No page loaded");
                    return;
                }
                view.goBack();
            }
        });
    }

    /**
     * Only takes effect before the view is built, or after a reset. Because it is posted to the UI
     * thread just like loadUrl, calls made in that order from one thread keep their order.
     */
    public void addScriptInjection(final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (view != null) {
                    Log.w(TAG, "Script injection added after webview is initialized");
                    return;
                }
                scriptInjections.add(script);
            }
        });
    }

    /**
     * An id of 0 asks for no result. Otherwise the result goes to onEvalResult, for example
     * eval("1+1", 7) yields onEvalResult(handle, 7, "2"). A null value is sent as "null".
     */
    public void eval(final String script, final int id) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (view == null) {
                    Log.w(TAG, "No page loaded");
                    return;
                }
                // Captured so a result arriving after reset, or after a new view was built, can be
                // recognised and dropped.
                final android.webkit.WebView currentWebView = view;

                @Nullable ValueCallback<String> resultCallback = null;
                if (id != 0) resultCallback = new ValueCallback<String>() {
                    @Override public void onReceiveValue(final String value) {
                        // Only respond with 'value' when this callback is for the current view.
                        if (currentWebView != WebView.this.view) return;

                        final String resultOrNull = (value != null) ? value : "null";
                        Utils.RunOnMainThread(new Runnable() {
                            @Override public void run() {
                                if (disposed) return;
                                onEvalResult(cppWebView, id, resultOrNull);
                            }
                        });
                    }
                };

                currentWebView.evaluateJavascript(script, resultCallback);
            }
        });
    }

    /**
     * Builds the view on first use. A leading "/" is resolved against BUNDLED_CONTENT_ORIGIN
     * whether or not bundled content is enabled; without the asset loader, that URL is requested
     * like any other.
     */
    public void loadUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (view == null) initializeWebView();
                String resolvedUrl = (url.startsWith("/")) ? (BUNDLED_CONTENT_ORIGIN + url) : url;
                webViewClient.onLoadUrl(resolvedUrl);
            }
        });
    }

    /**
     * Reports "" when there is no view or the view has no URL yet.
     */
    public void getUrl(final int resultId) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                final String url = (view != null && view.getUrl() != null) ? view.getUrl() : "";
                Utils.RunOnMainThread(new Runnable() {
                    @Override public void run() {
                        if (disposed) return;
                        onGetUrlResult(cppWebView, resultId, url);
                    }
                });
            }
        });
    }

    /**
     * Setting the flag under the lock that shouldLoadUrl holds means no onInterceptRequest call is
     * still in progress once this block exits. reset then tears the view down on the UI thread.
     */
    public void dispose() {
        synchronized (this) {
            disposed = true;
        }
        reset();
    }

    /**
     * Shows at most one dialog at a time; show does nothing while a dialog is recorded. It picks
     * the AndroidX fragment for a FragmentActivity and the platform fragment otherwise, both
     * tagged with TAG.
     */
    public static class DefaultPresenter implements WebView.Presenter {
        @Nullable public Dialog dialog;

        @Override public void setupWebView(WebView gcsWebView) { }

        @Override public void show(final WebView gcsWebView) {
            if (dialog != null) return;

            Runnable runOnCancel = new Runnable() {
                @Override public void run() {
                    onCancel();
                }
            };

            if (gcsWebView.activity instanceof FragmentActivity) {
                DialogAndroidX dialogAndroidX = DialogAndroidX.newInstance(gcsWebView, runOnCancel);
                dialog = dialogAndroidX;
                dialogAndroidX.show(((FragmentActivity)gcsWebView.activity).getSupportFragmentManager(), WebView.TAG);
            }
            else {
                DialogLegacy dialogLegacy = DialogLegacy.newInstance(gcsWebView, runOnCancel);
                dialog = dialogLegacy;
                dialogLegacy.show(gcsWebView.activity.getFragmentManager(), WebView.TAG);
            }
        }

        /**
         * Clears dialog itself as well, because dismissing does not go through onCancel.
         */
        @Override public void hide(WebView gcsWebView) {
            if (dialog == null) return;
            dialog.dismiss();
            dialog = null; // in case onCancel wasn't called
        }

        public void onCancel() { dialog = null; }
    }

    /**
     * Runs one load at a time. navigationCurrentLoadUrl holds a load started by onLoadUrl, and
     * navigationPendingLoadUrl holds a URL waiting for it to end. Page events set the commit and
     * finish flags; checkPageSettle then reports the outcome, clears the state and starts any
     * pending URL. Page-initiated navigations are tracked through navigationUserAction.
     */
    public class WebViewClient extends android.webkit.WebViewClient {
        /**
         * Set by onPageCommitVisible for the page the view currently shows. Cleared by
         * checkPageSettle.
         */
        public boolean receivedPageCommit;
        public boolean receivedPageFinish;
        /**
         * Set by a main-frame HTTP error, a main-frame load error, or an SSL error on the finished
         * URL. It turns a settled load into ERROR or FAILURE.
         */
        public boolean receivedMainFrameErrors;
        public final android.webkit.WebView webView;
        /**
         * Once set by dispose, shouldLoadUrl refuses every navigation and reportLoadUrlState sends
         * nothing.
         */
        public boolean clientDisposed;
        public final @Nullable WebViewAssetLoader assetLoader;

        public WebViewClient(android.webkit.WebView webView, @Nullable WebViewAssetLoader assetLoader) {
            this.webView = webView;
            this.assetLoader = assetLoader;
        }

        /**
         * Returns the asset response when the loader matches the URL. ".js" paths get the
         * text/javascript MIME type. Anything else goes to the default, which returns null and
         * lets the view fetch normally.
         */
        @Override public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (new): url=" + request.getUrl().toString() + ", isForMainFrame=" + request.isForMainFrame());

            // Serve bundled content, adding the missing mime type to .js files
            WebResourceResponse resp = null;
            if (assetLoader != null) {
                resp = assetLoader.shouldInterceptRequest(request.getUrl());

                if (resp != null && request.getUrl().getPath().endsWith(".js")) {
                    // force the JavaScript mime type
                    resp.setMimeType("text/javascript");
                }
            }

            return (resp != null) ? resp : super.shouldInterceptRequest(view, request);
        }

        /**
         * Same handling for the String-based overload. The ".js" test is done on the whole URL
         * string, not on its path.
         */
        @Override public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (old): url=" + url);

            // Serve bundled content, adding the missing mime type to .js files
            WebResourceResponse resp = null;
            if (assetLoader != null) {
                resp = assetLoader.shouldInterceptRequest(Uri.parse(url));

                if (resp != null && url.endsWith(".js")) {
                    // force the JavaScript mime type
                    resp.setMimeType("text/javascript");
                }
            }

            return (resp != null) ? resp : super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true cancels the navigation. That happens when the client is disposed or the
         * native side refuses the URL. While a URL is pending, navigations pass without being
         * marked as user actions. A main-frame navigation outside any load of ours is flagged as a
         * user action.
         */
        @Override public boolean shouldOverrideUrlLoading(@NonNull android.webkit.WebView view, @NonNull WebResourceRequest request) {
            Log.d(TAG, "WebViewClient.shouldOverrideUrlLoading: url=" + request.getUrl().toString());

            if (!shouldLoadUrl(request.getUrl().toString())) return true;

            if (navigationPendingLoadUrl != null)
                return false;

            if (request.isForMainFrame() && navigationCurrentLoadUrl == null)
                navigationUserAction = true;

            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * The String overload allows every navigation without asking the native side.
         */
        @Override public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) { return false; }

        /**
         * Insets are requested again so the new page lays out against the current system bars.
         */
        @Override public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            view.requestApplyInsets();

            Log.d(TAG, "WebViewClient.onPageStarted: url=" + url);
            executeInjections();

            // A page start without a load of our own in progress counts as a user action.
            if (navigationCurrentLoadUrl == null)
                navigationUserAction = true;
        }

        /**
         * Injections run again here, so scripts reach the page as soon as it is visible.
         */
        @Override public void onPageCommitVisible(@NonNull android.webkit.WebView view, @NonNull String url) {
            super.onPageCommitVisible(view, url);

            view.requestApplyInsets();

            Log.d(TAG, "WebViewClient.onPageCommitVisible: url=" + url);
            executeInjections();

            // Make sure that we're talking about the same page.
            if (url.equals(view.getUrl())) {
                receivedPageCommit = true;
                checkPageSettle(true);
            }
        }

        /**
         * SSL errors are kept per URL. A match on this page's URL marks a main-frame error, and
         * the set is cleared for the next load.
         */
        @Override public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d(TAG, "WebViewClient.onPageFinished: url=" + url);
            executeInjections();

            receivedPageFinish = true;

            boolean receivedSslError = receivedSslErrorUrls.contains(url);
            receivedSslErrorUrls.clear();
            if (receivedSslError) receivedMainFrameErrors = true;

            // With a pending load or an SSL error the page settles without waiting for a commit.
            checkPageSettle(!(navigationPendingLoadUrl != null || receivedSslError));
        }

        @Override public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d(TAG, "WebViewClient.onReceivedHttpError: url=" + request.getUrl() + ", error_code=" + errorResponse.getStatusCode() + ", error_msg=" + errorResponse.getReasonPhrase());
            if (request.isForMainFrame()) receivedMainFrameErrors = true;
        }

        public final HashSet<String> receivedSslErrorUrls = new HashSet<>();
        /**
         * The default handling cancels the request, so the load ends with the URL recorded here.
         */
        @Override public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG, "WebViewClient.onReceivedSslError: error=" + error + ", error_url=" + error.getUrl());
            receivedSslErrorUrls.add(error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Only defers to the default; this older overload sets no error flag.
         */
        @Override public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override public void onReceivedError(@NonNull android.webkit.WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError webError) {
            super.onReceivedError(view, request, webError);

            Log.d(TAG, "WebViewClient.onReceivedError (new): url=" + request.getUrl().toString() +
                       ", error_code=" + webError.getErrorCode() +
                       ", error_msg=" + webError.getDescription() +
                       ", req_url=" + request.getUrl().toString());

            if (request.isForMainFrame()) receivedMainFrameErrors = true;
        }

        /**
         * Called by WebChromeClient.onProgressChanged so injections can run before the page
         * finishes.
         */
        public void onLoadProgressChanged(android.webkit.WebView view, int progress) {
            Log.d(TAG, "WebViewClient.onLoadProgressChanged: progress=" + progress);
            executeInjections();
        }

        /**
         * Only the loss of the current view's renderer, by a crash or by the system reclaiming
         * memory, is handled here. Returning true keeps the app process alive, and reset drops the
         * view so the next loadUrl builds a new one.
         */
        @Override public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
            Log.d(TAG, "WebViewClient.onRenderProcessGone: did_crash=" + ((detail != null) && detail.didCrash()));
            if ((view != WebView.this.view) || (detail == null)) return super.onRenderProcessGone(view, detail);
            // The renderer of our view is gone: drop the view so that the next load starts over.
            reset();
            return true;
        }

        /**
         * URL passed to onLoadUrl whose load is in flight; null when idle or when a user action is
         * in progress.
         */
        public @Nullable String navigationCurrentLoadUrl;
        public @Nullable String navigationPendingLoadUrl;
        /**
         * Last state reported for navigationCurrentLoadUrl; 0 means none yet. Because the states
         * are compared by size, CANCEL is never sent twice, and a terminal state blocks later
         * reports.
         */
        public int navigationLastReportedState;
        public boolean navigationUserAction;
        /**
         * The numeric order is relied upon by the comparisons in onLoadUrl and checkPageSettle.
         * The native side gets each value minus one, so START arrives as 0 and SUCCESS as 4.
         */
        public static final int  LOAD_URL_STATE_START   = 1;
        public static final int  LOAD_URL_STATE_CANCEL  = 2;
        public static final int  LOAD_URL_STATE_FAILURE = 3;
        public static final int  LOAD_URL_STATE_ERROR   = 4;
        public static final int  LOAD_URL_STATE_SUCCESS = 5;

        /**
         * Example: loadUrl(A) while idle reports START for A and loads it. A loadUrl(B) during A
         * sets pending to B, stops A and reports CANCEL for A. When A's onPageFinished arrives,
         * checkPageSettle sends no further state for A, clears the fields and calls onLoadUrl(B),
         * which now starts B.
         */
        public void onLoadUrl(final String url) {
            Log.d(TAG, "WebViewClient.onLoadUrl: url=" + url);
            // Set when nothing is in flight and the URL can be loaded right away.
            boolean startLoad = false;

            // A load of ours is in flight: stop it, report it as cancelled and queue the new URL.
            if (navigationCurrentLoadUrl != null) {
                navigationPendingLoadUrl = url;
                view.stopLoading();
                if (navigationLastReportedState < LOAD_URL_STATE_CANCEL)
                    reportLoadUrlState(navigationCurrentLoadUrl, navigationLastReportedState = LOAD_URL_STATE_CANCEL);
            }
            // We can also have a user action started the load.
            else if (navigationUserAction) {
                navigationPendingLoadUrl = url;
                view.stopLoading();
            }
            else {
                navigationCurrentLoadUrl = url;
                reportLoadUrlState(url, navigationLastReportedState = LOAD_URL_STATE_START);
                startLoad = true;
            }
            // The pending URL starts only from checkPageSettle, so it waits for the stopped load
            // to finish.
            if (startLoad) view.loadUrl(url);
        }

        public void dispose() { clientDisposed = true; }

        /**
         * Needs onPageFinished first. When success is true it also needs a commit, which may
         * arrive before or after the finish. When success is false, the finish alone settles the
         * load.
         */
        public void checkPageSettle(boolean success) {
            if (!receivedPageFinish || (!receivedPageCommit && success)) return;

            // Skipped if FAILURE, ERROR or SUCCESS was already sent. A CANCEL state suppresses any
            // further report.
            if (navigationLastReportedState < LOAD_URL_STATE_FAILURE) {
                if (navigationCurrentLoadUrl != null) {
                    if (navigationLastReportedState != LOAD_URL_STATE_CANCEL) {
                        if (receivedMainFrameErrors) reportLoadUrlState(navigationCurrentLoadUrl, success ? LOAD_URL_STATE_ERROR : LOAD_URL_STATE_FAILURE);
                        else                            reportLoadUrlState(navigationCurrentLoadUrl, LOAD_URL_STATE_SUCCESS);
                    }
                }
                else if (navigationUserAction && navigationPendingLoadUrl == null) {
                    if (receivedMainFrameErrors) { if (success) reportLoadUrlState(view.getUrl(), LOAD_URL_STATE_ERROR);}
                    else                            reportLoadUrlState(view.getUrl(), LOAD_URL_STATE_SUCCESS);
                }
            }

            // Clears every per-load field before any pending URL starts, so onLoadUrl sees an idle
            // client and takes its start branch.
            receivedMainFrameErrors = receivedPageCommit = receivedPageFinish = navigationUserAction = false;
            navigationCurrentLoadUrl = null;
            receivedSslErrorUrls.clear();
            navigationLastReportedState = 0;

            if (navigationPendingLoadUrl != null) {
                String url = navigationPendingLoadUrl;
                navigationPendingLoadUrl = null;
                onLoadUrl(url);
            }
        }

        /**
         * Here view is the outer WebView's field, since this client has no field of that name.
         * Injections are skipped until the view has a URL.
         */
        public void executeInjections() {
            if (view.getUrl() != null)
                WebView.this.view.evaluateJavascript(injectionsScript, null);
        }

        /**
         * Holds the outer lock across the native call, so dispose cannot mark the object disposed
         * while this check is under way.
         */
        public boolean shouldLoadUrl(String url) {
            if (clientDisposed) return false;
            synchronized (WebView.this) {
                return !disposed && onInterceptRequest(cppWebView, url);
            }
        }

        /**
         * The disposed check is repeated on the main thread, because dispose may happen between
         * posting and running.
         */
        public void reportLoadUrlState(final String url, final int state) {
            if (clientDisposed) return;
            Utils.RunOnMainThread(new Runnable() {
                @Override public void run() {
                    if (disposed) return;
                    onLoadUrlState(cppWebView, url, state - 1);
                }
            });
        }
    }

    public class WebChromeClient extends android.webkit.WebChromeClient {
        /**
         * A fresh ARGB_8888 bitmap has all pixels transparent. Returning it replaces the default
         * poster shown before a video plays.
         */
        private Bitmap defaultPoster = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        @Override public Bitmap getDefaultVideoPoster() { return defaultPoster; }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String built = consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId();

            Log.d(TAG, built);
            // Returning true marks the message as handled after logging it under TAG.
            return true;
        }

        /**
         * Forwards progress so executeInjections runs during loading; after reset the client is
         * null and nothing is forwarded.
         */
        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            if (WebView.this.webViewClient != null)
                WebView.this.webViewClient.onLoadProgressChanged(view, newProgress);
        }
    }

    /**
     * Exposed to pages as window.GCS only when enableBindings is set. JavaScript interface methods
     * are called on a background thread, so _postMessage moves the native call to the main thread.
     */
    public class GcsInterface {
        private GcsInterface() {}

        @JavascriptInterface
        public void _postMessage(final String message) {
            Utils.RunOnMainThread(new Runnable() {
                @Override public void run() {
                    if (disposed) return;
                    onMessageReceived(cppWebView, message);
                }
            });
        }

        @JavascriptInterface
        public String getScriptInjections() {
            // Returns the script built by initializeWebView, including the guard that stops it
            // from running twice on a page.
            return injectionsScript;
        }
    }

    /**
     * Always exposed as window._WebViewFeatures. The writeText override from the constructor calls
     * it.
     */
    public class FeaturesInterface {
        private FeaturesInterface() {}

        @JavascriptInterface
        public void copyToClipboard(String text) {
            try {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Copied text", text);
                    clipboard.setPrimaryClip(clip);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface IKeyboardListener {
        void onKeyboardVisibilityChange(boolean isVisible);
    }

    // Watches the activity layout to tell when the soft keyboard is shown or hidden.
    public static class KeyboardHelper {

        /**
         * Height difference, in dp, above which the keyboard counts as shown; it is converted to
         * pixels with the screen density.
         */
        public final float KEYBOARD_VISIBLE_THRESHOLD_IN_DP = 100;

        public Activity activity;
        public ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
        public ArrayList<IKeyboardListener> listeners;

        /**
         * Registers its layout listener at once. dispose must be called to remove it, as
         * DialogLegacy.onDestroy does.
         */
        public KeyboardHelper(Activity activity) {
            this.activity = activity;

            listeners = new ArrayList<>();
            registerViewObserver(activity);
        }

        public void dispose() {
            unregisterViewObserver(activity);
        }

        /**
         * A listener already present is not added twice.
         */
        public void addListener(IKeyboardListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(IKeyboardListener listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        private void registerViewObserver(Activity activity) {
            // Requires the activity's content view to have at least one child. The listener is
            // attached to that first child.
            final View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private final Rect rect = new Rect();
                private boolean oldVisibilityState = false;
                // At 420 dpi this is 100 * 420 / 160 = 262.5, rounded to 263 pixels.
                private final int visibleThreshold = convertDpToPixels(activity, KEYBOARD_VISIBLE_THRESHOLD_IN_DP);

                @Override
                public void onGlobalLayout() {
                    rootView.getWindowVisibleDisplayFrame(rect);
                    // The visible frame shrinks when the keyboard covers the window. A 2400 px
                    // root with a 1500 px frame gives 900, above 263, so the keyboard counts as
                    // visible.
                    int heightDifference = rootView.getRootView().getHeight() - rect.height();
                    boolean newVisibilityState = heightDifference > visibleThreshold;

                    // Listeners only hear about changes; the first notification comes on the first
                    // layout that finds the keyboard shown.
                    if (newVisibilityState != oldVisibilityState) {
                        notifyListeners(newVisibilityState);
                        oldVisibilityState = newVisibilityState;
                    }
                }
            };

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        /**
         * Looks up the same first child as registerViewObserver, and removes the listener stored
         * there.
         */
        private void unregisterViewObserver(Activity activity) {
            android.view.View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        private void notifyListeners(boolean isVisible) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onKeyboardVisibilityChange(isVisible);
            }
        }

        /**
         * DENSITY_DEFAULT (160 dpi) is the baseline density, where one dp is one pixel.
         */
        public static int convertDpToPixels(Activity activity, float dp) {
            // At 480 dpi, 100 dp is 100 * 480 / 160 = 300 pixels.
            return Math.round(dp * (activity.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        }
    }
}
