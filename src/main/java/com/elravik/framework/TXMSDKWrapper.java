/*
 * Connects the framework's user and payment adapters to the WGPlatform login SDK and to
 * UnipayPlugAPI payments, through one shared instance. initSDK must run first. It reads ids, keys,
 * zone, rate and the exchange flag from cpInfo once, registers lifecycle forwarding, and then sets
 * up login or payment depending on the adapter type passed in. Login results arrive in the
 * WGPlatform observer. On success it sends the open id and token to a server through
 * getAccessToken, and the outcome reaches mLoginCallback. payInSDK and getExtParams both read the
 * SDK's stored login record to fill payment requests or order fields.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elravik.Util.SdkHttpListener;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.request.UnipayGameRequest;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * All state lives in instance fields of the single instance, so user and payment adapters that are
 * initialised in separate calls share keys, zone and login status.
 */
public class TXMSDKWrapper {

    // 日志TAG
    private static final String LOG_TAG = "TXMSDKWrapper";

    private static final String CHANNEL = "TXMSDK";
    private static final String PLUGIN_VERSION = "2.0.5_2.5.4a";
    private static final String SDK_VERSION = "2.5.4a";
    /**
     * PLUGIN_ID is returned by getPluginId and is also sent as plugin_id in the login request that
     * getInfo builds.
     */
    private static final String PLUGIN_ID = "131";

    // 单一实例
    private static TXMSDKWrapper mInstance = null;

    // 接口类
    private InterfaceUser mUserAdapter = null;
    /**
     * Set only when initSDK receives an InterfaceIAP; payment paths cast it to IAPOnlineTXMSDK to
     * report results.
     */
    private InterfaceIAP mIAPAdapter = null;

    // 成员
    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * Set from the server reply in getAccessToken or by setLogined; isLogined() also requires the
     * SDK login record's flag to be 0.
     */
    private boolean isLogined = false;
    /**
     * Stays true after the first successful read of cpInfo, so later initSDK calls reuse the
     * stored values.
     */
    private boolean isInited = false;
    private String mUid = "";

    private String mSQAppId = "";
    private String mSQAppKey = "";

    private String mWXAppId = "";
    private String mWXAppKey = "";

    /**
     * Passed to the payment request as isCanChange.
     */
    private boolean mIsChangeMoney = false;
    private String mEnvironment = "";

    /**
     * Defaults to "1" when cpInfo has no TCMSDKZoneId; also copied into order parameters.
     */
    private String mZoneId = "";

    /**
     * Stays 1 unless TCMSDKRate is present and non-empty.
     */
    private int mRate = 1;

    private UnipayPlugAPI mUnipay = null;

