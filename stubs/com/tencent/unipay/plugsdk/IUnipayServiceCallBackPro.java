// Stand-in for Tencent Unipay (billing is not rebuilt): the pay result callback.
package com.tencent.unipay.plugsdk;

import android.os.IInterface;
import android.os.RemoteException;

public interface IUnipayServiceCallBackPro extends IInterface {
    void UnipayCallBack(UnipayResponse response) throws RemoteException;

    void UnipayNeedLogin() throws RemoteException;
}
