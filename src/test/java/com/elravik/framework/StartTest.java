/*
 * Checks how the two plug-ins start and how activity events reach MSDK, using the Robolectric log
 * of the WGPlatform stub as the record of which MSDK calls were made. A plain start reads the
 * shipped settings. A start without the QQ app id must fail and must keep a later purchase from
 * reaching MSDK. PluginWrapper's lifecycle calls must come out as the expected WGPlatform calls,
 * in order.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.msdk.api.WGPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTest {
    @Test
    public void bothPluginsStartFromTheShippedSettingsAndTellTheirFacts() {
        startPlugins();
        // Both plug-ins report the same id and versions, and the SDK version is the tail of the
        // plug-in version.
        assertEquals(Arrays.asList("131", "2.0.5_2.5.4a", "2.5.4a"),
                Arrays.asList(iap.getPluginId(), iap.getPluginVersion(), iap.getSDKVersion()));
        assertEquals(Arrays.asList("131", "2.0.5_2.5.4a", "2.5.4a"),
                Arrays.asList(user.getPluginId(), user.getPluginVersion(), user.getSDKVersion()));
        // No purchase has been made yet, so there is no order id.
        assertEquals("", iap.getOrderId());
    }

    @Test
    public void settingsWithoutTheQQAppIdFailToStart() {
        // Removed before the plug-ins are built, so both start without the QQ app id.
        PluginHelper.getParamsInfo().remove("TCMSDKAppId");
        user = new UserTXMSDK(game);
        iap = new IAPOnlineTXMSDK(game);
        // Building the plug-ins is enough to start them; each reports its failed start through
        // await.
        assertEquals("user 1 initSDK fail", await("user "));
        assertEquals("pay 6 initSDK false", await("pay "));
        // Clearing here keeps start-up lines out of the final log check.
        ShadowLog.clear();
        iap.payForProduct(product());
        // A purchase after the failed start is turned away with code 1.
        assertEquals("pay 1 init fail", await("pay "));
        // Running the main looper's pending tasks first means a posted MSDK call would also show
        // in the log checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), ShadowLog.getLogsForTag("WGPlatform"));
    }

    @Test
    public void theGamesActivityEventsReachMsdk() {
        startPlugins();
        // Drops the start-up MSDK lines so only the calls below are compared.
        ShadowLog.clear();
        PluginWrapper.onResume();
        PluginWrapper.onPause();
        // The intent flagged as from the hall gives wakeUpFromHall true; the plain intent gives
        // false and is the only one followed by handleCallback in the expected list.
        PluginWrapper.onNewIntent(new Intent().putExtra(WGPlatform.EXTRA_FROM_HALL, true));
        PluginWrapper.onNewIntent(new Intent());
        PluginWrapper.onDestroy();
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WGPlatform")) {
            calls.add(item.msg);
        }
        // onDestory is MSDK's own spelling of the method, which the stub logs under that name.
        assertEquals(Arrays.asList("onResume", "onPause", "wakeUpFromHall true", "wakeUpFromHall false",
                "handleCallback", "onDestory"), calls);
    }
}
