// Stand-in for ShareSDK's ShortMessage platform (a sharing-service stand-in, see README): a name only.
package cn.sharesdk.system.text;

public class ShortMessage {
	public static final String NAME = "ShortMessage";
}
