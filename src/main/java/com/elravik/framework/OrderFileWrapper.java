/*
 * A process-wide singleton that keeps unsent pay notices in memory and mirrors them to a single
 * JSON file. setContext must run first, because it loads the file and supplies the files dir that
 * every later save needs. Each mutating method changes the list or a held JSONObject and then
 * rewrites the whole file, all under the instance lock. Orders are matched by object identity, so
 * callers must pass back the very objects returned by addOrderToFile or getOrderJSONArray.
 */
package com.elravik.framework;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the pay notices the server did not take, as a JSON array in a file of the app's files
 * dir, rewritten on each change. Error types: 1 no answer, 2 an unknown answer, 3 refused for good.
 */
public class OrderFileWrapper {
    private static final String LOG_TAG = "OrderFileWrapper";
    private static final String FILE_NAME = "elravik_pay_orders.json";
    /**
     * Created lazily by getInstance. GameTest sets it back to null through reflection.
     */
    private static OrderFileWrapper mInstance = null;
    private Context mContext = null;
    /**
     * The live order objects. The setters change them in place, which is why every change is
     * followed by a rewrite of the file.
     */
    private final List<JSONObject> mOrders = new ArrayList<JSONObject>();

    public static synchronized OrderFileWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new OrderFileWrapper();
        }
        return mInstance;
    }

    /** Sets the context and reads the orders kept in its file. */
    public synchronized void setContext(Context ctx) {
        mContext = ctx;
        // The list is cleared first, so a second call reloads from the new context's file instead
        // of appending duplicates.
        mOrders.clear();
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // If the body is not a JSON array, this throws before anything is added. A non-object
            // element stops the loop, and the entries read before it are kept.
            JSONArray array = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                mOrders.add(array.getJSONObject(i));
            }
        } catch (Exception e) {
            PluginHelper.LogE(LOG_TAG, "read order file error", e);
        }
    }

    /**
     * Stores the send table as a nested object with notify_times set to 0. It returns the same
     * object the list holds, for later setters and deletes.
     */
    public synchronized JSONObject addOrderToFile(int errorType, String errorMsg,
            Hashtable<String, String> sendInfo) {
        JSONObject order = new JSONObject();
        try {
            order.put("send_info", new JSONObject(sendInfo));
            order.put("error_type", errorType);
            order.put("error_msg", errorMsg);
            order.put("notify_times", 0);
        } catch (JSONException e) {
            PluginHelper.LogE(LOG_TAG, "addOrderToFile error", e);
        }
        mOrders.add(order);
        save();
        return order;
    }

    public synchronized JSONArray getOrderJSONArray() {
        // Returns a new array, so callers cannot add or remove held orders through it. Its
        // elements are the held objects themselves.
        return new JSONArray(mOrders);
    }

    /**
     * Every value comes back through optString, so a number stored in send_info turns into its
     * text. Returns null when the order has no send_info.
     */
    public synchronized Hashtable<String, String> getOrderSendInfo(JSONObject order) {
        JSONObject info = order.optJSONObject("send_info");
        if (null == info) {
            return null;
        }
        Hashtable<String, String> sendInfo = new Hashtable<String, String>();
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sendInfo.put(key, info.optString(key));
        }
        return sendInfo;
    }

    public synchronized int getOrderNotifyTimes(JSONObject order) {
        // Returns 0 when the field is missing.
        return order.optInt("notify_times");
    }

    public synchronized void setOrderNotifyTimes(JSONObject order, int times) {
        try {
            order.put("notify_times", times);
        } catch (JSONException e) {
            PluginHelper.LogE(LOG_TAG, "setOrderNotifyTimes error", e);
        }
        // The file is written at once, so the count survives a restart, when setContext reloads
        // it.
        save();
    }

    public synchronized void setOrderError(JSONObject order, int errorType, String errorMsg) {
        try {
            order.put("error_type", errorType);
            order.put("error_msg", errorMsg);
        } catch (JSONException e) {
            PluginHelper.LogE(LOG_TAG, "setOrderError error", e);
        }
        save();
    }

    public synchronized void deleteOrderFromFile(JSONObject order) {
        // List.remove uses JSONObject's equals, which is identity. An object not in the list is
        // ignored, but the file is still rewritten.
        mOrders.remove(order);
        save();
    }

    /** False for an order refused for good (error type 3) or no longer in the file. */
    public synchronized boolean isOrderNeedNotify(JSONObject order) {
        // Orders of type 1 and 2 that are still in the list stay due. A missing error_type reads
        // as 0 and also counts as due.
        return mOrders.contains(order) && order.optInt("error_type") != 3;
    }

    private File getFile() {
        // Throws NullPointerException if setContext has not run.
        return new File(mContext.getFilesDir(), FILE_NAME);
    }

    private void save() {
        // FileOutputStream truncates the file, so it always holds the whole current list. A write
        // failure is only logged.
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            out.write(new JSONArray(mOrders).toString().getBytes("UTF-8"));
        } catch (Exception e) {
            PluginHelper.LogE(LOG_TAG, "save order file error", e);
        }
    }
}
