/*
 * Static helpers for the user plug-in: they send login details to the plug-in server and pass user
 * results to the game's listener.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class UserWrapper {
    private static final String LOGIN_PATH = "/v5/user/getAccessToken/";

    /** Asks the plug-in server to check the login info. */
    public static void getAccessToken(Context context, Hashtable<String, String> loginInfo,
            SdkHttpListener listener) {
        // Adds server_url to the caller's table. pluginHttp uses it as the target and leaves it
        // out of the body.
        loginInfo.put("server_url", PluginHelper.getServerUrl(LOGIN_PATH));
        PluginHelper.pluginHttp(context, loginInfo, listener);
    }

    public static void onActionResult(InterfaceUser adapter, int code, String msg) {
        PluginWrapper.onResult(adapter, code, msg);
    }
}
