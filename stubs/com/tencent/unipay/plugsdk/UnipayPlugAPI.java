// Stand-in for Tencent Unipay (billing is not rebuilt): LaunchPay answers at once, unpaid
// (resultCode 2, nothing saved) unless a test's own call to payNextLaunch() made the next launch pay.
package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.unipay.request.UnipayGameRequest;

public class UnipayPlugAPI {
    private static final String TAG = "UnipayPlugAPI";
    private static boolean sPayNext = false;
    private String mOfferId = "";
    private String mEnv = "";
    private boolean mLogEnable = false;

    public UnipayPlugAPI(Context context) {
    }

    /** For tests only: the next LaunchPay pays the requested save value. */
    public static void payNextLaunch() {
        sPayNext = true;
    }

    public void setOfferId(String offerId) {
        mOfferId = offerId;
    }

    public void setEnv(String env) {
        mEnv = env;
    }

    public void setLogEnable(boolean enable) {
        mLogEnable = enable;
    }

    /**
     * The real Unipay opens its pay screen and answers later; this stub calls the callback on the
     * caller's thread before LaunchPay returns.
     */
    public void LaunchPay(UnipayGameRequest request, IUnipayServiceCallBackPro callback) {
        Log.i(TAG, "LaunchPay offer=" + mOfferId + " env=" + mEnv + " log=" + mLogEnable
                + " openId=" + request.openId + " saveValue=" + request.saveValue);
        boolean pay = sPayNext;
        sPayNext = false;
        try {
            if (request.openKey == null || request.openKey.isEmpty()) {
                callback.UnipayNeedLogin();
                return;
            }
            UnipayResponse response = new UnipayResponse();
            if (pay) {
                response.realSaveNum = Integer.parseInt(request.saveValue);
                response.resultMsg = "paid";
            } else {
                response.resultCode = 2;
                response.payState = 1;
                response.resultMsg = "not paid";
            }
            callback.UnipayCallBack(response);
        } catch (RemoteException e) {
            Log.e(TAG, "LaunchPay callback error", e);
        }
    }
}
