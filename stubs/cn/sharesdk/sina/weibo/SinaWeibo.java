// Stand-in for ShareSDK's SinaWeibo platform (a sharing-service stand-in, see README): a name only.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
