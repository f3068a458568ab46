/*
 * Shows one post (a Fan passed in the launching Intent's extras) with its reviews, and lets the
 * user add a review or a reply. onCreate reads the post, its review list and a focus flag, then
 * initViews builds a ListView whose header shows the post's text, pictures or shared link, and
 * whose rows come from MyAdapter over the reviews list. Tapping a row sets review_id and
 * str_show_name, so the next send becomes a reply. The send button calls getServiceData, which
 * posts on a worker thread and hands the result to handler on the main thread. On success the
 * handler appends a locally built Review and refreshes the adapter, and isReviewSuccess makes back
 * navigation return result 1.
 */
package com.sellerix.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.FunList;
import com.bratetra.sellerix.bean.FunList.Fan;
import com.bratetra.sellerix.bean.FunList.Fan.Picture;
import com.bratetra.sellerix.bean.FunList.Fan.Review;
import com.bratetra.sellerix.bean.FunList.Fan.User;
import com.bratetra.sellerix.mUI.MyGridView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.FunApiService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
* @description 写评论
*/
public class FunReviewAct extends BaseAct implements View.OnClickListener {

	ImageView btnBack;
	EditText edt_review;
	ImageLoader imageLoader;
	LinearLayout layout_listHead;
	WindowManager windowManager;
	MyAdapter adapter;
	Fan fan;
	/**
	 * Review list drawn by MyAdapter; onCreate replaces it with fan.getReviews(), and the handler
	 * appends new reviews to whichever list it holds.
	 */
	ArrayList<Review> reviews = new ArrayList<Review>();
	/**
	 * Captured when send is pressed; the worker sends it and the handler reuses it as the content
	 * of the locally added row.
	 */
	String strReviewContent;
	boolean isShowSoftInput = false;
	/**
	 * Cleared at the start of each send and set only by the handler's success branch; both back
	 * paths report it as result code 1.
	 */
	boolean isReviewSuccess = false;
	/**
	 * Id of the review being replied to; 0 unless a row was tapped, and nothing in this class
	 * resets it after a send, so later sends keep that reply target.
	 */
	long review_id = 0;
	/**
	 * Name of the replied-to user, used for the input hint and as review_user of the locally built
	 * row; empty means a plain review.
	 */
	String str_show_name = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fun_review);
		imageLoader = ImageLoader.getInstance();
		windowManager = getWindowManager();
		
		// initViews reads fan unconditionally, so the extras are expected to carry it under "fan".
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			fan = (Fan) bundle.get("fan");
			reviews = fan.getReviews();
			// Bundle.getBoolean yields false when "show" is absent.
			isShowSoftInput = bundle.getBoolean("show");
		}
		
		initViews();
	}
	
	@Override
	protected void initViews() {
		btnBack = (ImageView) findViewById(R.id.layoutTitle_btn_back);
		btnBack.setOnClickListener(this);
		
		edt_review = (EditText) findViewById(R.id.funReview_edt_review);
		// Only when the caller passed show=true does the input box take focus at start.
		if(isShowSoftInput == true){
			edt_review.setFocusable(true);
			edt_review.requestFocus();
		}
		
		// Header view holding the post itself; once added to the ListView it takes position 0, so
		// list positions run one ahead of indexes into reviews.
		layout_listHead = (LinearLayout) View.inflate(this, R.layout.list_head_review_all, null);
		String str_create_time = fan.getCreate_time();
		// Keeps only the text before the first space, so a date followed by a space and a clock
		// time shows just the date part; a value without a space is shown whole.
		if (str_create_time.contains(" ")) {
			str_create_time = str_create_time.substring(0,str_create_time.indexOf(" "));
		}
		((TextView) layout_listHead.findViewById(R.id.funReview_tv_time)).setText(str_create_time);
		
		TextView tv_title = (TextView) layout_listHead.findViewById(R.id.funReview_tv_title);
		TextView tv_content = (TextView) layout_listHead.findViewById(R.id.funReview_tv_content);
		
		TextView tv_share = (TextView) layout_listHead.findViewById(R.id.funReview_share_tv);
		ImageView img_share = (ImageView) layout_listHead.findViewById(R.id.funReview_share_img);
		LinearLayout layout_share = (LinearLayout) layout_listHead.findViewById(R.id.funReview_layout_share);
		//设置数据
		String strTitle = fan.getTitle();
		String strContent = fan.getContent();
		
		if(StringUtil.isNotNull(strTitle)){
			tv_title.setText(strTitle);
			tv_title.setVisibility(View.VISIBLE);
		}else{
			tv_title.setVisibility(View.GONE);
		}
		
		if(StringUtil.isNotNull(strContent)){
			tv_content.setText(strContent);
			tv_content.setVisibility(View.VISIBLE);
		}else{
			tv_content.setVisibility(View.GONE);
		}
		
		MyGridView gridView = (MyGridView) layout_listHead.findViewById(R.id.item_funList_gd);
		ArrayList<Picture> pics = fan.getPictures();
		// Grid width depends on the picture count: 5 or more pictures get three columns' width, 2
		// to 4 get two, and a single picture wraps its content.
		if(pics != null && pics.size() > 0){
			int size = pics.size();

			DisplayMetrics metric = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metric);
			
			// The density is kept as a float, so 1.5 stays 1.5.
			float density = metric.density;
			int padding = (int) getResources().getDimension(R.dimen.padding_left_fun_list_pic);
			
			// Turned into pixels with density: with getDimension giving 10 and density 2, five
			// pictures give (75+10)*3*2 = 510 px of grid width and a column width of 150 px.
			int width = 75;
			LinearLayout.LayoutParams params;
			if(size >= 5){
				params = new LinearLayout.LayoutParams((int) ((width + padding) * 3 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
			}else if(size >= 2){
				params = new LinearLayout.LayoutParams((int) ((width + padding) * 2 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
			}else{
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			gridView.setColumnWidth((int) (width * density));
			gridView.setLayoutParams(params);
			gridView.setVisibility(View.VISIBLE);
			GridViewAdapter adapter = new GridViewAdapter(pics);
			gridView.setAdapter(adapter);
		}else{
			gridView.setVisibility(View.GONE);
		}
		
		// Type 1 posts are shown as a link card: pictures and content text are hidden, the title
		// text is replaced, and the post's title moves onto the card.
		if(fan.getType() == 1){
			gridView.setVisibility(View.GONE);
			layout_share.setVisibility(View.VISIBLE);
			tv_content.setVisibility(View.GONE);
			tv_title.setText("分享了一个链接");
			
			tv_share.setText(fan.getTitle());
			imageLoader.displayImage(fan.getContent_logo(), img_share, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build());
			layout_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunReviewAct.this, ActivityDetailAct.class);
					// The post's content is passed to ActivityDetailAct under "str_url".
					it.putExtra("str_url", fan.getContent());
					startActivity(it);
				}
			});
		}else{
			layout_share.setVisibility(View.GONE);
		}
		
		findViewById(R.id.funReview_btn_send).setOnClickListener(this);
		
		ListView lv_review = (ListView) findViewById(R.id.funReview_listView);
		lv_review.addHeaderView(layout_listHead);
		// The adapter field holds MyAdapter; the local GridViewAdapter variable above only shadows
		// the name inside the picture branch.
		adapter = new MyAdapter();
		lv_review.setAdapter(adapter);
		lv_review.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> arg0,View arg1, int position, long arg3) {
				// position 0 is the list header
				if(position-1 >=0){
					// Remembers the tapped review so the next send replies to it; the hint names
					// the replied-to user.
					review_id = reviews.get(position-1).getId();
					str_show_name = reviews.get(position-1).getUser().getShow_name();
					edt_review.setHint("回复 " + str_show_name + ":");
				}
			}
		});
	}

	@Override
	protected void updateViews() {
		
	}

	@Override
	protected void getServiceData() {
		isReviewSuccess = false;
		MyUtil.showProgressDialog(this, "", true);
		// The request runs on the shared single worker thread and reports back only through
		// handler, because views may be touched only on the main thread.
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				BaseBean result = FunApiService.getInstance().funReview(fan.getId(), review_id, strReviewContent);

				Message msg = new Message();
				// -1 marks a null result; 1 carries the BaseBean in obj.
				msg.what = -1;
				if(result != null){
					msg.what = 1;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					MyUtil.dismisProgressDialog();
					mToast.showToast("请求服务器失败...");
					break;
				case 1:
					BaseBean result = (BaseBean) msg.obj;
					MyUtil.dismisProgressDialog();
					// The server accepted the review: rather than fetching the list again, a
					// Review is built from the sent text and the current user and appended.
					if(result.isResult()){
						Review currentReview = new FunList().new Fan().new Review();
						currentReview.setContent(strReviewContent);
						// Fixed text; MyAdapter passes it through MyUtil.getTimeDiff like any
						// stored time.
						currentReview.setCreate_time("1分钟前");
						User user = new FunList().new Fan().new User();
						// A user name equal to a single space falls back to the fixed label.
						user.setShow_name(MyUtil.getUserName().equals(" ") ? "我" : MyUtil.getUserName());
						currentReview.setUser(user );
						// A non-empty str_show_name means the send was a reply, so the row records
						// the replied-to user and MyAdapter draws it in the reply form.
						if(!str_show_name.equals("")){
							User review_user = new FunList().new Fan().new User();
							review_user.setShow_name(str_show_name);
							currentReview.setReview_user(review_user );
						}
						
						reviews.add(currentReview);
						isReviewSuccess = true;
						adapter.notifyDataSetChanged();
						// Clearing the box leaves review_id, str_show_name and the hint as they
						// are.
						edt_review.setText("");
					}else{
						mToast.showToast(result.getError_description());
						// The error code is also passed to MyUtil.dealRequestResult with this
						// activity.
						MyUtil.dealRequestResult(FunReviewAct.this, result.getError_code());
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			// Result code 1 tells the launching screen that the latest send succeeded.
			if(isReviewSuccess){
				setResult(1);
			}
			finish();
			break;
		case R.id.funReview_btn_send:
			// Not logged in: opens LoginAct and sends nothing; the typed text stays in the box.
			if(!MyUtil.isLogined()){
				it = new Intent(this, LoginAct.class);
				startActivity(it);
			}else{
				strReviewContent = edt_review.getText().toString();
				// Only an empty string is rejected; whitespace-only text is still sent.
				if(strReviewContent.equals("")){
					mToast.showToast("请输入评论内容");
				}else{
					getServiceData();
				}
			}
			break;
			
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Same result handling as the back button; the event is still passed on to super
		// afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(isReviewSuccess){
				setResult(1);
			}
			finish();
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Draws one row per review, indexing reviews directly, since the ListView accounts for the
	 * header itself.
	 */
	class MyAdapter extends BaseAdapter{
		/**
		 * A single holder field shared by all rows, reassigned on each getView from a new holder
		 * or the recycled view's tag.
		 */
		ViewHolder holder;
		public MyAdapter() {}
		@Override
		public int getCount() {
			return reviews.size();
		}

		@Override
		public Review getItem(int position) {
			return reviews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return reviews.get(position).getId();
		}
		
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(FunReviewAct.this, R.layout.item_fun_review, null);
				holder.tv_name = (TextView) convertView.findViewById(R.id.item_funReview_tv_name);
				holder.tv_time = (TextView) convertView.findViewById(R.id.item_funReview_tv_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Review review = getItem(position);
			String showName = review.getUser().getShow_name();
			String strReviewContent = review.getContent();
			// Replies show the poster's name, the reply word and the replied-to name before the
			// text; a review_user with an empty name is drawn as a plain review.
			if(review.getReview_user() != null && (!review.getReview_user().getShow_name().equals(""))){
				
				String reviewName = showName + " 回复 " + review.getReview_user().getShow_name();
				SpannableStringBuilder sp = new SpannableStringBuilder(reviewName + "     " + strReviewContent);
				// The first span colours characters 0 to showName.length(); the second runs from
				// showName.length()+3 to the end of reviewName, e.g. for "Ann" and "Bob"
				// reviewName has 10 characters and it covers 6 to 10, ending with Bob.
				sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2b5a83")),0, showName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2b5a83")),showName.length()+3, reviewName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				
				holder.tv_name.setText(sp);
			}else{
				SpannableStringBuilder sp = new SpannableStringBuilder(showName + "     " + strReviewContent);
				sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2b5a83")),0, showName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				
				holder.tv_name.setText(sp);
			}
			
			// Each row's time is create_time passed through MyUtil.getTimeDiff, including the
			// fixed text of locally added rows.
			holder.tv_time.setText(MyUtil.getTimeDiff(review.getCreate_time()));
			return convertView;
		}
		
		class ViewHolder {
			TextView tv_name,tv_time;
		}
	}
	
	/**
	 * Fills the header grid with the post's pictures; each getView call builds a fresh ImageView
	 * and ignores convertView.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private ArrayList<Picture> pictures = new ArrayList<Picture>();
		public GridViewAdapter(ArrayList<Picture> pictures){
			this.pictures = pictures;
		}
		
		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public Picture getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImageView imageView = new ImageView(FunReviewAct.this);
			
			DisplayMetrics metric = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metric);
			
			float density = metric.density;
			int width = 73;

			// Square cell 73 dp on each side, e.g. 146 px at density 2.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) (width * density), (int) (width * density));

			Picture pic = getItem(position);
			
			imageView.setLayoutParams(params);

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			// The big-image URL rides on the view's tag, while the small image is the one loaded.
			imageView.setTag(pic.getBig_image());
			imageView.setBackgroundColor(Color.parseColor("#f3f3f3"));
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true).build();

			// 加载图片
			imageLoader.displayImage(pic.getSmall_image(), imageView,options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					// Only a non-empty decoded bitmap replaces the image, after
					// MyUtil.cuttingBitmap processes it; on failure or cancel the background
					// colour stays.
					if (loadedImage != null && loadedImage.getWidth() > 0) {
						imageView.setImageBitmap(MyUtil.cuttingBitmap(loadedImage));
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunReviewAct.this, FunBigPicAct.class);
					// FunBigPicAct receives the tapped index and the whole picture list.
					it.putExtra("index", position);
					it.putExtra("pics", pictures);
					startActivity(it);
				}
			});
			return imageView;
		}
	}
}
