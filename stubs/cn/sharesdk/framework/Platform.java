// Stand-in for ShareSDK's platform (a sharing-service stand-in, see README): no platform is
// signed in to or posted to; it only keeps the listener the code gives it.
package cn.sharesdk.framework;

public class Platform {

	private PlatformActionListener listener;

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}
}
