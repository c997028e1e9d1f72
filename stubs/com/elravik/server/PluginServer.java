// Stand-in for the plug-in server (it can't be had here): a small HTTP server on the JDK's
// com.sun.net.httpserver that checks logins, makes orders against the user's coins and takes
// signed pay notices. Every answer is computed from the request; state lives while the object does.
package com.elravik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONObject;

public class PluginServer {
    public static final String LOGIN_PATH = "/v5/user/getAccessToken/";
    public static final String ORDER_PATH = "/v5/pay/getOrderId/";
    public static final String NOTICE_PATH = "/v5/TXMSDKPayNotice/payNotice/";

    private final InetSocketAddress address;
    private final int startCoins;
    private final Map<String, String> uids = new HashMap<String, String>();
    private final Map<String, Integer> coins = new HashMap<String, Integer>();
    /** Order id to its state: "new", "delivered", "unpaid" or "refused". */
    public final Map<String, String> orders = new HashMap<String, String>();
    private HttpServer server = null;

    /** serverUrl: the settings' PluginServerUrl; startCoins: the coins a new user holds. */
    public PluginServer(String serverUrl, int startCoins) {
        URI uri = URI.create(serverUrl);
        this.address = new InetSocketAddress(uri.getHost(), uri.getPort());
        this.startCoins = startCoins;
    }

    /** Runs by hand: args are the settings file and, optionally, the coins of a new user. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new FileInputStream(args.length > 0 ? args[0]
                : "src/main/assets/elravik_developer_info.properties"));
        new PluginServer(settings.getProperty("PluginServerUrl"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
    }

    public synchronized PluginServer start() throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public synchronized int coinsOf(String openid) {
        Integer held = coins.get(openid);
        return held == null ? startCoins : held;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            if (LOGIN_PATH.equals(path)) {
                answer = login(params);
            } else if (ORDER_PATH.equals(path)) {
                answer = order(params);
            } else if (NOTICE_PATH.equals(path)) {
                answer = notice(params);
            } else {
                answer = null;
            }
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(Map<String, String> p) {
        String openid = p.get("openid");
        String openkey = p.get("openkey");
        if (isEmpty(openid) || isEmpty(openkey)) {
            return new JSONObject(Map.of("status", "fail", "error_no", "1001",
                    "error", isEmpty(openid) ? "openid missing" : "openkey missing")).toString();
        }
        String key = p.get("channel") + "/" + openid;
        if (!uids.containsKey(key)) {
            uids.put(key, String.valueOf(10000 + uids.size()));
        }
        String uid = uids.get(key);
        String ext = "uid=" + uid + "&type=" + p.get("type") + "&pf=" + p.get("pf");
        return new JSONObject(Map.of("status", "ok", "common", Map.of("uid", uid), "ext", ext))
                .toString();
    }

    private String order(Map<String, String> p) {
        for (String need : new String[] {"user_id", "Product_Id", "Product_Price", "Product_Count"}) {
            if (isEmpty(p.get(need))) {
                return new JSONObject(Map.of("status", "fail", "error_no", "2001",
                        "error", need + " missing")).toString();
            }
        }
        String orderId = "ORD" + (100000 + orders.size());
        orders.put(orderId, "new");
        String openid = p.get("txmsdk_openid");
        boolean readable = !isEmpty(openid) && !isEmpty(p.get("txmsdk_access_token"));
        Map<String, String> expand = Map.of("ext", readable ? "0" : "1",
                "balance", String.valueOf(readable ? coinsOf(openid) : 0));
        return new JSONObject(Map.of("status", "ok",
                "data", Map.of("order_id", orderId, "order_expand", expand))).toString();
    }

    private String notice(Map<String, String> p) {
        String sign = p.remove("sign");
        p.remove("server_url");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(e.getValue());
        }
        String orderId = p.get("txmsdk_order_id");
        if (!md5(signed.toString()).equals(sign) || !orders.containsKey(orderId)) {
            return "FAILURE";
        }
        String openid = p.get("txmsdk_openid");
        int held = coinsOf(openid);
        boolean paid = "0".equals(p.get("iap_resultCode")) && "0".equals(p.get("iap_payState"));
        if (paid) {
            held += Integer.parseInt(p.get("iap_saveNum"));
        }
        if (!paid && !"false".equals(p.get("txmsdk_is_payment"))) {
            orders.put(orderId, "unpaid");
            return "SUCCESS";
        }
        int money = Integer.parseInt(p.get("txmsdk_money"));
        boolean covered = held >= money;
        coins.put(openid, covered ? held - money : held);
        orders.put(orderId, covered ? "delivered" : "refused");
        return covered ? "SUCCESS" : "FAILURE";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
