/*
 * Static helpers for an Android app: login and session state, network and package checks, view
 * sizing, category and payment lookups, time and number text, bitmap cropping and QR code drawing.
 * Persistent state lives in Manager.appInfoSp and Manager.fileSp, read and written through their
 * editors, so the methods share data through those preference keys rather than through arguments.
 * saveAccessTokenAndSignature must run before getWebViewUrl or setPushMessages can send a
 * logged-in identity; until then the getters return empty strings. The single static
 * progressDialog is shared by showProgressDialog and dismisProgressDialog.
 */
package com.bratetra.sellerix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.sellerix.act.LoginAct;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.MyProgressDialog;
import com.bratetra.sellerix.mUI.MyToast;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

public class MyUtil {
	/**
	 * The one dialog the two dialog methods share; showProgressDialog dismisses any showing dialog
	 * before replacing this reference.
	 */
	private static MyProgressDialog progressDialog;

	/**
	 * Kept only in memory, so it is false again whenever the process starts.
	 */
	private static boolean isCacheClear = false;

	public static boolean isCacheClear() {
		return isCacheClear;
	}

	public static void setCacheClear(boolean isCacheClear) {
		MyUtil.isCacheClear = isCacheClear;
	}

	// 判断输入的是否为一数值 同时保留两位小数
	public static boolean is2Number(String str) {
		// True only for a decimal whose text after the first '.' has exactly two characters:
		// "3.14" and "1.50" pass, "3.1" and "3" fail, and ".5" fails because the tokenizer yields
		// just one token.
		boolean result = false;
		if (isDecimal(str)) {
			StringTokenizer tokenizer = new StringTokenizer(str, ".");
			if (tokenizer.countTokens() >= 2) {
				tokenizer.nextToken();
				String xiaoshu = tokenizer.nextToken();
				if (xiaoshu.length() == 2) {
					result = true;
				}
			}
		}
		return result;
	}

	// 判断是否为小数 包含是否为数值
	public static boolean isDecimal(String str) {
		// Returns true only if the text contains a '.' and BigDecimal accepts the whole string, so
		// "12" is false, "-1.5" is true and "" is false; a null argument throws.
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (String.valueOf(c).equals(".")) {
				try {
					new BigDecimal(str);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		}
		return false;
	}

	// 获取应用的versionCode
	public static int getAppVersionCode(Context context) {
		int versionCode;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionCode = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// A missing package yields 99, which isFirstOpen then compares against the stored
			// code.
			versionCode = 99;
		}
		return versionCode;
	}

