// Stand-in for Tencent MSDK (sign-in is not rebuilt): a wake-up notice, unused by the plug-in.
package com.tencent.msdk.api;

public class WakeupRet {
}
