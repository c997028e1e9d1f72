/*
 * Pay plug-in contract. The outcome of payForProduct reaches the game through the PluginListener,
 * not through a return value.
 */
package com.elravik.framework;

import java.util.Hashtable;

/** A pay plug-in, as the game uses it. */
public interface InterfaceIAP {
    void payForProduct(Hashtable<String, String> productInfo);

    String getOrderId();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void setDebugMode(boolean debug);
}
