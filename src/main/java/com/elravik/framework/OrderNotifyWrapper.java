/*
 * Delivers payment notifications to the server and keeps retrying the ones that fail.
 * sendPayResultToServer makes the first attempt; on error or an unexpected reply it stores the
 * order through OrderFileWrapper and schedules retries. startNotifyServer resends every stored
 * order. Each retry raises a stored count and waits as getWaitTime says, and retries stop at a
 * count of 10, on a FAILURE reply, or when the order no longer needs notifying; a SUCCESS reply
 * deletes the order. setContext, or startNotifyServer, must run first so the HTTP calls and the
 * order file have a context.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderNotifyWrapper {
	private static final String LOG_TAG = "OrderNotifyWrapper";
    private static OrderNotifyWrapper mInstance = null;
    private Context mContext = null;
    
    public void setContext(Context ctx) {
    	mContext = ctx;
    	OrderFileWrapper.getInstance().setContext(mContext);
    }
    
    /**
     * Creates the single shared instance on first use.
     */
    public static OrderNotifyWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new OrderNotifyWrapper();
        }
        return mInstance;
    }

    public void sendPayResultToServer(Hashtable<String, String> sendInfo) {
    	LogD("sendInfo:" + sendInfo.toString());
    	
    	// The copy is what gets stored if this send fails.
    	final Hashtable<String, String> sendInfoAll = (Hashtable<String, String>) sendInfo.clone(); 
    	PluginHelper.pluginHttp(mContext, sendInfo, new SdkHttpListener() {

			@Override
			public void onError() {
				LogD("sendPayResultToServer onError");
				JSONObject orderObj = OrderFileWrapper.getInstance().addOrderToFile(
						1, 
						"onError", 
						sendInfoAll);
		    	pollOrderToServer(orderObj);
			}

			@Override
			public void onResponse(String response) {
				LogD("sendPayResultToServer response:" + response);
				// SUCCESS stores nothing. FAILURE is stored with error type 3 and not retried. Any
				// other reply is stored with type 2 and retried, as is a transport error, stored
				// with type 1.
				if(!"SUCCESS".equals(response)){
					if("FAILURE".equals(response)){
						OrderFileWrapper.getInstance().addOrderToFile(3, response, sendInfoAll);
					}else{
						JSONObject orderObj = OrderFileWrapper.getInstance().addOrderToFile(2, response, sendInfoAll);
						pollOrderToServer(orderObj);
					}
				}
				
			}
		});
    }
    
    
    /**
     * 启动方法
     */
    public void startNotifyServer(Context ctx){
    	PluginHelper.LogI(LOG_TAG, "startNotifyServer(Context) invoked");
    	setContext(ctx);
    	JSONArray orderArray  = OrderFileWrapper.getInstance().getOrderJSONArray();
    	
    	if (null == orderArray || orderArray.length() <= 0) {
    		LogD("startNotifyServer:on order in the array");
    		return ;
    	}
    	for(int i = 0; i < orderArray.length(); i++){
    		try {
    			JSONObject orderTemp = orderArray.getJSONObject(i);
    			sendOrderToServer(orderTemp);
    		} catch(JSONException e){
    			LogE("startNotifyServer error", e);
    		}
    	}
    }
    
    /**
     * Schedules one delayed resend, unless the order is null, no longer needs notifying, or has
     * already been tried 10 times.
     */
    protected void pollOrderToServer(final JSONObject orderObj){
    	
    	if (null == orderObj) {
    		return ;
    	}
    	
    	if (!OrderFileWrapper.getInstance().isOrderNeedNotify(orderObj)) {
        	return ;
        }
    	
    	final int times = OrderFileWrapper.getInstance().getOrderNotifyTimes(orderObj);
    	if (times >= 10) {
    		return ;
    	}
    	
    	// Each retry gets its own daemon Timer; the task cancels it first, so its thread ends
    	// after this single run.
    	final Timer timer = new Timer(true);
    	TimerTask waitCode = new TimerTask() {
    		public void run() {
    			timer.cancel();
    			sendOrderToServer(orderObj);
            }
        };
        timer.schedule(waitCode, getWaitTime(times));
    }
    
    protected void sendOrderToServer(final JSONObject orderObj){
    	
    	if (null == orderObj) {
    		return ;
    	}
    	
    	if (!OrderFileWrapper.getInstance().isOrderNeedNotify(orderObj)) {
        	return ;
        }
    	
    	// The count is raised and saved before the request, so every attempt counts toward the
    	// limit of 10 checked in pollOrderToServer.
    	int times = OrderFileWrapper.getInstance().getOrderNotifyTimes(orderObj);
    	times += 1;
    	PluginHelper.LogI(LOG_TAG, "pollOrderToServer tiems:" + times);
    	OrderFileWrapper.getInstance().setOrderNotifyTimes(orderObj, times);
    	
    	Hashtable<String, String> sendInfo = OrderFileWrapper.getInstance().getOrderSendInfo(orderObj);
    	
    	if (null == sendInfo) {
    		LogD("sendInfo is empty");
    		return ;
    	}
    	
    	LogD("sendInfo: " + sendInfo.toString());
    	LogD("server_url: " + sendInfo.get("server_url"));
    	PluginHelper.pluginHttp(mContext, sendInfo, new SdkHttpListener() {

			@Override
			public void onError() {
				LogD("sendOrderToServer onError");
				OrderFileWrapper.getInstance().setOrderError(orderObj,
						1, "onError");
				pollOrderToServer(orderObj);
			}

			@Override
			public void onResponse(String response) {
				LogD("sendOrderToServer response:" + response);
				if("SUCCESS".equals(response)){
					OrderFileWrapper.getInstance().deleteOrderFromFile(orderObj);
				}else if("FAILURE".equals(response)){
					OrderFileWrapper.getInstance().setOrderError(orderObj,
							3, response);
				}else{
					OrderFileWrapper.getInstance().setOrderError(orderObj,
							2, response);
					pollOrderToServer(orderObj);
				}
			}
		});
    	
    	
    }
    
    /**
     * Delay in milliseconds after the given number of tries: 1 gives 500 ms, 2 gives 1 s, 3 gives
     * 10 s, and 8 or 9 give 10 min. A count of 0, and any count above 9, falls back to 60 s.
     */
    protected int getWaitTime(int times) {
    	int waitTime = 60000;
    	switch (times) {
		case 0:
			break;
		case 1:
			waitTime = 500;
			break;
		case 2:
			waitTime = 1000;
			break;
		case 3:
			waitTime = 10000;
			break;
		case 4:
			waitTime = 30000;
			break;
		case 5:
			waitTime = 60000;
			break;
		case 6:
			waitTime = 120000;
			break;
		case 7:
			waitTime = 300000;
			break;
		case 8:
			waitTime = 600000;
			break;
		case 9:
			waitTime = 600000;
			break;
		default:
			break;
		}
    	
    	return waitTime;
    }
    
    protected void LogE(String msg, Exception e) {
    	if(null == e){
    		PluginHelper.LogE(LOG_TAG, msg);
    	}else{
    		PluginHelper.LogE(LOG_TAG, msg, e);
    	}
    }

    protected void LogD(String msg) {
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE("LogD error", e);
        }
    }
}
