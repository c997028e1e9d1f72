// Stand-in for Tencent MSDK (sign-in is not rebuilt): one token of a login record.
package com.tencent.msdk.api;

public class TokenRet {
    public int type;
    public String value;

    public TokenRet(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
