/*
 * Shows a two-button screen where the user picks QQ or Weixin login, then closes it and starts
 * that platform's login. The login callback is taken from TXMSDKWrapper when the screen is
 * created. If the screen is destroyed without either button having been pressed, that callback
 * gets onFailed with code 6, so closing or backing out cancels the pending login.
 */
package com.elravik.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

import java.util.Hashtable;

public class LoginChangeActivity extends Activity {
	private static final String LOG_TAG = "LoginChangeActivity";
	private ILoginCallback callback = null;
	/**
	 * Mutable flag holder: a final Hashtable lets the click listeners change a value that
	 * onDestroy reads.
	 */
	final Hashtable<String, Boolean> isClick = new Hashtable<String, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at run time, so resources with these exact
        // names must exist in the app package.
        setContentView(this.getResources().getIdentifier("elravik_activity_login_change" , "layout", this.getPackageName()));
        
        Button btnQQ = findViewById(this.getResources().getIdentifier("elravik_qq_btn" , "id", this.getPackageName()));
        Button btnWX = findViewById(this.getResources().getIdentifier("elravik_wx_btn" , "id", this.getPackageName()));
        
        btnQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	LogD("login with qq");
            	// The flag is set before finish so that the onDestroy which follows does not
            	// report a cancel.
            	isClick.put("isClick", true);
                finish();
                WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
            }
        });
        
        btnWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	LogD("login with wx");
            	isClick.put("isClick", true);
                finish();
                WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
            }
        });
        
        // Starts false, so leaving without a click counts as a cancel.
        isClick.put("isClick", false);
        callback = TXMSDKWrapper.getInstance().getLoginCallback();
    }
    
    @Override
    protected void onDestroy() {
    	if(!isClick.containsKey("isClick") || !isClick.get("isClick")){
    		callback.onFailed(6, "cancel to change platform");
    	}
    	super.onDestroy();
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
