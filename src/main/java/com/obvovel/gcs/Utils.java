package com.obvovel.gcs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Utils {
    /**
     * The Activity that the engine's web views belong to; the app's activity sets it.
     */
    public static Activity activity;

    /**
     * The engine takes WebView's callbacks on the main thread.
     */
    public static void RunOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
