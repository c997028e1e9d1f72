/*
 * Static helpers for the pay flow. They build an order table from a product and a user, send it to
 * the plug-in server through PluginHelper.pluginHttp, move notify URLs onto the configured server,
 * and pass pay results to the game's PluginListener via PluginWrapper.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.net.URI;
import java.util.Hashtable;

public class IAPWrapper {
    private static final String ORDER_PATH = "/v5/pay/getOrderId/";

    /** The product info with the user id, or null when one of them is missing. */
    public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo,
            String userId) {
        // Product_Name is not required. A null productInfo throws NullPointerException here.
        if (null == userId || userId.isEmpty() || null == productInfo.get("Product_Id")
                || null == productInfo.get("Product_Price") || null == productInfo.get("Product_Count")) {
            return null;
        }
        // This is a copy, so adding user_id leaves the caller's table unchanged.
        Hashtable<String, String> orderInfo = new Hashtable<String, String>(productInfo);
        orderInfo.put("user_id", userId);
        return orderInfo;
    }

    /** Asks the plug-in server for a new order. */
    public static void getPayOrderId(Context context, Hashtable<String, String> orderInfo,
            SdkHttpListener listener) {
        // This changes the caller's table. pluginHttp reads server_url as the target and leaves it
        // out of the form body.
        orderInfo.put("server_url", PluginHelper.getServerUrl(ORDER_PATH));
        PluginHelper.pluginHttp(context, orderInfo, listener);
    }

    public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
        PluginWrapper.onResult(adapter, code, msg);
    }

    /** The notify URL's path on the configured plug-in server. */
    public static String replaceNotifyURL(Class<?> adapterClass, String notifyUrl) {
        // Only the path is kept: a notify URL ending in /a/b?x=1 gives PluginServerUrl followed by
        // /a/b, so host and query are dropped. A malformed URL throws IllegalArgumentException.
        return PluginHelper.getServerUrl(URI.create(notifyUrl).getPath());
    }
}
