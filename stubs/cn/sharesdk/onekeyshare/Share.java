// Stand-in for ShareSDK's one-key share (a sharing-service stand-in, see README): it keeps what
// the callers set, and show() hands the title, text and link on to Android's own share sheet
// (ACTION_SEND) instead of posting to the chosen platform.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class Share {

	private final Context context;
	private final HashMap<String, String> params = new HashMap<String, String>();
	private ShareContentCustomizeDemo customizeCallback;

	public Share(Context context) {
		this.context = context;
	}

	public void setAddress(String address) {
		params.put("address", address);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setPlatform(String platform) {
		params.put("platform", platform);
	}

	/** No platform is signed in to, so there is no SSO to turn off. */
	public void disableSSOWhenAuthorize() {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeDemo callback) {
		customizeCallback = callback;
	}

	public void show() {
		String text = params.get("text") == null ? "" : params.get("text");
		String url = params.get("url");
		if (url != null && !url.equals("") && !text.contains(url)) {
			text = text + " " + url;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, params.get("title"));
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, params.get("platform"));
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
