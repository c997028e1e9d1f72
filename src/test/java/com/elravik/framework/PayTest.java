/*
 * Drives the pay plug-in end to end under Robolectric, against the local plug-in server and the
 * Unipay stub. Each test starts the plug-ins through the GameTest helpers and makes a purchase. It
 * then checks the game-facing "pay <code> <message>" line that await returns, and where it matters
 * the order id, the server's order state and the user's coins. Unipay outcomes come either from
 * the stub's payNextLaunch switch or from calling the plug-in's own Unipay callback directly.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.elravik.server.PluginServer;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.plugsdk.UnipayResponse;

import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PayTest extends GameTest {
    @Test
    public void anUnpaidPurchaseLogsInFirstAndComesBackCancelled() {
        startPlugins();
        iap.payForProduct(product());
        // The purchase starts before any login, so a platform must be chosen; picking the QQ
        // button lets login and then Unipay go ahead, and Unipay, not told to pay, answers
        // resultCode 2 with "not paid".
        choosePlatform("elravik_qq_btn");
        assertEquals("pay 2 resultCode:2 Msg:not paid", await("pay "));
        // The server names orders "ORD" plus 100000 and its order count, so the prefix shows an
        // order was made; the id itself is the failure message.
        assertTrue(iap.getOrderId(), iap.getOrderId().startsWith("ORD"));
        // The server marks an order "unpaid" when a notice reports no payment and
        // txmsdk_is_payment is not "false"; the state is polled rather than read once.
        awaitTrue(() -> "unpaid".equals(orderState()));
    }

    @Test
    public void aPaidPurchaseIsDelivered() {
        startPlugins();
        loginQQ();
        // Must come before payForProduct: LaunchPay reads and clears the flag, so only the next
        // launch pays, and it saves exactly the requested saveValue.
        UnipayPlugAPI.payNextLaunch();
        iap.payForProduct(product());
        assertEquals("pay 0 payState:0 Msg:paid", await("pay "));
        awaitTrue(() -> "delivered".equals(orderState()));
        // The coins bought through Unipay are all spent on the order, so the user ends with none.
        assertEquals(0, server.coinsOf(user.getUserID()));
    }

    @Test
    public void coinsThatCoverTheOrderPayWithoutUnipay() throws Exception {
        // The replacement binds the PluginServerUrl host and port, so the old server is stopped
        // first to free them.
        server.stop();
        server = new PluginServer(PluginHelper.getParamsInfo().get("PluginServerUrl"), 100).start();
        startPlugins();
        loginQQ();
        iap.payForProduct(product());
        // With 100 start coins the balance covers the order, so it is settled from coins with no
        // Unipay step: 100 less the order's money leaves 40, so the product costs 60 here, and the
        // state is expected to be settled by the time the result arrives.
        assertEquals("pay 0 SUCCESS", await("pay "));
        assertEquals("delivered", orderState());
        assertEquals(40, server.coinsOf(user.getUserID()));
        // LaunchPay always writes a line under this tag first, so an empty log proves Unipay was
        // never launched.
        assertTrue(ShadowLog.getLogsForTag("UnipayPlugAPI").isEmpty());
    }

    @Test
    public void missingProductInfoAndNoNetwork() {
        startPlugins();
        loginQQ();
        Hashtable<String, String> noPrice = product();
        // Without a price the plug-in turns the purchase away with code 4.
        noPrice.remove("Product_Price");
        iap.payForProduct(noPrice);
        assertEquals("pay 4 something is null", await("pay "));
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadowed ConnectivityManager report no connection; the
        // full product is used again so only the network can cause code 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        iap.payForProduct(product());
        assertEquals("pay 3 Network not available!", await("pay "));
    }

    @Test
    public void unipayResultsBecomePayCodes() throws Exception {
        startPlugins();
        // The callback is called directly, so these cases involve no Unipay launch.
        IUnipayServiceCallBackPro callback = iap.getSDKIAPCallback();
        // resultCode, payState, the game's code
        int[][] cases = {{0, 0, 0}, {0, -1, 0}, {0, 1, 2}, {0, 2, 1}, {0, 7, 1}, {-1, 0, 1}, {-2, 0, 1},
                {2, 0, 2}, {9, 0, 1}};
        // Rows read: resultCode 0 with payState 0 or -1 gives 0, payState 1 gives 2, as does
        // resultCode 2; any other payState, or a resultCode such as -1, -2 or 9, gives 1.
        for (int[] c : cases) {
            UnipayResponse response = new UnipayResponse();
            response.resultCode = c[0];
            response.payState = c[1];
            callback.UnipayCallBack(response);
            // The trailing space keeps code 1 from matching a line such as "pay 10"; the
            // resultCode/payState pair names the failing row.
            assertTrue(c[0] + "/" + c[1], await("pay ").startsWith("pay " + c[2] + " "));
        }
        callback.UnipayNeedLogin();
        // A login request from Unipay reaches the game as code 1.
        assertEquals("pay 1 UnipayNeedLogin", await("pay "));
    }
}
