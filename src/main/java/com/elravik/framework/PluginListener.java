/*
 * Receives every plug-in result through PluginWrapper.onResult. adapter is the plug-in object that
 * produced the result.
 */
package com.elravik.framework;

/** Set by the game to receive the user and pay plug-ins' results. */
public interface PluginListener {
    void onResult(Object adapter, int code, String msg);
}
