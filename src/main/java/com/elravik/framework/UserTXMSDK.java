/*
 * A user plug-in that delegates to the TXMSDKWrapper singleton. Construction reads the developer
 * settings and posts SDK initialisation to the main thread, which later reports code 0 or 1. login
 * hands the wrapper a callback, and both of its outcomes go through actionResult and UserWrapper
 * to the game's PluginListener. The status getters read the wrapper directly, so they show
 * whatever state login last left there.
 */
package com.elravik.framework;

import android.content.Context;

import java.util.Hashtable;

public class UserTXMSDK implements InterfaceUser {
    private static final String LOG_TAG = "UserTXMSDK";
    private Context mContext = null;
    private InterfaceUser mAdapter = null;

    public UserTXMSDK(Context context) {
        mContext = context;
        // This object is the adapter in every result, so the listener can recognise this plug-in's
        // results by type.
        mAdapter = this;

        Hashtable<String, String> cpInfo = PluginHelper.getParamsInfo();
        // PluginWrapper.init must already have run, because getParamsInfo reads the assets through
        // its context.
        configDeveloperInfo(cpInfo);
    }

    @Override
    public void login() {
        LogD("login() invoked!");
        TXMSDKWrapper.getInstance().userLogin(new ILoginCallback() {
            @Override
            public void onSuccessed(int retcode, String msg) {
                // Success and failure share one path, and only retcode distinguishes them.
                actionResult(retcode, msg);
            }

            @Override
            public void onFailed(int retcode, String msg) {
                actionResult(retcode, msg);
            }
        });
    }

    @Override
    public boolean isLogined() {
        return TXMSDKWrapper.getInstance().isLogined();
    }

    @Override
    public String getUserID() {
        return TXMSDKWrapper.getInstance().getUserID();
    }

    @Override
    public String getPluginId() {
        return TXMSDKWrapper.getInstance().getPluginId();
    }

    @Override
    public String getPluginVersion() {
        return TXMSDKWrapper.getInstance().getPluginVersion();
    }

    @Override
    public String getSDKVersion() {
        return TXMSDKWrapper.getInstance().getSDKVersion();
    }

    @Override
    public void setDebugMode(boolean bDebug) {
        // Logging follows the settings file's debugMode, not this flag.
        LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
    }

    private void configDeveloperInfo(final Hashtable<String, String> curCPInfo) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after the constructor has returned, so the init result
                // arrives only once the main looper processes it.
                if (TXMSDKWrapper.getInstance().initSDK(mContext, curCPInfo, mAdapter)) {
                    actionResult(0, "initSDK success");
                } else {
                    actionResult(1, "initSDK fail");
                }
            }
        });
    }

    public void actionResult(int ret, String msg) {
        LogD("actionResult(" + ret + ", " + msg + ") invoked!");
        UserWrapper.onActionResult(mAdapter, ret, msg);
    }

    protected void LogD(String msg) {
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            PluginHelper.LogE(LOG_TAG, "LogD error", e);
        }
    }
}
