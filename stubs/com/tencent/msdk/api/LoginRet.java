// Stand-in for Tencent MSDK (sign-in is not rebuilt): a login record as WGPlatform reports it.
package com.tencent.msdk.api;

import java.util.ArrayList;
import java.util.List;

public class LoginRet {
    public int flag = -1;
    public String desc = "";
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public int platform = 0;
    public List<TokenRet> token = new ArrayList<TokenRet>();

    /** The access token: type 1 on QQ, type 3 on WeChat; "" when there is none. */
    public String getAccessToken() {
        for (TokenRet tr : token) {
            if (tr.type == 1 || tr.type == 3) {
                return tr.value;
            }
        }
        return "";
    }
}
