// Stand-in for Tencent MSDK's WGPlatform (sign-in is not rebuilt): logs in at once on the chosen
// platform, keeps that login as the saved record and reports to the observer; lifecycle calls
// only write a log line.
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.msdk.consts.EPlatform;

import java.util.ArrayList;

public class WGPlatform {
    /** Intent extra that marks a start from the QQ/WeChat hall. */
    public static final String EXTRA_FROM_HALL = "msdk_from_hall";
    private static final String TAG = "WGPlatform";
    private static MsdkBaseInfo sBaseInfo = null;
    private static WGPlatformObserver sObserver = null;
    private static LoginRet sRecord = null;
    private static int sTokenSeq = 0;

    public static void Initialized(Activity activity, MsdkBaseInfo baseInfo) {
        sBaseInfo = baseInfo;
        Log.i(TAG, "Initialized qqAppId=" + baseInfo.qqAppId + " wxAppId=" + baseInfo.wxAppId);
    }

    public static void WGSetObserver(WGPlatformObserver observer) {
        sObserver = observer;
    }

    /**
     * The real MSDK hands over to the QQ or WeChat app and reports the login later; this stub
     * builds the record itself and calls OnLoginNotify before WGLogin returns, so the observer
     * runs inside this call.
     */
    public static void WGLogin(EPlatform platform) {
        LoginRet ret = new LoginRet();
        ret.flag = 0;
        ret.desc = "login success";
        ret.platform = platform.val();
        boolean qq = platform == EPlatform.ePlatform_QQ;
        String appId = qq ? sBaseInfo.qqAppId : sBaseInfo.wxAppId;
        ret.open_id = (qq ? "qq_" : "wx_") + appId + "_player";
        ret.pf = (qq ? "qq_m_qq" : "wechat_wx") + "-" + appId;
        ret.pf_key = "pfkey_" + (++sTokenSeq);
        if (qq) {
            ret.token.add(new TokenRet(1, "qq_access_" + (++sTokenSeq)));
            ret.token.add(new TokenRet(2, "qq_pay_" + (++sTokenSeq)));
        } else {
            ret.token.add(new TokenRet(3, "wx_access_" + (++sTokenSeq)));
        }
        sRecord = ret;
        notifyLogin(copy(ret, new LoginRet()));
    }

    public static void WGLoginWithLocalInfo() {
        if (sRecord != null) {
            notifyLogin(copy(sRecord, new LoginRet()));
        } else {
            LoginRet ret = new LoginRet();
            ret.flag = -2;
            ret.desc = "no saved login";
            notifyLogin(ret);
        }
    }

    public static void WGGetLoginRecord(LoginRet ret) {
        if (sRecord != null) {
            copy(sRecord, ret);
        }
    }

    /** Renews the saved WeChat access token and reports the record again. */
    public static void WGRefreshWXToken() {
        if (sRecord == null) {
            notifyLogin(new LoginRet());
            return;
        }
        for (TokenRet tr : sRecord.token) {
            if (tr.type == 3) {
                tr.value = "wx_access_" + (++sTokenSeq);
            }
        }
        notifyLogin(copy(sRecord, new LoginRet()));
    }

    /** Hands a login result to the observer, as the SDK does when a login ends. */
    public static void notifyLogin(LoginRet ret) {
        Log.i(TAG, "OnLoginNotify flag=" + ret.flag);
        if (sObserver != null) {
            sObserver.OnLoginNotify(ret);
        }
    }

    public static boolean wakeUpFromHall(Intent intent) {
        boolean hall = intent != null && intent.getBooleanExtra(EXTRA_FROM_HALL, false);
        Log.i(TAG, "wakeUpFromHall " + hall);
        return hall;
    }

    public static void handleCallback(Intent intent) {
        Log.i(TAG, "handleCallback");
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onDestory(Activity activity) {
        Log.i(TAG, "onDestory");
    }

    private static LoginRet copy(LoginRet from, LoginRet to) {
        to.flag = from.flag;
        to.desc = from.desc;
        to.open_id = from.open_id;
        to.pf = from.pf;
        to.pf_key = from.pf_key;
        to.platform = from.platform;
        to.token = new ArrayList<TokenRet>();
        for (TokenRet tr : from.token) {
            to.token.add(new TokenRet(tr.type, tr.value));
        }
        return to;
    }
}
