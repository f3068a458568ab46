/*
 * Shows the discover tab: a menu of entries that open other screens, plus a label showing whether
 * the user has fans. Each tap first passes a fast double-click guard. The fans entry sends
 * logged-out users to LoginAct. Whenever the fragment is resumed or shown again while a user is
 * logged in, it fetches the fan count on Manager.singleThread. The fetch is keyed by the last time
 * stored in the local database for the current user name. The handler then shows the label only
 * for a successful response with a count above zero.
 */
package com.bratetra.sellerix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellerix.act.CaptureActivity;
import com.sellerix.act.FeedbackAct;
import com.sellerix.act.FunAct;
import com.sellerix.act.LoginAct;
import com.sellerix.act.OpenShopAct;
import com.sellerix.act.ServiceAllAct;
import com.sellerix.act.ShareToFriendAct;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.database.MyDatabaseOperation;
import com.bratetra.sellerix.bean.FanNum;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.FunApiService;

public class Find_Fragment extends Fragment implements View.OnClickListener {

	private static final int MSG_FANDATA_OK = 2;
	private static final int MSG_FANDATA_ERROR = -2;

	/**
	 * lastServiceTime is not read anywhere in this class.
	 */
	private long lastServiceTime = 0;
	private ImageView fanLabel;
	private FanNum fanNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume is not called when a fragment is merely shown after being hidden, so
		// onHiddenChanged repeats this fetch.
		if (MyUtil.isLogined()) {
			serviceFansInfo();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.frag_find, null);
		initViews(view);
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && MyUtil.isLogined()) {
			serviceFansInfo();
		}
	}

	private void initViews(View view) {
		view.findViewById(R.id.findFrag_layout_fans).setOnClickListener(this);
		view.findViewById(R.id.findFrag_layout_shop).setOnClickListener(this);
		view.findViewById(R.id.findFrag_layout_join).setOnClickListener(this);
		view.findViewById(R.id.findFrag_layout_code).setOnClickListener(this);
		view.findViewById(R.id.findFrag_layout_feedback).setOnClickListener(this);
		view.findViewById(R.id.findFrag_layout_share).setOnClickListener(this);
		fanLabel = (ImageView) view.findViewById(R.id.findFrag_img_fan_label);
	}

	@Override
	public void onClick(View v) {
		// A tap that follows the previous one too quickly is dropped entirely.
		if (FastDoubleClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.findFrag_layout_fans:
			if (MyUtil.isLogined()) {
				Intent it = new Intent(getActivity(), FunAct.class);
				startActivity(it);
			} else {
				startActivity(new Intent(getActivity(), LoginAct.class));
			}
			break;
		case R.id.findFrag_layout_shop:
			startActivity(new Intent(getActivity(), ServiceAllAct.class));
			break;
		case R.id.findFrag_layout_code:
			Intent it_ca = new Intent(getActivity(), CaptureActivity.class);
			// The scanner opens in payment mode.
			it_ca.putExtra("scanType", CaptureActivity.SCAN_TYPE_PAY);
			startActivity(it_ca);
			break;
		case R.id.findFrag_layout_join:
			startActivity(new Intent(getActivity(), OpenShopAct.class));
			break;
		case R.id.findFrag_layout_feedback:
			startActivity(new Intent(getActivity(), FeedbackAct.class));
			break;
		case R.id.findFrag_layout_share:
			startActivity(new Intent(getActivity(), ShareToFriendAct.class));
			break;
		}
	}

	/**
	 * A Handler built with the no-argument constructor delivers messages on the looper of the
	 * thread that creates the fragment, so the label is only touched there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_FANDATA_OK:
				FanNum data = (FanNum) msg.obj;
				// Error code "0" means success; any other code leaves the label as it was.
				if (data.getError_code().equals("0")) {
					if (data.getFan_num() > 0) {
						fanLabel.setVisibility(View.VISIBLE);
					} else {
						fanLabel.setVisibility(View.GONE);
					}
				}
				break;
			case MSG_FANDATA_ERROR:
				// A null response from the service hides the label.
				fanLabel.setVisibility(View.GONE);
				break;
			}
		}
	};

	private void serviceFansInfo() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// If the fragment has been detached by the time the task runs, nothing is fetched
				// and no message is sent.
				if (getActivity() != null) {
					String last_time = MyDatabaseOperation.getInstance(getActivity()).getMyFanLastTime(MyUtil.getUserName());
					// fanNum is written on the worker thread. The handler on the main thread reads
					// the result carried in the message, which is sent as OK only when non-null.
					FanNum result = FunApiService.getInstance().getMyFanNum(last_time);
					fanNum = result;
					Message msg = new Message();
					msg.what = MSG_FANDATA_ERROR;
					if (result != null) {
						msg.what = MSG_FANDATA_OK;
						msg.obj = result;
					}
					handler.sendMessage(msg);
				}
			}
		});
	}

}
