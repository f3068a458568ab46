/*
 * Builds the fragment's whole view in code as one TextView that fills the parent, with centered
 * 16sp grey text, and returns it. No layout resource, list or data loading is involved.
 */
package com.bratetra.sellerix.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 功能：预约列表（我的订单第 3 页）。应用没有预约的接口和数据，这一页只显示暂无预约。
 */
public class AppointmentList_Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getActivity() is usable here because onCreateView runs only while the fragment is
		// attached.
		TextView tv_empty = new TextView(getActivity());
		tv_empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		tv_empty.setGravity(Gravity.CENTER);
		tv_empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_empty.setTextColor(Color.parseColor("#888888"));
		tv_empty.setText("暂无预约");
		return tv_empty;
	}
}
