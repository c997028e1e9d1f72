// Stand-in for Tencent Unipay (billing is not rebuilt): one pay result.
package com.tencent.unipay.plugsdk;

public class UnipayResponse {
    public int resultCode;
    public int payChannel;
    public int payState;
    public int provideState;
    public int realSaveNum;
    public String resultMsg = "";
    public String extendInfo = "";
}
