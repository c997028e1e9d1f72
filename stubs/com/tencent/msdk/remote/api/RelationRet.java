// Stand-in for Tencent MSDK (sign-in is not rebuilt): a relation notice, unused by the plug-in.
package com.tencent.msdk.remote.api;

public class RelationRet {
}
