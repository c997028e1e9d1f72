/*
 * Results of PluginHelper.pluginHttp: each request calls exactly one of these methods, on its
 * worker thread.
 */
package com.elravik.Util;

/** Answer of an HTTP request to the plug-in server. */
public interface SdkHttpListener {
    void onResponse(String response);

    void onError();
}
