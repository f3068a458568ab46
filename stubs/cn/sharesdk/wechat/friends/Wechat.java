// Stand-in for ShareSDK's Wechat platform (a sharing-service stand-in, see README): a name only.
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
