/*
 * Loads the address passed in the pay_url extra into a WebView with JavaScript enabled. It reports
 * the outcome to the calling activity as result code 2 for success, or -2 for failure or when the
 * user leaves through the title back button or hardware Back. The page reports its outcome by
 * calling checkPayResult on the object exposed to scripts as "android".
 */
package com.sellerix.act;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.util.MyUtil;

@SuppressLint("JavascriptInterface") 
public class AlipayAct extends BaseAct implements View.OnClickListener {
    private WebView webView;
    private String str_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_shop_join);
        MyUtil.showProgressDialog(this, getResources().getString(R.string.loading), true);
        // The intent must carry extras containing pay_url. The progress dialog shown above is
        // dismissed only when the page finishes loading.
        str_url = this.getIntent().getExtras().getString("pay_url");
        initViews();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("支付订单");
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to page scripts as "android". On API 17 and later, only methods
        // annotated @JavascriptInterface, here checkPayResult, can be called from the page.
        webView.addJavascriptInterface(this, "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            	MyUtil.dismisProgressDialog();
				super.onPageFinished(view, url);
			}
        });

        webView.loadUrl(str_url);
    }

    @Override
    protected void updateViews() {

    }

    @Override
    protected void getServiceData() {

    }
    @JavascriptInterface
    public void checkPayResult(boolean result){
    	if (result) {
			setResult(2);
		} else {
			setResult(-2);
		}
		AlipayAct.this.finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            	setResult(-2);
            	AlipayAct.this.finish();
                break;
            default:
                break;
        }
    }
    @Override
    public void onBackPressed() {
    	// Sets -2 before finishing, so the caller gets the same code as from the on-screen back
    	// button.
    	setResult(-2);
    	AlipayAct.this.finish();
    	super.onBackPressed();
    }
    
    
}
