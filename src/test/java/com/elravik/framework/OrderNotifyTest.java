/*
 * Covers the retry of pay notices the server could not take. A notice is kept in OrderFileWrapper
 * while the server is down and is sent later, either when a pay plug-in starts or when it is
 * polled again. A notice the server refuses is kept as type 3 and not sent again.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.unipay.plugsdk.UnipayResponse;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;

public class OrderNotifyTest extends GameTest {
    private OrderFileWrapper file;

    /** Logs in, makes an order, stops the server and reports that order paid: the notice is kept. */
    private JSONObject keptNotice() throws Exception {
        startPlugins();
        file = OrderFileWrapper.getInstance();
        loginQQ();
        iap.payForProduct(product());
        await("pay 2 ");
        // Waits until the server has recorded the order, so the notice refers to an order it
        // knows.
        awaitTrue(() -> "unpaid".equals(orderState()));
        server.stop();
        UnipayResponse paid = new UnipayResponse();
        paid.realSaveNum = 60;
        // Calls the plug-in's SDK pay callback directly, as a completed payment.
        iap.getSDKIAPCallback().UnipayCallBack(paid);
        await("pay 0 ");
        awaitTrue(() -> file.getOrderJSONArray().length() == 1);
        JSONObject order = file.getOrderJSONArray().getJSONObject(0);
        // Type 1 means the server gave no answer.
        assertEquals(1, order.getInt("error_type"));
        return order;
    }

    @Test
    public void aNoticeKeptWhileTheServerIsDownIsSentAtTheNextStart() throws Exception {
        keptNotice();
        server.start();
        // A new pay plug-in sends the kept notices while it starts.
        new IAPOnlineTXMSDK(game);
        assertEquals("pay 5 initSDK true", await("pay "));
        awaitTrue(() -> file.getOrderJSONArray().length() == 0);
        assertEquals("delivered", orderState());
    }

    @Test
    public void backOffSendsAgainUntilTakenAndAForgedNoticeStops() throws Exception {
        JSONObject order = keptNotice();
        Hashtable<String, String> sendInfo = file.getOrderSendInfo(order);
        OrderNotifyWrapper notifier = OrderNotifyWrapper.getInstance();
        // With the count at 1, the poll sends once, fails, and raises the count to 2 while the
        // server is still down.
        file.setOrderNotifyTimes(order, 1);
        notifier.pollOrderToServer(order);
        awaitTrue(() -> file.getOrderNotifyTimes(order) == 2);
        server.start();
        awaitTrue(() -> file.getOrderJSONArray().length() == 0);
        assertEquals("delivered", orderState());

        // With the altered amount, the server answers FAILURE.
        sendInfo.put("txmsdk_money", "1");
        JSONObject forged = file.addOrderToFile(1, "onError", sendInfo);
        file.setOrderNotifyTimes(forged, 1);
        notifier.pollOrderToServer(forged);
        awaitTrue(() -> !file.isOrderNeedNotify(forged));
        // The refused notice stays in the file, but isOrderNeedNotify now returns false.
        assertEquals(1, file.getOrderJSONArray().length());
        assertEquals(3, forged.getInt("error_type"));
        assertEquals("FAILURE", forged.getString("error_msg"));
    }
}
