// Stand-in for ShareSDK's WechatMoments platform (a sharing-service stand-in, see README): a name only.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
