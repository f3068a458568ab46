/*
 * Shows a scrolling feed of posts, each from a shop, with a header for the totals, pull-down
 * refresh, paging from the footer, likes, reviews, pictures and sharing. getServiceData fetches
 * one page on Manager.singleThread and posts the result to handler. handler passes good results to
 * updateViews, which either replaces or extends fans and then redraws MyAdapter. isRefresh,
 * isLoadingMore and currentPageIndex are shared by the refresh callbacks, onActivityResult and the
 * handler, and decide whether a page replaces or extends the list. loveList keeps the ids the user
 * liked since the last refresh, so recycled rows still show those likes.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.Share;
import cn.sharesdk.onekeyshare.ShareContentCustomizeDemo;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.database.MyDatabaseOperation;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.FunList;
import com.bratetra.sellerix.bean.FunList.Fan;
import com.bratetra.sellerix.bean.FunList.Fan.Picture;
import com.bratetra.sellerix.bean.FunList.Fan.Review;
import com.bratetra.sellerix.bean.FunList.Fan.User;
import com.bratetra.sellerix.bean.FunList.Info;
import com.bratetra.sellerix.mUI.FunSingleBigDialog;
import com.bratetra.sellerix.mUI.MyGridView;
import com.bratetra.sellerix.mUI.MyShareDialog;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.mUI.PullToRefreshView.OnFooterRefreshListener;
import com.bratetra.sellerix.mUI.PullToRefreshView.OnHeaderRefreshListener;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.FunApiService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * The activity is its own click listener for the back button and its own header and footer
 * listener for mPullToRefreshView. The footer listener is attached only while the server reports
 * more pages.
 */
