package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

class SendToElraVikListener implements SdkHttpListener {

	final IAPOnlineTXMSDK owner;
	
	SendToElraVikListener(IAPOnlineTXMSDK adp) {
		owner = adp;
	}
	
	@Override
	public void onResponse(String url) {
        owner.LogD("sendToElraVik response:" + url);
	}

	@Override
	public void onError() {
		owner.LogD("sendToElraVik onError");
	}

}
