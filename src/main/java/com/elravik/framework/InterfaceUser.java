/*
 * User plug-in contract. login reports through the PluginListener, and isLogined and getUserID
 * read the state that login leaves.
 */
package com.elravik.framework;

/** A user plug-in, as the game uses it. */
public interface InterfaceUser {
    void login();

    boolean isLogined();

    String getUserID();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void setDebugMode(boolean debug);
}
