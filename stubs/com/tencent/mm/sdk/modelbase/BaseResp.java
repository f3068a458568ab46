// Stand-in for the WeChat SDK's response (a billing stand-in, see README): errCode 0 is paid,
// -2 cancelled.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	public String errStr;
}
