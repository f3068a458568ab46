/*
 * Shows one bitmap full-screen in a dialog that closes when its layout is tapped. The image view
 * is looked up only in onCreate, so setBigImage works only after the dialog has been created,
 * typically by show().
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draratix.R;

public class FunSingleBigDialog extends AlertDialog {

	public FunSingleBigDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public FunSingleBigDialog(Context context,int theme) {
		super(context,theme);
		this.context = context;
	}
	
	Context context;
	
	ImageView img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fun_single_big);
		// Replaces the dialog's default window size so the picture area fills the screen in both
		// directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		img = (ImageView) findViewById(R.id.funBigPic_img);
		findViewById(R.id.fun_single_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setBigImage(Bitmap bm){
		// Clearing first means a null bitmap leaves the view empty instead of still showing the
		// previous picture.
		img.setImageBitmap(null);
		if(bm != null){
			img.setImageBitmap(bm);
		}
	}
}
