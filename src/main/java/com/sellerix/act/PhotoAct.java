/*
 * Shows one bitmap from the shared Bimp.bmp list, chosen by the "position" extra, and lets the
 * user go back or delete it. Delete removes that index through Bimp.removeBitmap before closing,
 * so the calling screen sees the shorter list.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.draratix.R;
import com.bratetra.sellerix.uppicture.Bimp;

public class PhotoAct extends BaseAct implements View.OnClickListener{
	
	ImageView imageView;
	
	/**
	 * Stays 0 when the extra is missing, so the first bitmap is shown.
	 */
	int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_photo);
		
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null&&bundle.containsKey("position"))
			position=bundle.getInt("position");
		
		initViews();
	}

	@Override
	protected void initViews() {
		imageView=(ImageView)findViewById(R.id.photo_img);
		// position must be a valid index into Bimp.bmp when the view is built.
		imageView.setImageBitmap(Bimp.bmp.get(position));
		
		findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
		findViewById(R.id.photo_tv_delete).setOnClickListener(this);
	}

	@Override
	protected void updateViews() {
		
	}

	@Override
	protected void getServiceData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_btn_back:
			finish();
			break;
		case R.id.photo_tv_delete:
			Bimp.removeBitmap(position);
			finish();
			break;
		}
	}

}
