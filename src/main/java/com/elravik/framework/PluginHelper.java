/*
 * Shared plumbing for the plug-ins: developer settings read once from an asset properties file,
 * server URL building, a network check, a form POST helper and log wrappers. The settings depend
 * on PluginWrapper.init having stored a context, because the asset read goes through
 * PluginWrapper.getContext(). pluginHttp runs each request on its own thread and reports through
 * SdkHttpListener on that thread. A listener that needs the main thread has to post there itself.
 */
package com.elravik.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class PluginHelper {
    private static final String LOG_TAG = "PluginHelper";
    private static final String PARAMS_FILE = "elravik_developer_info.properties";
    /**
     * Cached for the whole process and handed out as is, so any change a caller makes to it
     * persists. GameTest resets it to force a reread.
     */
    private static Hashtable<String, String> sParamsInfo = null;

    /** The developer settings from the assets file, read once. */
    public static synchronized Hashtable<String, String> getParamsInfo() {
        if (null == sParamsInfo) {
            sParamsInfo = new Hashtable<String, String>();
            // Needs PluginWrapper.init first. Without a context, the NullPointerException is
            // caught and the table stays empty.
            try (InputStream in = PluginWrapper.getContext().getAssets().open(PARAMS_FILE)) {
                Properties props = new Properties();
                props.load(in);
                for (String key : props.stringPropertyNames()) {
                    // Values are trimmed, so trailing spaces in the file do not end up in URLs or
                    // flags.
                    sParamsInfo.put(key, props.getProperty(key).trim());
                }
            } catch (Exception e) {
                LogE(LOG_TAG, "getParamsInfo error", e);
            }
        }
        // A failed read still leaves the empty table cached, so later calls do not retry.
        return sParamsInfo;
    }

    /** The path on the plug-in server that the settings name. */
    public static String getServerUrl(String path) {
        // Plain concatenation: a setting S and the path /v5/pay/getOrderId/ give
        // S/v5/pay/getOrderId/.
        return getParamsInfo().get("PluginServerUrl") + path;
    }

    public static boolean getDebugModeStatus() {
        // The match is case-sensitive and made on the trimmed value. Any other value, or no
        // setting at all, means debug is off.
        return "true".equals(getParamsInfo().get("debugMode"));
    }

    public static boolean networkReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns false when the service is missing or no network is active.
        return info != null && info.isConnected();
    }

    /** POSTs the params, form-encoded, to their "server_url" on a worker thread. */
    public static void pluginHttp(Context context, final Hashtable<String, String> params,
            final SdkHttpListener listener) {
        // Returns at once. Exactly one listener method runs later, on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        // server_url only picks the target and is not sent. The other entries go
                        // in Hashtable order, which is unspecified, and each key and value is
                        // URL-encoded in UTF-8.
                        if (!"server_url".equals(e.getKey())) {
                            form.append(form.length() == 0 ? "" : "&")
                                    .append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                        }
                    }
                    // A missing server_url makes new URL(null) throw, which ends in onError.
                    HttpURLConnection conn = (HttpURLConnection) new URL(params.get("server_url"))
                            .openConnection();
                    // Ten seconds each for connect and read. A timeout also ends in onError.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    // Any status other than 200 is thrown here so that it takes the same onError
                    // path.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("HTTP " + conn.getResponseCode());
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        // read returns -1 at the end of the stream. The whole body is buffered
                        // before decoding, so multi-byte characters split across chunks still
                        // decode correctly.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            body.write(buf, 0, n);
                        }
                    }
                    response = body.toString("UTF-8");
                } catch (Exception e) {
                    LogE(LOG_TAG, "pluginHttp error", e);
                    listener.onError();
                    return;
                }
                // Called outside the try, so an exception thrown by onResponse never turns into a
                // second callback through onError.
                listener.onResponse(response);
            }
        }).start();
    }

    public static void LogD(String tag, String msg) {
        // Debug logging is switched by the settings file, which this call reads on first use.
        if (getDebugModeStatus()) {
            Log.d(tag, msg);
        }
    }

    public static void LogI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
