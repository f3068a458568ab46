// Stand-in for ShareSDK's authorize-page customiser (a sharing-service stand-in, see README). The
// stand-in signs in to no platform, so it opens no authorize page: the page's parts are absent.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AuthorizeAdapter {

	public static class TitleLayout {
		private TextView tvTitle;

		public TextView getTvTitle() {
			return tvTitle;
		}
	}

	private Activity activity;
	private String platformName;
	private TitleLayout titleLayout;
	private ViewGroup bodyView;
	private View webBody;

	public Activity getActivity() {
		return activity;
	}

	public String getPlatformName() {
		return platformName;
	}

	public TitleLayout getTitleLayout() {
		return titleLayout;
	}

	public ViewGroup getBodyView() {
		return bodyView;
	}

	public View getWebBody() {
		return webBody;
	}
}
