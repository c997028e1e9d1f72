/*
 * Runs an in-app purchase through the payment SDK wrapper and the order server. The constructor
 * starts SDK initialisation on the main thread. payForProduct then checks init, network and login,
 * asks the order server for an order id and the current balance, and either charges the shortfall
 * in the SDK or, when the balance already covers the price, tells the notify server directly. The
 * callback from getSDKIAPCallback reports the SDK outcome to the notify server and maps it to a
 * payResult code. mOrderId and mBalance are written by the order response and read later when
 * signing notifications, so getPayOrderId must succeed before either notify path runs.
 */
package com.elravik.framework;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.elravik.Util.SdkHttpListener;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro;
import com.tencent.unipay.plugsdk.UnipayResponse;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineTXMSDK implements InterfaceIAP {
	private static final String LOG_TAG = "IAPTXMSDK";
    /**
     * Sent as order_type with every order request.
     */
    private static final String ORDER_TYPE = "165";
    /**
     * Base notify address; getNotifyInfo passes it through IAPWrapper.replaceNotifyURL before
     * storing it as server_url.
     */
    private String notifyUrl = "http://pay.elravik.com/v5/TXMSDKPayNotice/payNotice/";
    private Context mContext = null;
    /**
     * Always this instance; it is passed to initSDK and to IAPWrapper.onPayResult as the reporting
     * plugin.
     */
    private InterfaceIAP mAdapter = null;
    /**
     * Set from the order server response and copied into every notification as txmsdk_order_id; it
     * stays empty until an order response has been parsed.
     */
    private String mOrderId = "";
    /**
     * Balance from the last order response. payInSDK subtracts it from the price, and the paid
     * notification adds it to saveNum.
     */
    private int mBalance = 0;
    /**
     * Price times count of the current purchase, before the rate is applied.
     */
    private float mMoney = 0.0f;

	/**
	 * Reads the CP parameters from PluginHelper and starts SDK init straight away. The result
	 * (code 5 or 6) reaches listeners asynchronously, after construction returns.
	 */
	public IAPOnlineTXMSDK(Context context) {
		mContext = context;
        mAdapter = this;

        Hashtable<String, String> cpInfo = PluginHelper.getParamsInfo();
        configDeveloperInfo(cpInfo);
	}

    @Override
    public String getOrderId() {
        return mOrderId;
    }

    @Override
    public String getPluginId() {
    	LogD("getPluginId() invoked!");
        return TXMSDKWrapper.getInstance().getPluginId();
    }

	@Override
    public String getPluginVersion() {
		LogD("getPluginVersion() invoked!");
        return TXMSDKWrapper.getInstance().getPluginVersion();
	}

	@Override
    public String getSDKVersion() {
		LogD("getSDKVersion() invoked!");
        return TXMSDKWrapper.getInstance().getSDKVersion();
	}

	/**
	 * The work is posted to the main thread and the checks run in order. If the SDK is not
	 * initialised it reports code 1 and stops; if there is no network it reports code 3. Otherwise
	 * a logged-in user goes straight to getPayOrderId, and a logged-out user is asked to log in
	 * first and continues only on success.
	 */
	@Override
	public void payForProduct(final Hashtable<String, String> curCPInfo) {
		LogD("payForProduct(" + curCPInfo.toString() + ")invoked!");

        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                TXMSDKWrapper wrap = TXMSDKWrapper.getInstance();
                if (!wrap.isInited()) {
                    payResult(1, "init fail");
                    return;
                }
                if(!PluginHelper.networkReachable(mContext)){
                    payResult(3,
                            "Network not available!");
                }else {
                    if (wrap.isLogined()) {
                        getPayOrderId(curCPInfo);
                    } else {
                        wrap.userLogin(new ILoginCallback() {
                            @Override
                            public void onFailed(int retcode, String msg) {
                                String strMsg = "login fail,msg:"+msg;
                                payResult(1, strMsg);
                            }

                            @Override
                            public void onSuccessed(int retcode, String msg) {
                                getPayOrderId(curCPInfo);
                            }

                        });
                    }
                }
            }
        });
	}

	@Override
    public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
	}

    /**
     * @brief 调用腾讯sdk.用来设置CP的信息.
     */
    private void configDeveloperInfo(final Hashtable<String, String> curCPInfo) {
    	LogD("configDeveloperInfo(" + curCPInfo.toString() + ")invoked!");
        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                boolean ret = TXMSDKWrapper.getInstance().initSDK(mContext, curCPInfo, mAdapter);
                if(ret){
                	payResult(5, "initSDK true");
                }else{
                	payResult(6, "initSDK false");
                }
            }
        });
    }

    /**
     * 获取支付订单
     */
    private void getPayOrderId(final Hashtable<String, String> curCPInfo) {
    	Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(curCPInfo, TXMSDKWrapper.getInstance().getUserID());
    	if (null == orderInfo) {
            payResult(4, "something is null");
            return;
        }
    	
    	orderInfo.put("order_type", ORDER_TYPE);
    	orderInfo.put("plugin_id", getPluginId());

        TXMSDKWrapper wrap = TXMSDKWrapper.getInstance();
        boolean bRet = wrap.getExtParams(orderInfo);
        if (!bRet) {
            payResult(1,"getExtParams is false");
            return;
        }
        LogD("orderInfo:"+orderInfo.toString());
        IAPWrapper.getPayOrderId(mContext, orderInfo, new SdkHttpListener() {
            @Override
            public void onResponse(String response) {
                LogD("getPayOrderId onResponse:"+response);
                try {
                    // The reply is expected to hold status "ok", data.order_id, and
                    // data.order_expand with ext and balance. Any missing key raises
                    // JSONException, which is reported as code 1.
                    JSONObject jsonObj = new JSONObject(response),dataObj;
                    //获取状态
                    String status = jsonObj.getString("status");
                    if(status!=null&&status.equals("ok")){
                        dataObj = jsonObj.getJSONObject("data");
                        //获取创单id
                        mOrderId = dataObj.getString("order_id");
                        JSONObject expand = dataObj.getJSONObject("order_expand");
                        // Only ext equal to "0" counts as a valid balance. The balance string must
                        // parse as an int; for example "30" gives mBalance 30.
                        if(expand.getString("ext").equals("0")){
                            mBalance = Integer.parseInt(expand.getString("balance"));
                            payInSDK(curCPInfo);
                        }else{
                            payResult(1, "getPayOrderId: get balance fail");
                        }
                    }else{
                        payResult(1, "status error");
                    }
                } catch (JSONException e) {
                    LogE("getPayOrderId response error", e);
                    payResult(1, "getPayOrderId response error");
                }
            }
            @Override
            public void onError() {
                payResult(1, "getPayOrderId onError");
            }
        });
    }

    /**
     * Price and count come from Product_Price and Product_Count; a missing or non-numeric value
     * throws and is reported as code 1. Example: price 6, count 2 and rate 10 give mMoney 12 and
     * num 120. With balance 30, payNum is 90 and the SDK is asked to charge 90. With balance 150,
     * payNum is -30 and the server is told the 120 is covered by the balance.
     */
    private void payInSDK(final Hashtable<String, String> curCPInfo){
        try{
            String strPrice = curCPInfo.get("Product_Price");
            String strCount = curCPInfo.get("Product_Count");
            float price = Float.parseFloat(strPrice);
            float count = Float.parseFloat(strCount);
            mMoney = price * count;

            TXMSDKWrapper wrap = TXMSDKWrapper.getInstance();
            // The cast truncates toward zero, so 0.05 times a rate of 10 gives 0, which the next
            // line raises to 1.
            final int num = (int)(mMoney * wrap.getRate());
            //数量不能小于1
            int orderNum = num<1?1:num;
            // Only the part not covered by the existing balance is charged.
            final int payNum = orderNum - mBalance;
            LogD("payment num="+payNum);
            if(payNum>0){
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        TXMSDKWrapper wrap = TXMSDKWrapper.getInstance();
                        // The outcome arrives later through the callback from getSDKIAPCallback.
                        wrap.payInSDK(payNum);
                    }
                });
            }else{
                // No SDK charge is needed, so the full order amount is reported with
                // txmsdk_is_payment false.
                notifyElraVikServer(orderNum);
            }
        } catch(Exception e){
            LogE("payInSDK error", e);
            payResult(1, "payInSDK error");
        }
    }

	/**
	 * Chooses the two-argument or three-argument PluginHelper call depending on whether an
	 * exception is given.
	 */
	protected void LogE(String msg, Exception e) {
    	if(null == e){
    		PluginHelper.LogE(LOG_TAG, msg);
    	}else{
    		PluginHelper.LogE(LOG_TAG, msg, e);
    	}
    }

    /**
     * Logging failures are caught and passed to LogE, so they never reach the caller.
     */
    protected void LogD(String msg) {
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE("LogD error", e);
        }
    }

    /**
     * Single exit for every outcome; each code reaches listeners through IAPWrapper.onPayResult
     * with mAdapter as the source.
     */
    public void payResult(int ret, String msg){
    	LogD("payResult( " + ret + ", " + msg + ") invoked!");
    	IAPWrapper.onPayResult(mAdapter, ret, msg);
    }

    /**
     * Returns a new callback on each call. Its methods forward SDK results to the notify server
     * and then to payResult.
     */
    public IUnipayServiceCallBackPro getSDKIAPCallback(){
        IUnipayServiceCallBackPro callback = new IUnipayServiceCallBackPro() {
			@Override
			public IBinder asBinder() {
				LogD("asBinder()");
				return null;
			}

			@Override
			public void UnipayCallBack(UnipayResponse response)	throws RemoteException {
                int resultCode = response.resultCode;
                int payChannel = response.payChannel;
                int payState = response.payState;
                int provideState = response.provideState;
                int saveNum = response.realSaveNum;
                String resultMsg = response.resultMsg;
                String extendInfo = response.extendInfo;
                
                LogD("UnipayCallBack:" + "resultCode=" + resultCode + "," + "payChannel=" + payChannel + "," + "payState=" + payState + "," + "provideState=" + provideState + ","
                                + "saveNum=" + saveNum + ",resultMsg=" + resultMsg + ",extendInfo=" + extendInfo);
                
                // The server is notified before the result is mapped, for every resultCode
                // including failures.
                notifyElraVikServer(resultCode, payChannel, payState, provideState, saveNum, resultMsg, extendInfo);
                
                // Mapping: resultCode 0 with payState -1 or 0 gives code 0, with payState 1 gives
                // 2, and with any other payState gives 1. resultCode 2 gives 2, while -1, -2 and
                // any other value give 1.
                switch(resultCode) {
                case 0: {
                    switch(payState) {
                    case -1:
                    case 0: {
                        payResult(0, "payState:" + payState + " Msg:" + resultMsg);
                        break;
                    }
                    case 1: {
                    	payResult(2, "payState:" + payState + " Msg:" + resultMsg);
                    	break;
                    }
                    case 2: {
                        payResult(1, "payState:" + payState + " Msg:" + resultMsg);
                        break;
                    }
                    default: {
                    	payResult(1, "payState:" + payState + " Msg:" + resultMsg);
                    	break;
                    }
                    }
                    break;
                }
                case -2:
                case -1: {
                	payResult(1, "resultCode:" + resultCode + " Msg:" + resultMsg);
                	break;
                }
                case 2: {
                	payResult(2, "resultCode:" + resultCode + " Msg:" + resultMsg);
                	break;
                }
                default: {
                	payResult(1, "resultCode:" + resultCode + " Msg:" + resultMsg);
                	break;
                }
                }
			}
			
			@Override
			public void UnipayNeedLogin() throws RemoteException {
				// A login request from the SDK ends the purchase with code 1; no login is started
				// here.
				payResult(1, "UnipayNeedLogin");
			}

		};
        return callback;
    }
    
    /**
     * Notification for a purchase that went through the SDK. It carries every field of the SDK
     * response plus txmsdk_is_payment true, and goes to OrderNotifyWrapper so a failed send is
     * stored and retried.
     */
    protected void notifyElraVikServer(int resultCode, int payChannel,int payState,int provideState,int saveNum,String resultMsg,String extendInfo){
        Hashtable<String, String> sendInfo = new Hashtable<String, String>();
        sendInfo.put("iap_resultCode", String.valueOf(resultCode));
        sendInfo.put("iap_payChannel", String.valueOf(payChannel));
        sendInfo.put("iap_payState", String.valueOf(payState));
        sendInfo.put("iap_provideState", String.valueOf(provideState));
        sendInfo.put("iap_saveNum", String.valueOf(saveNum));
        // Hashtable refuses null values, so resultMsg and extendInfo must be non-null or these
        // puts throw NullPointerException.
        sendInfo.put("iap_resultMsg", resultMsg);
        sendInfo.put("iap_extendInfo", extendInfo);
        sendInfo.put("txmsdk_is_payment", "true");
        // The total credited is the old balance plus what the SDK saved; for example 30 + 90 gives
        // "120".
        sendInfo.put("txmsdk_money", String.valueOf(mBalance + saveNum));
        
        getNotifyInfo(sendInfo);
        
        LogD("notifyElraVikServer params:" + sendInfo.toString());
        OrderNotifyWrapper.getInstance().sendPayResultToServer(sendInfo);
    }
    

    /**
     * Notification for an order paid wholly from balance. Unlike the other overload, it is sent
     * once through PluginHelper.pluginHttp with no retry storage, and its reply decides the final
     * payResult.
     */
    protected void notifyElraVikServer(int orderNum){
        Hashtable<String, String> sendInfo = new Hashtable<String, String>();
        sendInfo.put("txmsdk_is_payment", "false");
        sendInfo.put("txmsdk_money", String.valueOf(orderNum));
        
        getNotifyInfo(sendInfo);
        
        LogD("notifyElraVikServer params:" + sendInfo.toString());
        PluginHelper.pluginHttp(mContext, sendInfo, new SdkHttpListener() {
            @Override
            public void onResponse(String response) {
                LogD("sendToElraVik response:" + response);
                // Only the exact reply SUCCESS counts as paid (code 0); any other reply becomes
                // code 1 with the reply as the message.
                if(response.equals("SUCCESS")){
                    payResult(0,response);
                }else{
                    payResult(1,response);
                }
            }

            @Override
            public void onError() {
                LogD("sendToElraVik onError");
                payResult(1,"sendToElraVik onError");
            }
        });
    }
    
    /**
     * Adds the extra params, the order id, a sign over all entries and the server_url. If
     * getExtParams returns false it stops at once, so the map gets no sign and no server_url.
     */
    protected void getNotifyInfo(Hashtable<String, String> sendInfo){
    	TXMSDKWrapper wrap = TXMSDKWrapper.getInstance();
        boolean bRet = wrap.getExtParams(sendInfo);
        
        if(!bRet){
        	LogD("notifyElraVikServer getExtParams false");
            return ;
        }
        
        sendInfo.put("txmsdk_order_id", mOrderId);
        
        // Keys are sorted so the signed string does not depend on Hashtable order. sign and
        // server_url are added afterwards, so they are not part of the signed string. Example:
        // {b=2, a=1} is signed as "a=1&b=2".
        String[] arr=new String[sendInfo.size()];
        int i,len;
        Object[] key = sendInfo.keySet().toArray();
        for(i=0;i<key.length;i++){
            arr[i]=(String)key[i];
        }
        Arrays.sort(arr);
        StringBuffer sb=new StringBuffer();
        for(i=0,len=arr.length;i<len;i++){
            if(i==0){
                sb.append(arr[i]+"="+sendInfo.get(arr[i]));
            }else{
                sb.append("&"+arr[i]+"="+sendInfo.get(arr[i]));
            }
        }
        sendInfo.put("sign", getMd5(sb.toString()));
        // The lookup is keyed by the runtime class of mAdapter, which is this class.
        sendInfo.put("server_url", IAPWrapper.replaceNotifyURL(mAdapter.getClass(), this.notifyUrl));
    }
    
    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. If the digest or the
     * encoding is unavailable, it logs the error and returns the input unchanged.
     */
    protected String getMd5(String origin){
        String resultString = null;
        try {
            resultString = origin;
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(resultString.getBytes("UTF-8"));
            StringBuffer mbuffer = new StringBuffer();

            for (int i = 0; i < bytes.length; i++) {
                // Masking turns a signed byte into 0..255; for example -1 becomes 255, written
                // "ff".
                int temp = bytes[i] & 0xff;//将byte数据转化为整数
                // Values under 16 need a leading zero to keep two characters per byte; for example
                // 10 becomes "0a".
                if (temp < 16) {
                    mbuffer.append("0");//补位作用
                }
                mbuffer.append(Integer.toHexString(temp));
            }
            return mbuffer.toString();
        } catch (NoSuchAlgorithmException nsae) {
            LogE("getMd5 NoSuchAlgorithmException", nsae);
        } catch (UnsupportedEncodingException use) {
            LogE("getMd5 UnsupportedEncodingException", use);  
        }
        return resultString;
    }
}