	// 获取应用的versionName
	public static String getAppVersionName(Context context) {
		String versionName;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionName = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// A missing package yields an empty name instead of an exception.
			versionName = "";
		}
		return versionName;
	}

	// 显示进度对话框
	public static void showProgressDialog(Context context, String msg,
			boolean cancelable) {
		// Dismissing first means at most one dialog is tracked at a time.
		dismisProgressDialog();
		progressDialog = MyProgressDialog.createDialog(context);
		// Any exception from showing is swallowed, so this call never fails toward the caller.
		try {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} catch (Exception e) {

		}
	}

	// 注销进度对话框
	public static void dismisProgressDialog() {
		// The reference is cleared only after a showing dialog is dismissed successfully; a
		// non-showing dialog stays referenced until the next show replaces it.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {

			}

		}

	}

	/***
	 * 动态设置ListView的高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			// A fresh view is inflated for every item, with no recycled view, and measure(0, 0)
			// asks for its unconstrained size.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		// The cast requires the ListView's parent to be a LinearLayout; any other parent throws
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView
				.getLayoutParams();
		// Item heights plus one divider between each pair: three 100-pixel items with a 2-pixel
		// divider give 300 + 2 × 2 = 304.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/***
	 * 动态设置GridView的高度
	 * 
	 * @param listView
	 */
	public static void setGridViewHeightBasedOnChildren(GridView listView,
			int numCould) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			// Only the first item of each row is measured, taking it as the row height; numCould
			// must be positive, since zero throws ArithmeticException here.
			if (i % numCould == 0) {
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}

		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView
				.getLayoutParams();
		// Rows are the ceiling of len / numCould; for 7 items in 3 columns, rows = (7 + 2) / 3 =
		// 3, items 0, 3 and 6 are measured and two vertical spacings are added.
		params.height = totalHeight
				+ (listView.getVerticalSpacing() * ((len + numCould - 1)
						/ numCould - 1));
		// params.height最后得到整个GridView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 
	 * 判断网络是否连接，没有网络时，弹出错误提示
	 * 
	 * @return
	 */
	public static boolean netIsConnect(Context context) {
		boolean networkState = false;
		try {
			MyToast toast = new MyToast(context.getApplicationContext());
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no ConnectivityManager the result is false and no toast appears.
			if (conn != null) {
				NetworkInfo info = conn.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// Both isConnected and a CONNECTED state are required before true is returned.
					if (info.getState() == NetworkInfo.State.CONNECTED) {

						networkState = true;
					}
				} else {
					// The toast is shown only when there is no active network or it is not
					// connected.
					toast.showToast(context.getString(R.string.net_error));
				}
			}
		} catch (Exception e) {

		}
		return networkState;
	}

	// 用户是否登录 返回true 登录 false 未登录
	public static boolean isLogined() {
		// An empty access_token means logged out; logout writes exactly that value.
		if ("".equals(Manager.appInfoSp.getString("access_token", ""))) {
			// 未登录
			return false;
		}
		return true;
	}

	// 用户登录状态是否发生改变 true 发生改变 false 未发生改变
	public static boolean isLoginStatusChange() {
		// Defaults to true, so a change is reported until a value is first stored.
		return Manager.appInfoSp.getBoolean("loginStausChange", true);
	}

	// 设置登录状态是否发生改变
	public static void setLoginStatusChange(boolean loginStausChange) {
		Manager.appInfoSpEditor.putBoolean("loginStausChange", loginStausChange)
				.commit();
	}

	// 登录后保存用户信息
	public static void saveLoginUser(User user) {
		// Each value is committed on its own rather than in one batch.
		Manager.appInfoSpEditor.putString("userPhoneNum",
				user.getLogin_name()).commit();
		Manager.appInfoSpEditor.putString("userName", user.getNick_name())
				.commit();
		Manager.appInfoSpEditor.putString("userHeadImgUrl", user.getAvator())
				.commit();
		Manager.appInfoSpEditor.putString("loginMd5Key", user.getMd5_key())
				.commit();
		Manager.appInfoSpEditor.putString("sellerix_id", user.getSellerix_id())
				.commit();
	}

	// 保存access_token和access_secret
	public static void saveAccessTokenAndSignature(String access_token,
			String access_token_secret) {
		Manager.appInfoSpEditor.putString("access_token", access_token);
		Manager.appInfoSpEditor.putString("access_token_secret",
				access_token_secret);
		// The signature is StringUtil.MD5 over the fixed client secret string, "&" and the token
		// secret; getWebViewUrl sends it back as a parameter.
		Manager.appInfoSpEditor.putString(
				"signature",
				StringUtil.MD5("YOUR_CLIENT_SECRET" + "&"
						+ access_token_secret));
		// One commit writes the token, secret and signature together.
		Manager.appInfoSpEditor.commit();
	}

	// 获取用户唯一识别码Md5Key
	public static String getLoginMd5Key() {
		return Manager.appInfoSp.getString("loginMd5Key", "");
	}

	// 退出登录
	public static void logout() {
		// Clearing the token makes isLogined false; the status flag is raised so screens can tell
		// the login state changed.
		Manager.appInfoSpEditor.putString("access_token", "");
		setLoginStatusChange(true);
		Manager.appInfoSpEditor.commit();
	}

	public static String getAccess_Token() {
		return Manager.appInfoSp.getString("access_token", "");
	}

	public static String getAccess_Token_Sercret() {
		return Manager.appInfoSp.getString("access_token_secret", "");
	}

	public static String getSignature() {
		return Manager.appInfoSp.getString("signature", "");
	}

	// 获取登录界面输入的用户名
	public static String getUserName() {
		return Manager.appInfoSp.getString("userName", "");
	}

	// 获取用户的电话号码
	public static String getUserPhoneNum() {
		return Manager.appInfoSp.getString("userPhoneNum", "");
	}

	// 获取用户的汇付通ID
	public static String getUserSellerixId() {
		return Manager.appInfoSp.getString("sellerix_id", "");
	}

	// 获取用户的头像
	public static String getUserHeadImgUrl() {
		return Manager.appInfoSp.getString("userHeadImgUrl", "");
	}

	// 设置默认支付渠道
	public static void setDefaultPayChannel(int channel) {
		Manager.appInfoSpEditor.putInt("default_pay_channel", channel).commit();
	}

	// 获取默认支付渠道
	public static int getDefaultPayChannel() {
		return Manager.appInfoSp.getInt("default_pay_channel", -1);
	}

	public static void intentToPhone(Context context, String telNums) {
		if (telNums == null || telNums.equals("")) {
			return;
		}
		if (telNums.contains("/")) {
			telNums = telNums.substring(0, telNums.indexOf("/"));
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + telNums));
		context.startActivity(intent);
	}

	public static boolean isFirstOpen(Context context) {
		// 如果versioncode变化了 表示是第一次运行此版本
		if (Manager.fileSp.getInt("version_code", 0) != getAppVersionCode(context)) {
			return true;
		}
		return false;
	}

	public static void setVersionCode(int version_code) {
		Manager.fileSpEditor.putInt("version_code", version_code);
	}

	// 判断电话号码格式
	public static boolean isPhoneNumberValid(String phoneNumber) {
		// Only the length is checked, so any 11 characters pass; null throws.
		if (phoneNumber.length() == 11) {
			return true;
		} else {
			return false;
		}
	}

	// 一个sessionId存活的时间
	private static final long sessionTimeInterval = 10 * 60 * 1000;

	public static String getSessionId() {
		String sessionId = Manager.appInfoSp.getString("sessionId", "");
		// 如果时间没过期则返回上一次的sessionid
		if (!sessionId.equals("")) {
			long createTime = Manager.appInfoSp.getLong("sessionIdCreateTime",
					0);
			// Age counts from creation and reading does not renew it: an id made at time t is
			// returned at t + 9 minutes but replaced at t + 10 minutes.
			if (System.currentTimeMillis() - createTime < sessionTimeInterval) {
				return sessionId;
			}
		}
		// A new random id and its creation time are stored in two separate commits.
		sessionId = String.valueOf(UUID.randomUUID());
		Manager.appInfoSpEditor.putString("sessionId", sessionId).commit();
		Manager.appInfoSpEditor.putLong("sessionIdCreateTime",
				System.currentTimeMillis()).commit();

		return sessionId;
	}

	// 判断店铺列表是否改变了 true 改变了 false 没改变
	public static boolean isStoreListChanged() {
		return Manager.appInfoSp.getBoolean("storeListChanged", false);
	}

	// 设置店铺列表是否改变标志
	public static void setStoreListChanged(boolean storeListChanged) {
		Manager.appInfoSpEditor.putBoolean("storeListChanged", storeListChanged)
				.commit();
	}

	public static boolean isTopActivity(Context context) {
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// Only the top task is requested, and true means its top activity belongs to this app's
		// package.
		List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			// 应用程序位于堆栈的顶层
			if (packageName.equals(tasksInfo.get(0).topActivity
					.getPackageName()))
				return true;
		}
		return false;

	}

	public static boolean isPaceageExist(Context context, String pacageName) {
		if (pacageName == null || "".equals(pacageName))
			return false;
		try {
			// GET_UNINSTALLED_PACKAGES lets the lookup also find apps uninstalled with their data
			// kept; any NameNotFoundException means not present.
			context.getPackageManager().getApplicationInfo(pacageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	public static boolean checkBankCardNumber(String ccNumber) {
		int sum = 0;
		boolean alternate = false;
		// Luhn check from the rightmost digit, doubling every second digit: for "18", 8 is kept
		// and 1 doubles to 2, giving 10, so the result is true.
		for (int i = ccNumber.length() - 1; i >= 0; i--) {
			// A character that is not a digit throws NumberFormatException; an empty string sums
			// to 0 and returns true.
			int n = Integer.parseInt(ccNumber.substring(i, i + 1));
			if (alternate) {
				n *= 2;
				if (n > 9) {
					// For a doubled digit from 10 to 18 this equals the sum of its digits, such as
					// 14 → 4 + 1 = 5.
					n = (n % 10) + 1;
				}
			}
			sum += n;
			alternate = !alternate;
		}
		return (sum % 10 == 0);
	}

	// 获取RelativeLayout的背景
	public static int getRelativeLayoutBackground(int position) {
		int drawable = 0;
		// Cycles through four backgrounds by position, so position 5 gives yellow; a negative
		// position has a negative remainder, hits default and returns 0.
		switch (position % 4) {
		case 0:
			drawable = R.drawable.market_itembg_green;
			break;

		case 1:
			drawable = R.drawable.market_itembg_yellow;
			break;
		case 2:
			drawable = R.drawable.market_itembg_red;
			break;
		case 3:
			drawable = R.drawable.market_itembg_blue;
			break;
		default:
			break;
		}
		return drawable;
	}

	// 获取ImageView的背景
	public static int getImageIconBackground(String merchent_category) {
		int drawable = 0;

		// Matching is exact on the label text; unmatched labels return 0 and a null label throws.
		if (merchent_category.equals("美食")) {
			drawable = R.drawable.category_icon_food;
		} else if (merchent_category.equals("休闲")) {
			drawable = R.drawable.category_icon_ralaxation;

		} else if (merchent_category.equals("娱乐")) {
			drawable = R.drawable.category_icon_amusement;

		} else if (merchent_category.equals("生活")) {
			drawable = R.drawable.category_icon_life;

		} else if (merchent_category.equals("汽车")) {
			drawable = R.drawable.category_icon_car;

		} else if (merchent_category.equals("购物")) {
			drawable = R.drawable.category_icon_shopping;

		} else if (merchent_category.equals("旅行")) {
			drawable = R.drawable.category_icon_travelling;

		} else if (merchent_category.equals("健康")) {
			drawable = R.drawable.category_icon_health;

		}

		return drawable;
	}

	// 获取服务类型
	public static String getServiceName(int service_type) {
		String s;
		switch (service_type) {
		case 0:
			s = "全部商户";
			break;
		case 2:
			s = "积分";
			break;
		case 3:
			s = "代金券";
			break;
		case 4:
			s = "汇币";
			break;

		case 5:
			s = "储值卡";
			break;

		case 7:
			s = "返券";
			break;
		// Types without a case, such as 1 or 6, get the same text as 0.
		default:
			s = "全部商户";
			break;
		}

		return s;

	}

	// 通过Category_id 去匹配列表中的分类位置
	public static int getCategoryPosition(ArrayList<Category> category,
			long category_id) {
		// Null or empty lists give -1, while an id of -1 or an id absent from the list gives 1.
		if (category == null || category.size() == 0) {
			return -1;
		} else if (category_id != -1) {
			// 判断id在列表中的位置

			for (int i = 0; i < category.size(); i++) {
				if (category.get(i).getId() == category_id) {
					return i;
				}
			}
			return 1;
		} else {
			return 1;
		}

	}

	// 通过Category_name 去匹配列表中的分类位置
	public static int getCategoryPosition(ArrayList<Category> category,
			String category_name) {
		// Null or empty lists and unmatched names all give 0; a category whose label is null
		// throws.
		if (category == null || category.size() == 0) {
			return 0;
		} else {

			// 判断name在列表中的位置

			for (int i = 0; i < category.size(); i++) {
				if (category.get(i).getLabel().equals(category_name)) {
					return i;
				}
			}
			return 0;
		}

	}

	public static int getServiceType(String serviceName) {
		// Name-to-type lookup with its own set of names; unlisted names, including several that
		// getServiceName produces, give -1.
		if (serviceName.equals("全部商户")) {
			return 0;
		} else if (serviceName.equals("打折优惠")) {
			return 1;
		} else if (serviceName.equals("会员卡")) {
			return 15;
		} else if (serviceName.equals("代金券")) {
			return 3;
		} else if (serviceName.equals("储值卡")) {
			return 5;
		} else {
			return -1;
		}
	}

	// 获取支付渠道
	public static String getPayChannel(int channel) {
		String str_channel = "";

		// Channels 4 and 7 share one label, and unknown channels give an empty string.
		switch (channel) {
		case 16:
			str_channel = "汇币支付";
			break;
		case 13: {
			str_channel = "微信支付";
		}
			break;

		case 7: {
			str_channel = "支付宝支付";
		}
			break;
		case 4: {

			str_channel = "支付宝支付";
		}
			break;
		case 10: {
			str_channel = "银联支付";
		}
			break;

		default:
			break;
		}

		return str_channel;

	}

	// 返回String类型的数
	public static String getNumberFormat(double num) {
		// The number instance uses the default locale, so grouping separators appear and at most
		// three fraction digits are kept: 1234.5678 shows as "1,234.568" in an English locale.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(0);
		return format.format(num);

	}

	// 监测输入框输入的是否含有特殊字符
	public static boolean CheckSpecialData(String data) {
		// Returns true at the first listed symbol found; characters outside this list, such as
		// '.', '-' or '/', are allowed.
		String str_special[] = new String[] { "$", "@", "!", "%", "&", "(",
				")", "?", "*", "~", "#", "^", ";", "\\", "<", ">", ",", "[",
				"]", "{", "}", ":" };

		for (int i = 0; i < str_special.length; i++) {
			if (data.contains(str_special[i])) {
				return true;
			}

		}

		return false;
	}

	// 匹配支付标识对应列表中的位置
	public static int getChoosePosition(int channel) {
		// Maps 16 → 0, 13 → 1, 4 → 2 and 10 → 3; every other channel, 7 included, gives -1.
		int position = -1;
		if (channel == 16) {
			position = 0;
		} else if (channel == 4) {
			position = 2;
		} else if (channel == 10) {
			position = 3;
		} else if (channel == 13) {

			position = 1;
		}
		return position;
	}

	// 获取在categoies中name的 子分类
	public static ArrayList<Category> getChildCategory(String name,
			ArrayList<Category> categories) {
		ArrayList<Category> childCategories = new ArrayList<Category>();
		if (categories == null || categories.size() == 0) {
			return childCategories;
		}

		for (int i = 0; i < categories.size(); i++) {

			// Takes the first parent whose label equals name; a null name throws, and no match
			// returns the new empty list.
			if (name.equals(categories.get(i).getLabel())) {
				childCategories = categories.get(i).getChild_categories();
				break;
			}

		}
		return childCategories;

	}

	// 将categories中的所有热门分类结合取出
	public static ArrayList<Category> getHotCategory(
			ArrayList<Category> categories) {
		ArrayList<Category> hotCategories = new ArrayList<Category>();
		if (categories == null || categories.size() == 0) {
			return hotCategories;
		}

		if (categories != null) {
			// Only two levels are searched, and each hot parent is added before its hot children,
			// keeping list order.
			for (Category parentCategory : categories) {

				if (parentCategory.isHot()) {
					hotCategories.add(parentCategory);
				}
				if (parentCategory.getChild_categories() != null) {
					for (Category chlidCategory : parentCategory
							.getChild_categories()) {
						if (chlidCategory.isHot()) {
							hotCategories.add(chlidCategory);
						}
					}
				}

			}

		}
		return hotCategories;

	}

	// 获取子分类的父分类
	public static Category getParentCategory(ArrayList<Category> categories,
			Category chlidCategory) {
		Category parentCategory = null;
		if (categories == null || categories.size() == 0) {
			return parentCategory;
		}
		if (categories != null) {
			for (Category parent : categories) {
				// Parents with id -1 are skipped; the first parent holding a child with the same
				// id is returned, otherwise null.
				if (parent.getId() == -1) {
					continue;
				}
				ArrayList<Category> child_Categories = parent
						.getChild_categories();
				if (child_Categories != null) {
					for (Category item : child_Categories) {
						if (item.getId() == chlidCategory.getId()) {
							parentCategory = parent;
							return parentCategory;
						}
					}
				}

			}

		}
		return parentCategory;

	}

	/*
	 * 获取时间差 不是同一天或时间差大于24h返回日期 小于24大于1h返回几小时前 小于1h大于1m返回******分钟前 小于1m返回*****秒前
	 */
	public static String getTimeDiff(String strCreateTime) {
		String timeText;
		try {

			// Input must match "yyyy-MM-dd HH:mm"; a new formatter is built per call.
			SimpleDateFormat FYMDHM = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = FYMDHM.parse(strCreateTime);

			Date dnow = Calendar.getInstance().getTime();
			long diff = dnow.getTime() - date.getTime();

			// getDate is the day of the month, so when the days differ only the "yyyy-MM-dd" part
			// is shown.
			if (dnow.getDate() != date.getDate()) {
				timeText = FYMDHM.format(date);
				if (timeText.contains(" ")) {
					timeText = timeText.substring(0, timeText.indexOf(" "));
				}
			} else if (diff > 24 * 60 * 60 * 1000) {
				timeText = FYMDHM.format(date);
				if (timeText.contains(" ")) {
					timeText = timeText.substring(0, timeText.indexOf(" "));
				}
			} else if (diff > 60 * 60 * 1000) {
				// Floors whole hours: a difference of 5,400,000 ms (1.5 h) shows "1小时前".
				int hour = (int) Math.floor(diff / (3600 * 1000f));
				timeText = hour + "小时前";
			} else if (diff > 60 * 1000) {
				// A difference of 150,000 ms shows "2分钟前".
				int minute = (int) Math.floor(diff / (60 * 1000));
				timeText = minute + "分钟前";
			} else {
				int second = (int) Math.floor(diff / (1000));

				timeText = second + "秒前";

			}

		} catch (ParseException e) {
			// On parse failure the input's text before its first space is returned.
			timeText = strCreateTime;
			if (timeText.contains(" ")) {
				timeText = timeText.substring(0, timeText.indexOf(" "));
			}
			e.printStackTrace();
		}
		return timeText;
	}

	// 打开照相机并保存照片
	public static void openCameraAndSavePhoto(String fileName, Context context,
			int requestCode) {

		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera app is asked to write the photo to this path via EXTRA_OUTPUT; context must
		// be an Activity, and the result arrives under requestCode.
		File file = new File(fileName);

		Uri imageUri = Uri.fromFile(file);

		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		((Activity) context).startActivityForResult(openCameraIntent,
				requestCode);
	}

	public static String getWebViewUrl(String baseUrl,
			BasicNameValuePair... params) {
		// When StringUtil.isNotNull rejects baseUrl, the method returns an empty string.
		if (StringUtil.isNotNull(baseUrl)) {
			StringBuffer sb = new StringBuffer(baseUrl);
			// A base that already has a query gets '&', otherwise '?'.
			if (baseUrl.indexOf('?') != -1) {
				sb.append('&');
			} else {
				sb.append('?');
			}

			ArrayList<String> alName = new ArrayList<String>();
			HashMap<String, String> maps = new HashMap<String, String>();

			String strClientInfo = Manager.getClientInfo();
			alName.add("client_info");
			maps.put("client_info", strClientInfo);

			alName.add("access_token");
			maps.put("access_token", MyUtil.getAccess_Token());
			alName.add("app_key");
			maps.put("app_key", "YOUR_APP_KEY");
			alName.add("signature");
			maps.put("signature", MyUtil.getSignature());

			for (BasicNameValuePair nv : params) {
				// Null pairs and blank values are skipped; a pair whose value is null throws.
				if (nv == null || nv.getValue().trim().equals("")) {
					continue;
				}
				alName.add(nv.getName());
				maps.put(nv.getName(), nv.getValue());
			}

			StringBuffer sbParams = new StringBuffer();
			// Names are sorted so the signed string is in a fixed order: with an extra ("id","7")
			// the order is access_token, app_key, client_info, id, signature.
			Collections.sort(alName);
			for (String name : alName) {
				// Values are appended without URL encoding; a repeated name appears twice with the
				// map's last value.
				sbParams.append(name).append('=').append(maps.get(name))
						.append('&');
			}

			if (sbParams.length() > 1) {
				sbParams.deleteCharAt(sbParams.length() - 1);
			}
			sb.append(sbParams);

			// The sign is the uppercase result of StringUtil.MD5 over the sorted query string
			// followed by the fixed secret string, and only the sign is URL-encoded.
			String needMd5Str = sbParams.toString() + "YOUR_CLIENT_SECRET";
			sb.append("&sign=").append(
					URLEncoder.encode(StringUtil.MD5(needMd5Str).toUpperCase()));
			return sb.toString();
		}
		return "";
	}

	public static void dealRequestResult(Context context, String resultCode) {
		if (StringUtil.isNotNull(resultCode)) {
			// Either of these two codes logs out and opens LoginAct with request code 50; context
			// must be an Activity.
			if (resultCode.equals("20003") || resultCode.equals("10008")) {
				logout();
				((Activity) context).startActivityForResult(new Intent(context,
						LoginAct.class), 50);
			}
		}
	}

	// 计算缩放比例进行缩放 并截取中间部分区域
	public static Bitmap cuttingBitmap1(Bitmap bitmap, int des_w, int des_h) {

		int w = bitmap.getWidth(); // 得到图片的宽，高
		int h = bitmap.getHeight();

		// 计算缩放比例
		double scale_h = (double) des_h / h;
		double scale_w = (double) des_w / w;

		// The larger ratio makes the scaled image cover the target in both directions: 400×300 to
		// 200×200 uses 0.667, giving 267×200.
		double sizeScale = scale_w > scale_h ? scale_w : scale_h;

		Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, (int) Math.round(w * sizeScale),
				(int) Math.round(h * sizeScale), false);

		w = bitmap1.getWidth(); // 得到图片的宽，高
		h = bitmap1.getHeight();

		// The centered window is then cut out, at x = (267 − 200) / 2 = 33 and y = 0 in that
		// example.
		return Bitmap.createBitmap(bitmap1, (w - des_w) / 2, (h - des_h) / 2,
				des_w, des_h, null, false);

	}

	/**
	 * 截取中间部分区域<BR>
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap cuttingBitmap(Bitmap bitmap) {
		if (null == bitmap || bitmap.getWidth() <= 0) {
			return null;
		}
		Bitmap retBitmap = null;
		int w = bitmap.getWidth();      // 得到图片的宽，高
		int h = bitmap.getHeight();

		// The square side is the shorter edge: 400×300 gives side 300, x offset 50 and y offset 0.
		int wh = w > h ? h : w;         // 裁切后所取的正方形区域边长
						
		int retX = w > h ? (w - h) / 2 : 0; // 基于原图，取正方形左上角x坐标
		int retY = w > h ? 0 : (h - w) / 2;
		
		try {
			// An OutOfMemoryError leaves the result null.
			retBitmap = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
		} catch (OutOfMemoryError e) {
			
		}

		return retBitmap;
	}

	/**
	 * Formats the current time in the default locale with the given pattern.
	 */
	public static String getFormatDateStr(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date());
	}

	// 将string格式的时间转化为Date型的时间
	public static Date StringToDate(String dateStr, String format) {
		SimpleDateFormat dd = new SimpleDateFormat(format);
		Date date = null;
		try {
			// A parse failure leaves the result null after printing the trace.
			date = dd.parse(dateStr);

		} catch (ParseException e) {

			e.printStackTrace();
		}
		return date;

	}

	// 为银行卡账号中每四位添加一个空格
	public static String getSpaceString(String account) {
		if (account == null || account.equals("")) {
			return account;
		}
		StringBuffer sb = new StringBuffer();
		// The input is trimmed first, and a space follows every fourth character, including the
		// last group: "12345678" becomes "1234 5678 ".
		char[] chars = account.trim().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			sb.append(chars[i]);
			if ((i + 1) % 4 == 0) {
				sb.append(" ");
			}
		}
		account = sb.toString();
		return account;
	}

	// 设置推送的别名和tag
	public static void setPushMessages(Context context) {
		// Tags combine the chosen city code with a login marker.
		final Set<String> tags = new HashSet<String>();
		tags.add(AreaHelper.getChooseCityCode());

		if (MyUtil.isLogined()) {
			tags.add("login_user");
			// A logged-in user's alias is the stored key with hyphens removed, so it stays the
			// same across calls.
			JPushInterface.setAliasAndTags(context, MyUtil.getLoginMd5Key()
					.replaceAll("-", ""), tags);
		} else {
			tags.add("un_login_user");
			// A user who is not logged in gets a new random alias on every call.
			JPushInterface.setAliasAndTags(context, UUID.randomUUID()
					.toString().replaceAll("-", ""), tags);
		}
	}

	// 判断是否为汉字
	public static boolean isChinese(char word) {
		final int k = word;
		// Both the lower bound and the CJK_UNIFIED_IDEOGRAPHS block test must hold.
		if (k >= 19968 && Character.UnicodeBlock.of(word) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {// 判断是否是中文
			return true;
		}
		return false;
	}

	// 判断是否含有汉字
	public static boolean chontainsChinese(String s) {

		// Null or blank text is false; the loop stops at the first matching character.
		if (s == null || "".equals(s.trim())) {
			return false;
		}
		boolean result = false;
		for (int i = 0; i < s.length(); i++) {
			result = isChinese(s.charAt(i));
			if (result) {
				return result;
			}

		}

		return result;

	}

	/**
	 * 生成中间带应用图标的二维码
	 * 
	 * @throws WriterException
	 */
	public static Bitmap cretaeQRBitmap(Context context, String content)
			throws WriterException {

		final int IMAGE_HALFWIDTH = 20;

		Bitmap mBitmap = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.ic_launcher)).getBitmap();

		// 这里是变大2倍，根据要生成的二维码的大小和需要插入的图标的大小进行调整

		Matrix m = new Matrix();

		// Scales the launcher icon to about 2 × 20 = 40 pixels per side, matching the hole cut
		// into the code.
		float sx = (float) 2 * IMAGE_HALFWIDTH / mBitmap.getWidth();

		float sy = (float) 2 * IMAGE_HALFWIDTH / mBitmap.getHeight();

		m.setScale(sx, sy);

		// 重新构造一个40*40的图片

		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
				mBitmap.getHeight(), m, false);

		MultiFormatWriter writer = new MultiFormatWriter();

		// The QR code is requested at 444×444, and the loop uses the size the matrix reports.
		BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 444,
				444);

		int width = matrix.getWidth();

		int height = matrix.getHeight();

		// 二维矩阵转为一维像素数组

		int halfW = width / 2;

		int halfH = height / 2;

		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {

			for (int x = 0; x < width; x++) {

				// The center window is open on both ends: with halfW 222, x runs from 203 to 241,
				// mapping to icon columns 1 to 39, which stay inside the 40-pixel icon.
				if (x > halfW - IMAGE_HALFWIDTH && x < halfW + IMAGE_HALFWIDTH
						&& y > halfH - IMAGE_HALFWIDTH
						&& y < halfH + IMAGE_HALFWIDTH) {

					pixels[y * width + x] = mBitmap.getPixel(x - halfW
							+ IMAGE_HALFWIDTH, y - halfH + IMAGE_HALFWIDTH);

				} else {

					// Dark modules become opaque black; every other pixel keeps the array's
					// default 0, which is transparent in ARGB_8888.
					if (matrix.get(x, y)) {

						pixels[y * width + x] = 0xff000000;

					}
				}

			}

		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap;

	}

	// 分化为元
	public static String changeF2Y(long amount) {
		// Divides cents by 100 exactly: 12345 gives "123.45", 150 gives "1.5" and 100 gives "1";
		// division by 100 always ends, so it never throws.
		return BigDecimal.valueOf(amount).divide(new BigDecimal(100))
				.toString();

	}

	public static Double sub(Double v1, Double v2) {
		// Going through each Double's decimal text avoids binary rounding: 0.3 − 0.1 gives 0.2,
		// where plain double subtraction gives 0.19999999999999998; null arguments throw.
		BigDecimal b1 = new BigDecimal(v1.toString());
		BigDecimal b2 = new BigDecimal(v2.toString());
		return Double.valueOf(b1.subtract(b2).doubleValue());
	}

}
