/*
 * A process-wide static hub. init stores the context the other framework classes read, plug-ins
 * report through onResult to the one registered listener, and the game's Activity passes lifecycle
 * events to the one registered callback. init must come before any plug-in is created. The
 * listener should be set before that too, because results that arrive with no listener are
 * dropped.
 */
package com.elravik.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** The game's entry to the framework: start, result listener and its Activity's events. */
public class PluginWrapper {
    private static Context sContext = null;
    private static IActivityCallback sActivityCallback = null;
    private static PluginListener sListener = null;

    /** The game's one start call. */
    public static void init(Context context) {
        // Keeps the application context rather than the Activity passed in, so this field never
        // keeps an Activity alive.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setListener(PluginListener listener) {
        sListener = listener;
    }

    /**
     * Package-private, so only framework classes report results. With no listener set, the result
     * is silently lost.
     */
    static void onResult(Object adapter, int code, String msg) {
        if (null != sListener) {
            sListener.onResult(adapter, code, msg);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // This always posts, even when called from the main thread, so the runnable runs only
        // after the caller returns. The tests idle the main looper to run it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setActivityCallback(IActivityCallback callback) {
        sActivityCallback = callback;
    }

    public static void onResume() {
        if (null != sActivityCallback) {
            sActivityCallback.onResume();
        }
    }

    public static void onPause() {
        if (null != sActivityCallback) {
            sActivityCallback.onPause();
        }
    }

    public static void onDestroy() {
        if (null != sActivityCallback) {
            sActivityCallback.onDestroy();
        }
    }

    public static void onNewIntent(Intent intent) {
        if (null != sActivityCallback) {
            sActivityCallback.onNewIntent(intent);
        }
    }
}
