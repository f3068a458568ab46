// Stand-in for the JPush client (a push-service stand-in, see README): it keeps the alias and
// tags, registers nowhere, posts no notifications and reports nothing. The action names are the
// ones the manifest gives MyPushReceiver.
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION = "com.draratix.push.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "com.draratix.push.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "com.draratix.push.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.draratix.push.NOTIFICATION_OPENED";

	public static final String EXTRA_MSG_ID = "com.draratix.push.MSG_ID";
	public static final String EXTRA_EXTRA = "com.draratix.push.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "com.draratix.push.NOTIFICATION_ID";

	private static String alias;
	private static Set<String> tags = new HashSet<String>();

	public static synchronized void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = new HashSet<String>(newTags);
	}

	/** The alias last set; read by tests. */
	public static synchronized String getAlias() {
		return alias;
	}

	/** The tags last set; read by tests. */
	public static synchronized Set<String> getTags() {
		return new HashSet<String>(tags);
	}

	/** The stand-in posts no notifications, so there are none to clear. */
	public static void clearAllNotifications(Context context) {
	}

	/** There is no push server to report to. */
	public static void reportNotificationOpened(Context context, String msgId) {
	}
}
