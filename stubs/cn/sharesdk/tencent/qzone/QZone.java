// Stand-in for ShareSDK's QZone platform (a sharing-service stand-in, see README): a name only.
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
