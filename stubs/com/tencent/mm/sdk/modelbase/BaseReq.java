// Stand-in for the WeChat SDK's request base (a billing stand-in, see README).
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
