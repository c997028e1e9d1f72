/*
 * Base class for the framework tests. Before each test it wipes the process-wide singletons,
 * starts a bare Activity as the game, registers a listener that records each result as "user" or
 * "pay" plus code and message, and starts the plug-in server. Helpers then create the plug-ins,
 * drive the platform screen and wait for results. All waiting idles the main looper, because
 * posted plug-in work runs only then.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elravik.server.PluginServer;
import com.tencent.msdk.api.WGPlatform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the plug-ins the way a game does, against the plug-in server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected final List<String> results = new ArrayList<String>();
    protected Activity game;
    protected PluginServer server;
    protected UserTXMSDK user;
    protected IAPOnlineTXMSDK iap;

    /** The wrappers and the MSDK stand-in are process-wide: start each test from scratch. */
    @Before
    public void startGame() throws Exception {
        // The field names must match the classes exactly. After a rename, getDeclaredField throws
        // and every test fails in setup.
        Object[][] statics = {{TXMSDKWrapper.class, "mInstance"}, {OrderNotifyWrapper.class, "mInstance"},
                {OrderFileWrapper.class, "mInstance"}, {PluginHelper.class, "sParamsInfo"},
                {WGPlatform.class, "sRecord"}, {WGPlatform.class, "sObserver"}};
        for (Object[] s : statics) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            // Setting these static fields to null means the next getInstance or getParamsInfo
            // builds fresh state and rereads the settings from assets.
            f.set(null, null);
        }
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // init must run before getParamsInfo below, which reads the assets through this context.
        PluginWrapper.init(game);
        PluginWrapper.setListener((adapter, code, msg) -> {
            synchronized (results) {
                // Results are tagged by adapter type, so UserTXMSDK results read as user, code,
                // message, and every other adapter's as pay, code, message.
                results.add((adapter instanceof InterfaceUser ? "user " : "pay ") + code + " " + msg);
            }
        });
        // Uses the freshly reread PluginServerUrl, so the plug-ins post to this server.
        server = new PluginServer(PluginHelper.getParamsInfo().get("PluginServerUrl"), 0).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Creates both plug-ins, as the game does, and checks that they started. */
    protected void startPlugins() {
        user = new UserTXMSDK(game);
        iap = new IAPOnlineTXMSDK(game);
        // Code 0 comes from UserTXMSDK's posted initSDK. Both results arrive only after await
        // idles the main looper.
        assertEquals("user 0 initSDK success", await("user "));
        // The pay plug-in reports code 5 with this message when it starts.
        assertEquals("pay 5 initSDK true", await("pay "));
    }

    /** Takes the platform screen that login opened and taps a button, or closes it (null). */
    protected void choosePlatform(String buttonId) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginChangeActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LoginChangeActivity> screen =
                Robolectric.buildActivity(LoginChangeActivity.class, started).setup();
        if (buttonId == null) {
            // Closes the screen without a choice. LoginTest expects this to report code 6 as a
            // cancel.
            screen.pause().stop().destroy();
        } else {
            // The id is looked up by name in the game's package, so callers pass the layout id as
            // a string.
            screen.get().findViewById(game.getResources().getIdentifier(buttonId, "id",
                    game.getPackageName())).performClick();
        }
    }

    protected String loginQQ() {
        user.login();
        choosePlatform("elravik_qq_btn");
        // Waits for code 2, which a completed login reports in these tests.
        return await("user 2 ");
    }

    protected Hashtable<String, String> product() {
        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("Product_Id", "coins60");
        product.put("Product_Name", "60 coins");
        product.put("Product_Price", "6");
        product.put("Product_Count", "1");
        return product;
    }

    protected String orderState() {
        synchronized (server) {
            // Reads the server's order map under the server's lock, keyed by the plug-in's current
            // order id.
            return server.orders.get(iap.getOrderId());
        }
    }

    /** Runs the main looper until a result starting with the prefix arrives; returns and removes it. */
    protected String await(String prefix) {
        // A one-element array, because the lambda cannot assign to a local variable.
        String[] found = new String[1];
        awaitTrue(() -> {
            synchronized (results) {
                for (String r : results) {
                    if (r.startsWith(prefix)) {
                        // Removing inside the for-each works only because the loop returns right
                        // after. Only the first match is taken.
                        results.remove(r);
                        found[0] = r;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so results posted to the main thread can
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // A final check always comes before the failure, so a result that arrives right at the
            // deadline still counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; results " + results);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
