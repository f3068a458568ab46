/*
 * Shows a back control and a tappable layout; the layout fires an ACTION_VIEW intent for a
 * download web page, so the system picks the app that opens it. BaseAct's getServiceData and
 * updateViews hooks are left empty because the screen loads no data.
 */
package com.sellerix.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.draratix.R;

public class OpenShopAct extends BaseAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_shop);
        initViews();
    }
    // 界面控件处理
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_img_back:// 返回
                finish();
                break;
            case R.id.open_layout:
                Intent it=new Intent("android.intent.action.VIEW", Uri.parse("http://www.shop-portal.example/merchant-wap/download.mhtml"));
                startActivity(it);
                break;
        }
    }

    @Override
    protected void getServiceData() {

    }

    @Override
    protected void updateViews() {

    }

    @Override
    protected void initViews() {
        // Both controls route to onClick, which tells them apart by view id.
        findViewById(R.id.open_img_back).setOnClickListener(this);
        findViewById(R.id.open_layout).setOnClickListener(this);
    }

}
