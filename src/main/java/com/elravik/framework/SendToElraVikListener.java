/*
 * Logs the reply or error of a notify request through the owning IAPOnlineTXMSDK's LogD and does
 * nothing else.
 */
package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

class SendToElraVikListener implements SdkHttpListener {

	final IAPOnlineTXMSDK owner;
	
	SendToElraVikListener(IAPOnlineTXMSDK adp) {
		owner = adp;
	}
	
	@Override
	public void onResponse(String response) {
        owner.LogD("sendToElraVik response:" + response);
	}

	@Override
	public void onError() {
		owner.LogD("sendToElraVik onError");
	}

}
