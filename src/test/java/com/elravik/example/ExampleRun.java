/*
 * Runs one full session end to end. The Activity is created, both plug-in init results are
 * awaited, and then comes a QQ login through the platform screen and one purchase, with each
 * step's outcome printed. Work posted to the main thread runs only when the main looper is idled,
 * so every wait goes through waitFor, which idles the looper and polls the shared results list.
 */
package com.elravik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elravik.framework.LoginChangeActivity;
import com.elravik.framework.PluginHelper;
import com.elravik.server.PluginServer;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric against the plug-in server stand-in: start, login
 * through the platform screen choosing QQ, one purchase. Not a test: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ExampleGameActivity game;

    @Test
    public void run() throws Exception {
        ActivityController<ExampleGameActivity> controller =
                Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = controller.get();
        waitFor("UserTXMSDK result ");
        waitFor("IAPOnlineTXMSDK result ");
        // Listens at the settings' PluginServerUrl, the same address the plug-ins post to.
        PluginServer server = new PluginServer(PluginHelper.getParamsInfo().get("PluginServerUrl"), 0)
                .start();
        try {
            game.user.login();
            // Runs the login work posted to the main thread so that the platform screen gets
            // started.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records the started intent instead of launching it, so the screen is
            // built by hand below.
            Intent screen = shadowOf(game).getNextStartedActivity();
            System.out.println("login() opened " + screen.getComponent().getClassName() + ", choosing QQ");
            LoginChangeActivity change = Robolectric.buildActivity(LoginChangeActivity.class, screen)
                    .setup().get();
            // The button is looked up by the resource name elravik_qq_btn in the app's package.
            // Clicking it completes the QQ login.
            change.findViewById(change.getResources().getIdentifier("elravik_qq_btn", "id",
                    change.getPackageName())).performClick();
            waitFor("UserTXMSDK result ");
            System.out.println("isLogined() = " + game.user.isLogined() + ", getUserID() = "
                    + game.user.getUserID());

            Hashtable<String, String> product = new Hashtable<String, String>();
            product.put("Product_Id", "coins60");
            product.put("Product_Name", "60 coins");
            product.put("Product_Price", "6");
            product.put("Product_Count", "1");
            System.out.println("payForProduct(" + product + ")");
            // The outcome arrives only through the listener, so the next line waits for it.
            game.iap.payForProduct(product);
            waitFor("IAPOnlineTXMSDK result ");
            System.out.println("getOrderId() = " + game.iap.getOrderId());
            // Passes pause and destroy on to any registered Activity callback while the server is
            // still running.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the game got a result with this prefix, for ten seconds at most. */
    private void waitFor(String prefix) throws InterruptedException {
        // Each pass idles the main looper and then checks. Sleeping 10 ms gives worker threads
        // time to post.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (game.results) {
                // removeIf drops every matching line, so a later wait for the same prefix needs a
                // new result.
                if (game.results.removeIf(r -> r.startsWith(prefix))) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + "in " + game.results);
    }
}