public class FunAct extends BaseAct implements OnClickListener,
		OnFooterRefreshListener, OnHeaderRefreshListener {

	/**
	 * These are the message codes getServiceData sends to handler: 100 carries a FunList in obj,
	 * and -100 means the service returned null.
	 */
	protected static final int MSG_SERVICEDATA_OK = 100;
	protected static final int MSG_SERVICEDATA_ERROR = -100;
	/**
	 * The side of one grid thumbnail in density-independent units. It sets both the grid column
	 * width and each thumbnail's size.
	 */
	private static final int FUN_LIST_PIC_WIDTH = 75;// 趣吧推荐列表小图大小
	ImageLoader imageLoader;
	FunList funList;
	/**
	 * Holds every row loaded so far and backs MyAdapter. A header refresh clears it, and each good
	 * page is appended to it.
	 */
	ArrayList<Fan> fans = new ArrayList<Fan>();
	/**
	 * Holds only the rows of the most recent page, taken from funList before they are appended to
	 * fans.
	 */
	ArrayList<Fan> moredataList = new ArrayList<Fan>();
	ListView listView;
	MyAdapter adapter;
	PullToRefreshView mPullToRefreshView;
	TextView tv_recommendNum, tv_funNum;
	ImageView img_shop, img_bg;
	FunSingleBigDialog funBigImageDailog;
	/**
	 * Holds the ids of posts liked during this session. getView re-applies the +1 count and the
	 * selected state for these ids, because fans still holds the server's old counts. It is
	 * cleared on header refresh, when fresh data arrives.
	 */
	ArrayList<Long> loveList = new ArrayList<Long>();
	/**
	 * This flag and isRefresh tell the handler and updateViews which pull animation to finish.
	 * isRefresh also tells updateViews to clear fans before appending.
	 */
	private boolean isLoadingMore = false;
	private boolean isRefresh = false;
	/**
	 * The page requested next. It starts at 1, is set back to 1 by refresh and onActivityResult,
	 * and is incremented by onFooterRefresh before each fetch.
	 */
	private int currentPageIndex = 1;

	Bitmap defualtBg;// 默认背景图
	Bitmap defualtShop;// 默认商家小图
	Bitmap defualtPostPic;// 默认列表图片
	WindowManager windowManager;
	int width;
	private MyShareDialog shareDialog;
	private String platform;

	/**
	 * Created as a field of the activity, so handleMessage runs on the thread that built the
	 * activity, where the views can be touched. It receives messages posted from the Runnable in
	 * getServiceData.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				MyUtil.dismisProgressDialog();
				funList = (FunList) msg.obj;
				// An error_code of "0" counts as success. Any other code finishes whichever pull
				// animation is active, passes the code to MyUtil.dealRequestResult and shows the
				// server's description.
				if (funList.getError_code().equals("0")) {
					updateViews();
				} else {
					// Both flags are reset here as well as in updateViews, so a failed page never
					// leaves a pull animation spinning or a flag stuck at true.
					if (isLoadingMore) {
						isLoadingMore = false;
						mPullToRefreshView.onFooterRefreshComplete();
					}
					if (isRefresh) {
						isRefresh = false;
						mPullToRefreshView.onHeaderRefreshComplete();
					}
					MyUtil.dealRequestResult(FunAct.this,
							funList.getError_code());
					mToast.showToast(funList.getError_description());
				}
				break;
			case MSG_SERVICEDATA_ERROR:
				MyUtil.dismisProgressDialog();
				if (isLoadingMore) {
					isLoadingMore = false;
					mPullToRefreshView.onFooterRefreshComplete();
				}
				if (isRefresh) {
					isRefresh = false;
					mPullToRefreshView.onHeaderRefreshComplete();
				}
				mToast.showToast("请求服务器失败...");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fun);
		windowManager = this.getWindowManager();
		imageLoader = ImageLoader.getInstance();
		// The screen width in pixels. It is sent to the service with each page request and used as
		// the width of the share dialog.
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		MyApplication.initImageLoader(this);
		initViews();
	}

	/**
	 * Any positive resultCode from an activity started here reloads page 1 as a refresh, whatever
	 * the request code (10 for the shop, 1 for reviews, 50 for login). This lets likes, reviews
	 * and login state picked up elsewhere appear in the list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode > 0) {
			MyUtil.showProgressDialog(this, "", true);
			isRefresh = true;
			currentPageIndex = 1;
			getServiceData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initViews() {
		// Calls addMyFan with the current user name before the list is built.
		MyDatabaseOperation.getInstance(this).addMyFan(MyUtil.getUserName());
		findViewById(R.id.fun_img_back).setOnClickListener(this);

		BitmapDrawable bdBg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_launcher);// 默认背景图
		defualtBg = bdBg.getBitmap();

		BitmapDrawable bdShop = (BitmapDrawable) getResources().getDrawable(
				R.drawable.default_listitem_img);// 默认商家小图
		defualtShop = bdShop.getBitmap();

		BitmapDrawable bdPostPic = (BitmapDrawable) getResources().getDrawable(
				R.drawable.default_listitem_img);// 默认发帖小图
		defualtPostPic = bdPostPic.getBitmap();

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.fun_pull_refresh_view);
		listView = (ListView) findViewById(R.id.fragFun_listView);
		// The head view scrolls with the list. It has to be added before setAdapter so the
		// ListView wraps the adapter to include it.
		View head = View.inflate(this, R.layout.list_head_fun, null);
		img_bg = (ImageView) head.findViewById(R.id.fragFun_img_bg);
		img_shop = (ImageView) head.findViewById(R.id.fragFun_img_shop);
		tv_recommendNum = (TextView) head.findViewById(R.id.fragFun_tv_recommendNum);
		tv_funNum = (TextView) head.findViewById(R.id.fragFun_tv_funNum);
		// The shop block inside the header is hidden, but img_shop is still loaded in updateViews.
		head.findViewById(R.id.fragFun_layout_shop).setVisibility(View.GONE);
		listView.addHeaderView(head);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		MyUtil.showProgressDialog(this, "", true);
		getServiceData();
	}

	@Override
	protected void updateViews() {
		// Info may be absent, and then the header's images and counts keep their previous values.
		Info info = funList.getInfo();
		if (info != null) {
			String strBg = info.getBackgroud();
			long postNum = info.getPost_num();
			long fanNum = info.getFan_num();
			String strShopImg = info.getAvator();

			ImageLoader.getInstance().displayImage(strBg, img_bg,
					new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisc(true).build());

			ImageLoader.getInstance().displayImage(strShopImg, img_shop,
					new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisc(true).build());
			tv_recommendNum.setText(String.valueOf(postNum));
			tv_funNum.setText(String.valueOf(fanNum));
		}

		// Paging works in steps. A refresh clears fans and loveList first, the new page is
		// appended, and the footer listener is attached only when next_cursor is non-zero. When it
		// is null, pulling the footer no longer loads more.
		moredataList = funList.getFans();
		if (isRefresh) {
			fans.clear();
			loveList.clear();
			isRefresh = false;
			mPullToRefreshView.onHeaderRefreshComplete();
		}
		if (isLoadingMore) {
			isLoadingMore = false;
			mPullToRefreshView.onFooterRefreshComplete();
		}
		// With next_cursor 0 the footer listener is set to null, so onFooterRefresh cannot run
		// again until a later page reports a non-zero cursor.
		if (funList.getNext_cursor() != 0) {
			mPullToRefreshView.setOnFooterRefreshListener(this);
		} else {
			mPullToRefreshView.setOnFooterRefreshListener(null);
		}
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// For a page 2 result this appends to the rows of page 1. After a refresh it fills the
		// list that was just cleared.
		fans.addAll(moredataList);
		if (fans == null || fans.size() <= 0) {
			mToast.showToast("暂无数据");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void getServiceData() {
		// The network call runs inside the Runnable, and its only output is the Message sent to
		// handler. The page number is read when run executes, not when the task is queued.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				FunList result = FunApiService.getInstance().getFunList(width,
						currentPageIndex);

				Message msg = new Message();
				// Starts as the error message and switches only when the service returned a list.
				// The handler then takes the list from msg.obj.
				msg.what = MSG_SERVICEDATA_ERROR;
				if (result != null) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fun_img_back:
			finish();
			break;
		}
	}

	/**
	 * Binds each Fan in fans to a row of item_fun_list. It sets the shop, time, title, text, share
	 * card, likes, up to two reviews and either one large picture or a grid of thumbnails. Every
	 * branch sets visibility both ways because convertView may still carry the state of another
	 * post.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fans.size();
		}

		@Override
		public FunList.Fan getItem(int position) {
			return fans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the post ids, not positions, so a ListView item-click id would identify
			// the post.
			return fans.get(position).getId();
		};

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// When convertView is reused, the child views found earlier come from its ViewHolder
			// tag instead of another round of findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(FunAct.this, R.layout.item_fun_list,
						null);
				// 商家头像
				holder.img_shop = (ImageView) convertView
						.findViewById(R.id.item_funList_img_shop);
				// 分享图片
				holder.img_share = (ImageView) convertView
						.findViewById(R.id.item_funlist_share_img);
				// 商家名称
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.item_funList_tv_name);
				// 正文
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.item_funList_tv_content);
				holder.tv_contentAll = (TextView) convertView
						.findViewById(R.id.item_funList_tv_contentAll);// 展开全部
				holder.tv_loveNum = (TextView) convertView
						.findViewById(R.id.item_funList_tv_loveNum);
				holder.tv_lovers = (TextView) convertView
						.findViewById(R.id.item_funList_tv_loveUser);
				holder.tv_review1Name = (TextView) convertView
						.findViewById(R.id.item_funList_tv_review1Name);
				holder.tv_review2Name = (TextView) convertView
						.findViewById(R.id.item_funList_tv_review2Name);
				holder.tv_reviewAll = (TextView) convertView
						.findViewById(R.id.item_funList_tv_reviewsAll);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.item_funList_tv_time);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.item_funList_tv_title);
				holder.tv_share = (TextView) convertView
						.findViewById(R.id.item_funlist_share_tv);
				holder.layout_review = (LinearLayout) convertView
						.findViewById(R.id.item_funList_layout_review);
				holder.gridView = (MyGridView) convertView
						.findViewById(R.id.item_funList_gd);
				holder.layout_loveBtn = (LinearLayout) convertView
						.findViewById(R.id.item_funList_layout_loveBtn);
				holder.layout_reviewBtn = (LinearLayout) convertView
						.findViewById(R.id.item_funList_layout_reviewBtn);
				holder.layout_share = (LinearLayout) convertView
						.findViewById(R.id.item_funlist_layout_share);
				holder.tv_item_share = (TextView) convertView
						.findViewById(R.id.item_funList_share);
				holder.img_single = (ImageView) convertView
						.findViewById(R.id.item_funList_img_single);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// fan is final so the click listeners below can capture this row's post. The post must
			// be taken from the current position, because a reused holder belonged to another row.
			final Fan fan = getItem(position);

			// The shop name is passed through StringUtil.getLengthString with 11 before display.
			holder.tv_name.setText(StringUtil.getLengthString(
					fan.getSegment_name(), 11));
			holder.tv_name.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunAct.this, FunShopAct.class);
					it.putExtra("segment_id", fan.getSegment_id());
					it.putExtra("shop_id", fan.getShop_id());
					startActivityForResult(it, 10);

				}
			});

			holder.tv_item_share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showShareDialog(fan);
				}
			});

			// When getTimeDiff gives a null or empty string, the time view is hidden rather than
			// left showing text from a recycled row.
			String strTime = MyUtil.getTimeDiff(fan.getCreate_time());
			holder.tv_time.setText(strTime);
			if (StringUtil.isNotNull(strTime)) {
				holder.tv_time.setText(strTime);
				holder.tv_time.setVisibility(View.VISIBLE);
			} else {
				holder.tv_time.setVisibility(View.GONE);
			}
			imageLoader.displayImage(fan.getLogo(), holder.img_shop,
					new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisc(true).build());
			holder.img_shop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunAct.this, FunShopAct.class);
					it.putExtra("segment_id", fan.getSegment_id());
					it.putExtra("shop_id", fan.getShop_id());
					startActivityForResult(it, 10);
				}
			});

			String strTitle = fan.getTitle();
			holder.tv_title.setText(strTitle);
			if (StringUtil.isNotNull(strTitle) && !strTitle.equals("")) {
				holder.tv_title.setText(strTitle);
				holder.tv_title.setVisibility(View.VISIBLE);
			} else {
				holder.tv_title.setVisibility(View.GONE);
			}

			final String strContent = fan.getContent();
			final ViewHolder holder1 = holder;
			if (StringUtil.isNotNull(strContent) && !strContent.equals("")) {
				holder.tv_content.setVisibility(View.VISIBLE);
				// Text longer than 24 characters is cut to its first 23 characters plus "...", and
				// the toggle is shown. For example, 30 characters display as characters 0–22
				// followed by "...". Text of 24 characters or fewer is shown whole and the toggle
				// is hidden.
				if (strContent.length() > 24) {
					holder.tv_content.setText(strContent.substring(0, 23)
							+ "...");
					holder.tv_contentAll.setVisibility(View.VISIBLE);
					holder.tv_contentAll.setText("全文");
					holder.tv_contentAll.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The toggle's own label holds the state. "全文" expands to the
									// full text and turns the label into "收起". Any other label
									// collapses the text back to the same 23-character cut.
									if (holder1.tv_contentAll.getText().equals("全文")) {
										holder1.tv_contentAll.setText("收起");
										holder1.tv_content.setText(strContent);
									} else {
										holder1.tv_content.setText(strContent
												.substring(0, 23) + "...");
										holder1.tv_contentAll.setText("全文");
									}
								}
							});
				} else {
					holder.tv_content.setText(strContent);
					holder.tv_contentAll.setVisibility(View.GONE);
				}
			} else {
				holder.tv_content.setVisibility(View.GONE);
				holder.tv_contentAll.setVisibility(View.GONE);
			}
			

			// Type 1 posts are link shares. They hide the body text, show a card with content_logo
			// and the title, put a fixed caption in the title view, and open content as the
			// "str_url" of ActivityDetailAct.
			if (fan.getType() == 1) {
				holder.layout_share.setVisibility(View.VISIBLE);
				holder.tv_content.setVisibility(View.GONE);
				holder.tv_contentAll.setVisibility(View.GONE);
				imageLoader.displayImage(fan.getContent_logo(), holder.img_share,
						new DisplayImageOptions.Builder().cacheInMemory(true)
								.cacheOnDisc(true).build());
				holder.tv_share.setText(fan.getTitle());
				holder.tv_title.setText("分享了一个链接");
				holder.layout_share.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(FunAct.this,
								ActivityDetailAct.class);
						it.putExtra("str_url", fan.getContent());
						startActivity(it);

					}
				});
			} else {
				holder.layout_share.setVisibility(View.GONE);
			}

			// The count shown is the server's love_num. The names come from love_users joined with
			// commas, and the trailing comma is removed, so users "a" and "b" give "a,b,", which
			// becomes "a,b".
			final long loveNum = fan.getLove_num();
			holder.tv_loveNum.setText(loveNum + "赞");
			if (loveNum > 0) {
				StringBuffer sBLovers = new StringBuffer();
				for (User user : fan.getLove_users()) {
					sBLovers.append(user.getShow_name()).append(",");
				}
				holder.tv_lovers.setVisibility(View.VISIBLE);
				String strLovers = sBLovers.toString();
				if (strLovers.length() > 1) {
					holder.tv_lovers.setText(strLovers.substring(0,
							strLovers.length() - 1));
				}
			} else {
				holder.tv_lovers.setVisibility(View.GONE);
			}

			// The server's is_loved flag sets the button state first. The loveList loop below can
			// then override it for likes made since the last refresh.
			if (fan.isIs_loved()) {
				holder.layout_loveBtn.setSelected(true);
			} else {
				holder.layout_loveBtn.setSelected(false);
			}
			// A match adds this user's like locally. The count becomes loveNum + 1, the button is
			// selected, and the user's name goes in front of the list, so 3 likes by "a,b,c" show
			// as "4赞" and "me,a,b,c". With no earlier likes, only the user's name is shown.
			for (int i = 0; i < loveList.size(); i++) {
				if (loveList.get(i) == fan.getId()) {

					holder.tv_loveNum.setText(loveNum + 1 + "赞");
					holder.layout_loveBtn.setSelected(true);
					holder.tv_lovers.setVisibility(View.VISIBLE);

					if (loveNum > 0) {
						StringBuffer sBLovers = new StringBuffer();
						for (User user : fan.getLove_users()) {
							sBLovers.append(user.getShow_name()).append(",");
						}
						holder.tv_lovers.setVisibility(View.VISIBLE);
						String strLovers = sBLovers.toString();
						if (strLovers.length() > 1) {
							holder.tv_lovers.setText(MyUtil.getUserName()
									+ "," + strLovers.substring(0,
									strLovers.length() - 1));
						}
					} else {
						holder.tv_lovers.setText(MyUtil.getUserName());
					}
				}
			}

			// A selected button only shows a toast. A user who is not logged in is sent to
			// LoginAct with request 50, and that result triggers a reload through
			// onActivityResult. Otherwise funLove runs off the Handler, and a successful result
			// adds the id to loveList and updates this row just as the loop above does.
			holder.layout_loveBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (holder1.layout_loveBtn.isSelected()) {
						mToast.showToast("您已赞");
					} else {
						if (!MyUtil.isLogined()) {
							Intent it = new Intent(FunAct.this, LoginAct.class);
							startActivityForResult(it, 50);
						} else {
							MyUtil.showProgressDialog(FunAct.this, "", true);
							// This handler is local to each tap and captures holder1 and fan. Code
							// 0 carries a BaseBean, and -1 means funLove returned null. If the
							// holder has been recycled to another post by the time the reply
							// arrives, the views updated here belong to that post.
							final Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 0:
										BaseBean result = (BaseBean) msg.obj;
										MyUtil.dismisProgressDialog();
										if (result.isResult()) {
											// Recording the id lets later getView calls, including
											// those for recycled rows, keep showing the like until
											// a refresh brings server data that includes it.
											loveList.add(fan.getId());
											holder1.tv_loveNum
													.setText(loveNum + 1
															+ "赞");
											holder1.layout_loveBtn
													.setSelected(true);
											holder1.tv_lovers
													.setVisibility(View.VISIBLE);
											if (loveNum > 0) {
												StringBuffer sBLovers = new StringBuffer();
												for (User loveuser : fan
														.getLove_users()) {
													sBLovers.append(
															loveuser.getShow_name())
															.append(",");
												}
												holder1.tv_lovers
														.setVisibility(View.VISIBLE);
												String strLovers = sBLovers
														.toString();
												if (strLovers.length() > 1) {
													holder1.tv_lovers.setText(MyUtil.getUserName()
															+ ","
															+ strLovers
																	.substring(
																			0,
																			strLovers
																					.length() - 1));
												}
											} else {
												holder1.tv_lovers
														.setText(MyUtil
																.getUserName());
											}
										} else {
											mToast.showToast(result
													.getError_description());
										}
										break;
									case -1:
										MyUtil.dismisProgressDialog();
										mToast.showToast("请求服务器失败...");
										break;
									}
									super.handleMessage(msg);
								};
							};
							Manager.singleThread.execute(new Runnable() {

								@Override
								public void run() {
									BaseBean result = FunApiService
											.getInstance().funLove(fan.getId());
									Message msg = new Message();
									msg.what = -1;
									if (result != null) {
										msg.obj = result;
										msg.what = 0;
									}
									handler.sendMessage(msg);

								}
							});

						}
					}
				}
			});

			final long reviewNum = fan.getReview_num();
			// The link to all comments appears only when there are more than 2 reviews, since up
			// to two are shown inline. It opens FunReviewAct with "show" false, while the review
			// button below passes true.
			if (reviewNum > 2) {
				holder.tv_reviewAll
						.setText("查看所有" + reviewNum + "条评论");
				holder.tv_reviewAll.setVisibility(View.VISIBLE);
				holder.tv_reviewAll.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(FunAct.this,
								FunReviewAct.class);
						it.putExtra("fan", fan);
						it.putExtra("show", false);
						startActivityForResult(it, 1);
					}
				});
			} else {
				holder.tv_reviewAll.setVisibility(View.GONE);
			}

			// Only the first two reviews are rendered. Each is shown as the author's name, an
			// optional "回复" plus the target's name, five spaces, then the text, with the names
			// coloured #2b5a83. A null list and an empty list both hide the review block.
			ArrayList<FunList.Fan.Review> reviews = fan.getReviews();
			if (reviews != null) {
				holder.layout_review.setVisibility(View.GONE);
				if (reviews.size() >= 1) {
					holder.layout_review.setVisibility(View.VISIBLE);
					holder.tv_review2Name.setVisibility(View.GONE);
					Review review1 = reviews.get(0);
					User reviewUser1 = review1.getReview_user();
					User user1 = review1.getUser();
					String strReview1Name = user1.getShow_name();
					String strReview1Content = review1.getContent();
					if (reviewUser1 != null) {
						String strReview1TOName = reviewUser1.getShow_name();
						String name = strReview1Name;
						// The first review joins the names with "回复" and no spaces, so the
						// target's name starts at name.length() + 2. For author "Li" and target
						// "Wu", "Li回复Wu" colours 0–2 and 4–6.
						strReview1Name = strReview1Name + "回复"
								+ strReview1TOName;
						SpannableStringBuilder sp = new SpannableStringBuilder(
								strReview1Name + "     " + strReview1Content);
						sp.setSpan(new ForegroundColorSpan(Color
								.parseColor("#2b5a83")), 0,
								name.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						sp.setSpan(new ForegroundColorSpan(Color
								.parseColor("#2b5a83")), name
								.length() + 2, strReview1Name.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						holder.tv_review1Name.setText(sp);
					} else {
						SpannableStringBuilder sp = new SpannableStringBuilder(
								strReview1Name + "     " + strReview1Content);
						// Without a target, the coloured span runs to one past the author's name
						// and so includes the first of the five spaces.
						sp.setSpan(new ForegroundColorSpan(Color
								.parseColor("#2b5a83")), 0,
								strReview1Name.length() + 1,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						holder.tv_review1Name.setText(sp);
					}
				}

				if (reviews.size() >= 2) {
					holder.tv_review2Name.setVisibility(View.VISIBLE);
					Review review2 = reviews.get(1);
					User reviewUser2 = review2.getReview_user();
					User user2 = review2.getUser();
					String strReview2Name = user2.getShow_name();
					String strReview2Content = review2.getContent();
					if (reviewUser2 != null) {
						String strReview2TOName = reviewUser2.getShow_name();
						String name = strReview2Name;
						// The second review puts a space on each side of "回复", so the string is
						// four characters longer than the author's name before the target. For
						// "Li", "Li 回复 Wu" colours 0–2, and the second span starts at 5, which is
						// the space just before "Wu".
						strReview2Name = strReview2Name + " 回复 "
								+ strReview2TOName;
						SpannableStringBuilder sp = new SpannableStringBuilder(
								strReview2Name + "     " + strReview2Content);
						sp.setSpan(new ForegroundColorSpan(Color
								.parseColor("#2b5a83")), 0, name.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						sp.setSpan(new ForegroundColorSpan(Color
								.parseColor("#2b5a83")), name
								.length() + 3, strReview2Name
								.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						holder.tv_review2Name.setText(sp);
					} else {
						SpannableStringBuilder sp = new SpannableStringBuilder(
								strReview2Name + "     " + strReview2Content);
						sp.setSpan(new ForegroundColorSpan(Color
								.parseColor("#2b5a83")), 0,
								strReview2Name.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						holder.tv_review2Name.setText(sp);
					}

				}
			} else {
				holder.layout_review.setVisibility(View.GONE);
			}
			holder.layout_reviewBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunAct.this, FunReviewAct.class);
					it.putExtra("fan", fan);
					it.putExtra("show", true);
					startActivityForResult(it, 1);
				}
			});

			ArrayList<FunList.Fan.Picture> pics = fan.getPictures();
			// One picture is shown alone, scaled down, and tapping it opens the big-image dialog.
			// Two or more go in the grid with its own adapter. None hides both.
			if (pics != null && pics.size() > 0) {
				int size = pics.size();
				if (size == 1) {
					holder.gridView.setVisibility(View.GONE);
					holder.img_single.setVisibility(View.VISIBLE);
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.imageScaleType(ImageScaleType.EXACTLY)
							.cacheInMemory(true).cacheOnDisc(true).build();
					imageLoader.displayImage(pics.get(0).getBig_image(),
							holder.img_single, options,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									holder1.img_single
											.setImageResource(R.drawable.fun_single_default_img);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@SuppressWarnings("deprecation")
								@Override
								public void onLoadingComplete(String imageUri,
										View view, final Bitmap loadedImage) {
									// The longer side is capped at 450 and the aspect ratio kept,
									// using integer arithmetic. For example, 900×600 becomes
									// 450×300, 300×900 becomes 150×450, and 400×300 is left as it
									// is.
									if (loadedImage != null
											&& loadedImage.getWidth() > 0) {
										int oldWidth = loadedImage.getWidth();
										int oldHeigth = loadedImage.getHeight();
										int newWidth = oldWidth;
										int newHeight = oldHeigth;
										// A square image over 450 takes this branch only, because
										// the next condition requires width < height.
										if (oldWidth >= oldHeigth
												&& oldWidth > 450) {
											newWidth = 450;
											newHeight = oldHeigth * 450
													/ oldWidth;
										}
										if (oldWidth < oldHeigth
												&& oldHeigth > 450) {
											newHeight = 450;
											newWidth = oldWidth * 450
													/ oldHeigth;
										}

										// The click listener is attached only after a successful
										// load, so a picture that fails or is still loading opens
										// no dialog. The dialog receives the loaded bitmap at full
										// size, not the scaled one.
										holder1.img_single.setImageBitmap(ImageHelper
												.getMyWidthBitmap(loadedImage,
														newWidth, newHeight));
										holder1.img_single
												.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														showBigImageDialog(loadedImage);
													}
												});

									}
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				} else if (size > 1) {
					holder.img_single.setVisibility(View.GONE);
					DisplayMetrics metric = new DisplayMetrics();
					windowManager.getDefaultDisplay().getMetrics(metric);
					// FUN_LIST_PIC_WIDTH is multiplied by the density to get pixels.
					float density = metric.density;
					int padding = (int) getResources().getDimension(
							R.dimen.padding_left_fun_list_pic);
					LinearLayout.LayoutParams params;
					// Five or more pictures get a grid three columns wide, and two to four get two
					// columns. Each column is (75 + padding) × density. For example, with a
					// padding value of 10 and density 1.5, three columns are (85 × 3 × 1.5) = 382
					// pixels.
					if (size >= 5) {
						params = new LinearLayout.LayoutParams((int) ((FUN_LIST_PIC_WIDTH + padding)
								* 3 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
					} else if (size >= 2) {
						params = new LinearLayout.LayoutParams((int) ((FUN_LIST_PIC_WIDTH + padding)
								* 2 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
					} else {
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					// The column width uses only the thumbnail size, so the extra padding in the
					// grid width is left as spacing between the columns.
					holder.gridView.setColumnWidth((int) (FUN_LIST_PIC_WIDTH * density));
					holder.gridView.setLayoutParams(params);
					holder.gridView.setVisibility(View.VISIBLE);

					// A new adapter is built on every bind because the picture list differs from
					// post to post.
					GridViewAdapter adapter = new GridViewAdapter(pics);
					holder.gridView.setAdapter(adapter);
				}
			} else {
				holder.gridView.setVisibility(View.GONE);
				holder.img_single.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Caches the child views of one row, stored as the tag of convertView.
		 */
		class ViewHolder {
			LinearLayout layout_loveBtn;// 赞btn
			LinearLayout layout_reviewBtn;// 评论btn
			LinearLayout layout_share;// 分享layout
			TextView tv_loveNum;// 赞数
			TextView tv_lovers;// 点赞用户
			TextView tv_content;// 正文
			TextView tv_contentAll;// 展开正文
			TextView tv_item_share;// 分享按钮
			ImageView img_shop;
			ImageView img_share;
			ImageView img_single;
			TextView tv_name;
			TextView tv_review1Name;
			TextView tv_review2Name;
			TextView tv_reviewAll;
			TextView tv_time;
			TextView tv_title;
			TextView tv_share;
			MyGridView gridView;
			LinearLayout layout_review;
		}
	}

	/**
	 * A pull from the header asks for page 1 with isRefresh set, so updateViews replaces the list
	 * instead of appending. No progress dialog is shown because the header animation already shows
	 * progress.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isRefresh = true;
		currentPageIndex = 1;
		getServiceData();

	}

	/**
	 * The page index is advanced before the fetch. This runs only while updateViews has attached
	 * the footer listener, that is, while next_cursor is non-zero.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		currentPageIndex++;
		isLoadingMore = true;
		getServiceData();
	}

	/**
	 * The share dialog is created once and reused. Its width is set to the screen width after
	 * show, once the dialog's window is set up. The grid listener is set again on each call so
	 * that it captures the fan being shared now.
	 */
	private void showShareDialog(final Fan fan) {
		if (shareDialog == null) {
			shareDialog = new MyShareDialog(this);
		}
		shareDialog.show();
		WindowManager.LayoutParams lp_share = shareDialog.getWindow().getAttributes();
		lp_share.width = width;
		shareDialog.getWindow().setAttributes(lp_share);
		// Grid positions 0 to 4 choose the target platform, and the choice is stored in the field
		// platform before show is called.
		shareDialog
				.setOnGridViewItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						switch (pos) {
						case 0:// 微信好友
							platform = Wechat.NAME;
							break;
						case 1:// 朋友圈
							platform = WechatMoments.NAME;
							break;
						case 2:// 新浪微博
							platform = SinaWeibo.NAME;
							break;
						case 3:// QQ空间
							platform = QZone.NAME;
							break;
						case 4:// 短信
							platform = ShortMessage.NAME;
							break;
						default:
							break;
						}
						show(platform, fan);
					}
				});

	}

	/**
	 * Closes the chooser and builds a Share for one post on the chosen platform. A title or text
	 * that StringUtil.isNotNull rejects is replaced by a fixed slogan. The post's id is put into
	 * the title, site and content links, and the shop logo is used as the image.
	 */
	private void show(String platform, Fan fan) {
		if (shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		MyUtil.showProgressDialog(FunAct.this, "", true);
		Share oks = new Share(this);
		oks.setAddress("");
		String title = "关注商家资讯，随时随地享优惠";
		if (StringUtil.isNotNull(fan.getTitle())) {
			title = fan.getTitle();
		}
		oks.setTitle(title);// 标题
		oks.setTitleUrl("http://www.share-host.example/wap/app/act.jsp?from=mobile&actId="
				+ fan.getId());

		String content = "随时随地享受周边美食、娱乐、购物--优选坊！";
		if (StringUtil.isNotNull(fan.getContent())) {
			content = fan.getContent();
		}
		// text是分享文本
		oks.setText(content);

		oks.setImageUrl(fan.getLogo());
		oks.setComment("");// 我对这条分享的评论
		oks.setSite(getString(R.string.app_name));// 分享此内容的网站名称
		oks.setSiteUrl("http://www.share-host.example/wap/app/act.jsp?from=mobile&actId="
				+ fan.getId());// 网站地址
		oks.setUrl("http://www.share-host.example/wap/app/act.jsp?from=mobile&actId="
				+ fan.getId());
		// SSO is disabled before showing, and ShareContentCustomizeDemo receives the callback for
		// customising content per platform.
		oks.setPlatform(platform);
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		// The progress dialog is closed before oks.show(), so it is only visible while the Share
		// object is being configured.
		MyUtil.dismisProgressDialog();
		oks.show();
	}

	/**
	 * Shows one post's thumbnails in MyGridView. Each cell is a square ImageView with side
	 * FUN_LIST_PIC_WIDTH × density, and tapping one opens FunBigPicAct at that index with the
	 * whole picture list.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private ArrayList<FunList.Fan.Picture> pictures = new ArrayList<FunList.Fan.Picture>();

		public GridViewAdapter(ArrayList<FunList.Fan.Picture> pictures) {
			this.pictures = pictures;
		}

		@Override
		public int getCount() {
			return pictures.size();
		};

		@Override
		public FunList.Fan.Picture getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		};

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is ignored and a new ImageView is built on each call, so no cell carries
			// state over from another picture.
			final ImageView imageView = new ImageView(FunAct.this);
			DisplayMetrics metric = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metric);
			float density = metric.density;
			AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) (FUN_LIST_PIC_WIDTH * density),
					(int) (FUN_LIST_PIC_WIDTH * density));
			final Picture pic = getItem(position);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ScaleType.FIT_XY);
			// The tag holds the URL of the big image, while the cell itself loads the small image.
			imageView.setTag(pic.getBig_image());
			imageView.setBackgroundColor(Color.parseColor("#f3f3f3"));
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY)
					.cacheInMemory(true).cacheOnDisc(true).build();
			imageLoader.displayImage(pic.getSmall_image(), imageView, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, final Bitmap loadedImage) {
							// The loaded thumbnail goes through MyUtil.cuttingBitmap before
							// display. A failed or empty load leaves the #f3f3f3 background
							// visible.
							if (loadedImage != null
									&& loadedImage.getWidth() > 0)
								imageView.setImageBitmap(MyUtil
										.cuttingBitmap(loadedImage));
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
			// The full list and the tapped index are passed so that FunBigPicAct can open at this
			// picture.
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunAct.this, FunBigPicAct.class);
					it.putExtra("index", position);
					it.putExtra("pics", pictures);
					startActivity(it);
				}
			});
			return imageView;
		}
	}

	/**
	 * The dialog is created once and reused. The bitmap is set after show on each call, so the
	 * dialog shows the picture that was just tapped.
	 */
	private void showBigImageDialog(Bitmap bm) {
		if (funBigImageDailog == null) {
			funBigImageDailog = new FunSingleBigDialog(this);
		}
		funBigImageDailog.show();
		funBigImageDailog.setBigImage(bm);

	}
}
