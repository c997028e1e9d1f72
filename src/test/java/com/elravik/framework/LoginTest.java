/*
 * Login scenarios for UserTXMSDK: the platform screen and a reused login, settings without
 * TCMSDKwxAppKey, cancelling, and login notices pushed straight into WGPlatform with varying
 * flags. Each expected result is matched as code plus message, which pins down the mapping from
 * notice flag to result code.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatform;

import org.junit.Test;

public class LoginTest extends GameTest {
    @Test
    public void loginThroughThePlatformScreenThenTheSavedLogin() {
        startPlugins();
        assertFalse(user.isLogined());
        String first = loginQQ();
        // The message carries the server's uid and the login platform type.
        assertTrue(first, first.startsWith("user 2 uid=10000&type=ePlatform_QQ"));
        assertTrue(user.isLogined());
        assertEquals("qq_1104000001_player", user.getUserID());
        // A second login reuses the stored login: the result is the same and no screen is started.
        user.login();
        assertEquals(first, await("user "));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void withoutWeChatLoginGoesStraightToQQ() {
        // Edits the cached settings before the plug-ins read them. The reset in GameTest keeps
        // this change to this test.
        PluginHelper.getParamsInfo().remove("TCMSDKwxAppKey");
        startPlugins();
        user.login();
        assertTrue(await("user ").startsWith("user 2 uid=10000&type=ePlatform_QQ"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void theScreenLogsInOnWeChatOrCancelsWhenClosed() {
        startPlugins();
        user.login();
        choosePlatform(null);
        assertEquals("user 6 cancel to change platform", await("user "));
        assertFalse(user.isLogined());
        user.login();
        choosePlatform("elravik_wx_btn");
        assertTrue(await("user ").startsWith("user 2 uid=10000&type=ePlatform_Weixin"));
        assertEquals("wx_wx0000000000000001_player", user.getUserID());
    }

    @Test
    public void refusalsAndLoginFlags() throws Exception {
        startPlugins();
        user.login();
        choosePlatform("elravik_wx_btn");
        await("user 2 ");
        // Flag 0 with a different open_id and no token is rejected with code 5, and the user ends
        // up logged out.
        LoginRet noToken = notice(0);
        noToken.open_id = "wx_other";
        WGPlatform.notifyLogin(noToken);
        assertEquals("user 5 error_no=1001error=openkey missing", await("user "));
        assertFalse(user.isLogined());
        // These flags give code 5 and echo the notice's desc as the message.
        for (int flag : new int[] {-3, 1000, 2008, 4242}) {
            WGPlatform.notifyLogin(notice(flag));
            assertEquals("user 5 flag " + flag, await("user "));
        }
        // These flags give code 6 instead.
        for (int flag : new int[] {1001, 2002, 2003}) {
            WGPlatform.notifyLogin(notice(flag));
            assertEquals("user 6 flag " + flag, await("user "));
        }
        // Flag 2007 leads to a fresh, successful login on the same platform.
        WGPlatform.notifyLogin(notice(2007));
        assertTrue(await("user ").startsWith("user 2 uid=10000&type=ePlatform_Weixin"));
        LoginRet record = new LoginRet();
        // Fills in the record of the current login. Sent again with flag 2005, it logs in once
        // more through the server.
        WGPlatform.WGGetLoginRecord(record);
        record.flag = 2005;
        WGPlatform.notifyLogin(record);
        assertTrue(await("user ").startsWith("user 2 uid=10000&type=ePlatform_Weixin"));
        // With the server down, the access-token request fails and the plug-in reports code 5.
        server.stop();
        WGPlatform.notifyLogin(record);
        assertEquals("user 5 getAccessToken onError", await("user "));
        server.start();
    }

    private static LoginRet notice(int flag) {
        LoginRet ret = new LoginRet();
        ret.flag = flag;
        // desc becomes the result message for refused flags, as the loops above check.
        ret.desc = "flag " + flag;
        return ret;
    }
}