    /**
     * Default callback: both outcomes go to the user adapter's actionResult with the same code and
     * message; userLogin replaces it with the caller's listener.
     */
    private ILoginCallback mLoginCallback = new ILoginCallback() {

        @Override
        public void onFailed(int ret, String msg) {
            if (null != mUserAdapter) {
                ((UserTXMSDK) mUserAdapter).actionResult(ret, msg);
            } else {
                LogD("mUserAdapter is null.ILoginCallback onFailed call actionResult fail.");
            }
        }

        @Override
        public void onSuccessed(int ret, String msg) {
            if (null != mUserAdapter) {
                ((UserTXMSDK) mUserAdapter).actionResult(ret, msg);
            } else {
                LogD("mUserAdapter is null.ILoginCallback onSuccessed call actionResult fail.");
            }
        }

    };

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TXMSDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new TXMSDKWrapper();
        }

        return mInstance;
    }

    public ILoginCallback getLoginCallback() {
        return mLoginCallback;
    }

    /**
     * 插件初始化
     */
    public boolean initSDK(Context context, final Hashtable<String, String> cpInfo,
            Object adapter) {
        // The context is stored before validation because initUser, initIAP, payment and
        // showLoginView all use it, and the first three cast it to Activity.
        mContext = context;
        if (!initDevelopinfo(cpInfo)) {
            isInited = false;
            return isInited;
        }
        isInited = true;
        // Each call sets up at most one side, so a caller needing login and payment calls initSDK
        // once with each adapter; the second call skips re-reading cpInfo.
        if (adapter instanceof InterfaceUser) {
            mUserAdapter = (InterfaceUser) adapter;
            initUser();
        } else if(adapter instanceof InterfaceIAP){
            mIAPAdapter = (InterfaceIAP) adapter;
            initIAP();
        }
        return isInited;
    }

    private boolean initDevelopinfo(Hashtable<String, String> cpInfo) {
        // Early return keeps the first successful cpInfo values even if a later table differs.
        if (isInited) {
            return true;
        }
        mSQAppId = cpInfo.get("TCMSDKAppId");
        mSQAppKey = cpInfo.get("TCMSDKAppKey");

        // The QQ app id and key are required; without them this returns false (isInited is still
        // false here) and no adapter is set up.
        if(mSQAppId == null || mSQAppKey == null ){
            return isInited;
        }

        mWXAppId = cpInfo.get("TCMSDKwxAppId");
        mWXAppKey = cpInfo.get("TCMSDKwxAppKey");

        String isChangeMoney = cpInfo.get("TCMSDKChangeMoney");
        // True only for the exact lowercase string "true"; a missing key or "TRUE" gives false.
        mIsChangeMoney = (isChangeMoney != null &&  isChangeMoney.equals("true") );

        mZoneId = cpInfo.get("TCMSDKZoneId");
        if(mZoneId==null)
        	mZoneId="1";


        String strRate = cpInfo.get("TCMSDKRate");
        if(null != strRate && !strRate.isEmpty()) {
            // For example TCMSDKRate "10" makes getRate return 10.
            mRate = Integer.parseInt(strRate);
        }

        // Debug mode selects the "test" environment for payments and order parameters; otherwise
        // "release" is used.
        mDebug = PluginHelper.getDebugModeStatus();
        if(mDebug) {
            mEnvironment = "test";
        } else {
            mEnvironment = "release";
        }
        // Runs only on the first successful read, so lifecycle forwarding is registered once.
        setActivityCallback();
        return true;
    }

    private void initUser(){

        final MsdkBaseInfo baseInfo = new MsdkBaseInfo();
        baseInfo.qqAppId = mSQAppId;
        baseInfo.qqAppKey = mSQAppKey;
        // WeChat credentials go to the SDK only when both id and key are non-empty; otherwise the
        // SDK gets the QQ values alone.
        if(mWXAppId!=null && !mWXAppId.isEmpty() && mWXAppKey!=null && !mWXAppKey.isEmpty()) {
            baseInfo.wxAppId = mWXAppId;
            baseInfo.wxAppKey = mWXAppKey;
        }
        // The QQ app id also serves as offer id here, in initIAP and in each payment request.
        baseInfo.offerId = mSQAppId;
        WGPlatform.Initialized((Activity) mContext, baseInfo);

        setSDKUserCallback();
        // The launching intent is checked so that a start from the hall is not also passed to
        // handleCallback.
        if(WGPlatform.wakeUpFromHall(((Activity)mContext).getIntent()) ){
            LogD("LoginPlatform is Hall");
        } else {
            LogD("LoginPlatform is not Hall");

            WGPlatform.handleCallback(((Activity)mContext).getIntent());
        }
    }

    private void initIAP(){
        // The payment SDK is configured with the same offer id and with the environment and
        // logging chosen in initDevelopinfo.
        mUnipay = new UnipayPlugAPI(mContext);
        mUnipay.setOfferId(mSQAppId);
        mUnipay.setEnv(mEnvironment);
        mUnipay.setLogEnable(mDebug);
        OrderNotifyWrapper.getInstance().startNotifyServer(mContext);
    }

    public void userLogin(ILoginCallback listener) {
        // The listener is swapped in before the login call because the observer reports every
        // outcome through mLoginCallback.
        mLoginCallback = listener;
        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                // Runs on the main thread; the result is not returned here but arrives later in
                // OnLoginNotify.
                WGPlatform.WGLoginWithLocalInfo();
            }
        });
    }

    public void getAccessToken(final Hashtable<String, String> codeInfo,
            final ILoginCallback listener) {
        LogD("getAccessTokenParams:" + codeInfo.toString());
        UserWrapper.getAccessToken(mContext, codeInfo, new SdkHttpListener() {

            @Override
            public void onResponse(String response) {
                LogD("getAccessToken response:" + response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.optString("status");
                    // Only a status of "ok" counts as success; any other value reports code 5 with
                    // error_no and error joined into the message.
                    if (status != null && status.equals("ok")) {
                        isLogined = true;
                        // getJSONObject throws when "common" is missing, so that case falls to the
                        // catch block and reports a failure.
                        mUid = jsonObj.getJSONObject("common").optString("uid");

                        String ext = jsonObj.optString("ext");
                        if (null == ext) {
                            ext = "";
                        }
                        // Success reaches the listener as code 2, with ext or an empty string as
                        // its message.
                        listener.onSuccessed(2, ext);
                    } else {
                        isLogined = false;
                        String errorCode = jsonObj.optString("error_no");
                        String error = jsonObj.optString("error");
                        listener.onFailed(5,
                                "error_no=" + errorCode + "error=" + error);
                    }

                } catch (Exception e) {
                    LogE("getAccessToken response error", e);
                    isLogined = false;
                    listener.onFailed(5, "getAccessToken error");
                }

            }

            @Override
            public void onError() {
                isLogined = false;
                listener.onFailed(5, "getAccessToken onError");
            }
        });
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getSDKVersion() {

        return SDK_VERSION;
    }

    public String getPluginId() {

        return PLUGIN_ID;
    }

    public String getUserID() {
        // The open id comes from the SDK's stored record, not from mUid.
        LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        return ret.open_id;
    }

    public boolean isLogined() {
        LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        // Both checks must hold: the server accepted the token, and the SDK record flag is 0.
        return isLogined && ret.flag == 0;
    }

    public void setLogined(boolean logined) {
        this.isLogined = logined;
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * Returns true on every path; the real outcome reaches the adapter through payResult or the
     * SDK's payment callback.
     */
    public boolean payInSDK(int amount) {
        LogD("payInSDK(" + amount + ") invaild");

        final LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        // A nonzero flag means no usable login record, so the adapter gets code 1 and no payment
        // starts.
        if (ret.flag != 0) {
            // 返回错误
            if (null != mIAPAdapter) {
                ((IAPOnlineTXMSDK) mIAPAdapter).payResult(1, "get LoginRet fail");
            } else {
                LogD("mIAPAdapter is null.payInSDK call payResult fail.");
            }
            return true;
        }


        String qqPayToken = "";
        String wxAccessToken = "";

        // Each token type is matched independently; if a type appears twice, the later value wins.
        for (TokenRet tr : ret.token) {
            switch (tr.type) {
            case 2:
                qqPayToken = tr.value;// 财付通支付token
                break;
            case 3:
                wxAccessToken = tr.value;// 微信调用WXApi的accessToken
                break;
            default:
                break;
            }
        }


        mUid = ret.open_id;

        String userKey = "";
        String sessionId = "";
        String sessionType = "";
        String pf = ret.pf;
        String pfKey = ret.pf_key;

        // QQ sessions use the pay token and WeChat sessions use the access token; any other
        // platform leaves key, session id and session type empty.
        if (ret.platform == EPlatform.ePlatform_QQ.val()) {
            userKey = qqPayToken;
            sessionId = "openid";
            sessionType = "kp_actoken";

        } else if (ret.platform == EPlatform.ePlatform_Weixin.val()) {
            sessionId = "hy_gameid";
            sessionType = "wc_actoken";
            userKey = wxAccessToken;
        }

        // The icon is looked up by name, game_coin_icon in drawable, in the host package and sent
        // as PNG bytes at quality 100.
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources()
                .getIdentifier("game_coin_icon", "drawable", mContext.getPackageName()));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] gameCoinIcon = baos.toByteArray();

        try {
            UnipayGameRequest request = new UnipayGameRequest();
            request.offerId = mSQAppId;
            request.openId = mUid;
            request.openKey = userKey;
            request.sessionId = sessionId;
            request.sessionType = sessionType;
            request.zoneId = mZoneId;
            request.pf = pf;
            request.pfKey = pfKey;
            request.acctType = "common";
            // The amount is sent as a decimal string; for example amount 60 gives saveValue "60".
            request.saveValue = String.valueOf(amount);
            request.isCanChange = mIsChangeMoney;
            request.resData = gameCoinIcon;
            mUnipay.LaunchPay(request, ((IAPOnlineTXMSDK) mIAPAdapter).getSDKIAPCallback());

        } catch (Exception e) {
            LogE("payInSDK  error", e);

            if (null != mIAPAdapter) {
                ((IAPOnlineTXMSDK) mIAPAdapter).payResult(1, "payInSDK  error");
            } else {
                LogD("mIAPAdapter is null.payInSDK call payResult fail.");
            }
        }
        return true;
    }

    public int getRate() {
        return mRate;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    protected void setSDKUserCallback(){
        WGPlatform.WGSetObserver(new WGPlatformObserver() {
            @Override
            public void OnLoginNotify(LoginRet loginRet) {
                // The flag decides the path: 0 and 2005 start server validation, listed error
                // flags report code 5 or 6, 2007 refreshes the token, -2 starts a fresh login, and
                // any other flag reports code 5.
                LogD("OnLoginNotify("+loginRet.desc+")");
                String strLoginNotifyLog = loginRet.desc;
                switch (loginRet.flag) {
                case 0: {
                	// 登录成功
                    mUid = loginRet.open_id;
                    // The user id is stored first so that later calls see it, even before the
                    // server replies.
                    getAccessToken(getInfo(mUid, loginRet.getAccessToken(),
                            loginRet.pf, loginRet.platform), mLoginCallback);
                } break;
                case -3:
                case 1000:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 2000:
                case 2001:
                case 2008: {
                    // These flags end login with code 5 and the SDK's description as the message.
                    mLoginCallback.onFailed(5, strLoginNotifyLog);
                } break;
                case 1001:
                case 2002:
                case 2003: {
                    // These flags report code 6 instead of 5, so the adapter can tell them apart.
                    mLoginCallback.onFailed(6, strLoginNotifyLog);
                } break;
                case 2007: {
                    // 刷新微信AccessToken
                    WGPlatform.WGRefreshWXToken();
                } break;
                case -2: {
                    // 配置了微信时让用户选择登录方式，否则直接用手Q登录
                    if (mWXAppId != null && !mWXAppId.isEmpty()
                            && mWXAppKey != null && !mWXAppKey.isEmpty()) {
                        showLoginView();
                        break;
                    }
                	// Reached only when WeChat is not fully configured; it logs in with QQ
                	// directly.
                	WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
                } break;
                case 2005: {
                    mUid = loginRet.open_id;
                    // Handled the same way as flag 0.
                    getAccessToken(getInfo(mUid, loginRet.getAccessToken(), loginRet.pf, loginRet.platform), mLoginCallback);
                } break;
                default: {
                    mLoginCallback.onFailed(5, strLoginNotifyLog);
                } break;
                }
            }

            @Override
            public void OnWakeupNotify(WakeupRet wakeupRet) {
            }

            @Override
            public void OnRelationNotify(RelationRet relationRet) {
            }
        });
    }

    protected void setActivityCallback()
    {
        // Forwards host activity lifecycle events to WGPlatform; restart, stop and activity
        // results are ignored.
        PluginWrapper.setActivityCallback(new IActivityCallback() {

            @Override
            public void onResume() {
                WGPlatform.onResume();
            }

            @Override
            public void onRestart() {

            }

            @Override
            public void onPause() {
                WGPlatform.onPause();
            }

            @Override
            public void onDestroy() {
                WGPlatform.onDestory((Activity)mContext);
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onNewIntent(Intent intent) {
                // New intents get the same hall check as the launch intent in initUser.
                if(WGPlatform.wakeUpFromHall(intent)){
                    LogD("LoginPlatform is Hall");
                } else {
                    LogD("LoginPlatform is not Hall");
                    WGPlatform.handleCallback(intent);
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }

        });
    }

    protected void LogE(String msg, Exception e) {
        PluginHelper.LogE(LOG_TAG, msg, e);
    }

    protected void LogD(String msg) {

        // Logging errors are caught and sent to LogE, so a failed debug log never interrupts the
        // caller.
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE("LogD error", e);
        }

    }

    private Hashtable<String, String> getInfo(String openid, String openkey, String pf,
            int platform) {
        // Hashtable rejects null values, so openid, openkey and pf must be non-null here.
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("plugin_id", getPluginId());
        info.put("channel", CHANNEL);
        info.put("openid", openid);
        info.put("openkey", openkey);
        info.put("pf", pf);
        // The type key is left out for platforms other than QQ and WeChat.
        if (platform == EPlatform.ePlatform_QQ.val()) {
            info.put("type", "ePlatform_QQ");
        } else if (platform == EPlatform.ePlatform_Weixin.val()) {
            info.put("type", "ePlatform_Weixin");
        }

        return info;
    }

    public boolean getExtParams(Hashtable<String, String> orderInfo ){
        LoginRet ret = new LoginRet();
        WGPlatform.WGGetLoginRecord(ret);
        // Returns false and leaves orderInfo unchanged unless the login record flag is 0.
        if (ret.flag == 0) {

            for (TokenRet tr : ret.token) {
                switch (tr.type) {
                case 2:
                    orderInfo.put("txmsdk_pay_token", tr.value);
                    break;
                // Types 1 and 3 both write txmsdk_access_token, so whichever comes later in the
                // token list wins.
                case 1:
                	orderInfo.put("txmsdk_access_token", tr.value);
                	break;
                case 3:
                    orderInfo.put("txmsdk_access_token", tr.value);
                    break;
                default:
                    break;
                }
            }

            orderInfo.put("txmsdk_openid", ret.open_id);
            orderInfo.put("txmsdk_pf", ret.pf);
            orderInfo.put("txmsdk_pfkey", ret.pf_key);
            if (ret.platform == EPlatform.ePlatform_QQ.val()) {
                orderInfo
                        .put("txmsdk_type", "ePlatform_QQ");

            } else if (ret.platform == EPlatform.ePlatform_Weixin.val()) {
                orderInfo.put("txmsdk_type", "ePlatform_Weixin");
            }
            // The zone and environment come from initDevelopinfo, so initSDK must have run first.
            orderInfo.put("txmsdk_zoneid", mZoneId);
            orderInfo.put("txmsdk_env", getEnvironment());

            return true;
        }
        return false;
    }

    private void showLoginView() {
        // Opens LoginChangeActivity so the user can pick a login method when WeChat is configured.
        Intent intent = new Intent();
        intent.setClass(mContext, LoginChangeActivity.class);
        mContext.startActivity(intent);

    }
}
