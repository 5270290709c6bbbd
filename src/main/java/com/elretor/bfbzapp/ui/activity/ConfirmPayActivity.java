/*
 * Loads the payment page passed in the jump_charge_url extra into a web view and drives its
 * loading and error overlays from the web view callbacks. The back button and the hardware back
 * key walk the web history first and only then leave the screen. The loadSuccess flag links
 * showErrorPage and onPageFinished, so an error overlay outlives the failed load but is cleared by
 * the next page that finishes cleanly.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.widget.MyWebView;

public class ConfirmPayActivity extends BaseActivity implements
		View.OnClickListener, MyWebView.WVCallBack {
	private Button btnBack, btnRefresh;
	private MyWebView webView;
	private String jumpChargeUrl, jumpTarget;
	private LinearLayout loadingLayout, errorLayout;
	/**
	 * Set false by showErrorPage and reset to true at the end of every onPageFinished.
	 */
	private boolean loadSuccess = true;

	private void loadPayUrl() {
		// A missing or empty URL only shows a toast; nothing is loaded.
		if (TextUtils.isEmpty(jumpChargeUrl)) {
			showToast("跳转失败");
		} else {
			webView.loadUrl(jumpChargeUrl);
		}
	}

	private void goBackOrExit() {
		// Steps back through the page history while there is any; only with no history left does
		// back leave the screen.
		if (webView != null & webView.canGoBack()) {
			webView.goBack();
		} else {
			exitToHome();
		}
	}

	private void exitToHome() {
		// MainActivity is restarted with jump=home only when the caller passed a jump extra;
		// either way this screen finishes.
		if (!TextUtils.isEmpty(jumpTarget)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("jump", "home");
			startActivity(intent);
		}
		finish();
		hideKeyboard();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_confirmpay;
	}

	@Override
	protected void initView() {
		btnBack = (Button) findViewById(R.id.btn_back_confirmpay);
		webView = (MyWebView) findViewById(R.id.mwebview_pay);
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading_charge);
		errorLayout = (LinearLayout) findViewById(R.id.vs_error_charge);
		btnRefresh = (Button) findViewById(R.id.btn_refresh);

		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initTitle() {
		jumpChargeUrl = getIntent().getStringExtra("jump_charge_url");
		jumpTarget=getIntent().getStringExtra("jump");
		// The callback is registered before the first load so page events reach this activity;
		// this also uses views that initView has already found.
		webView.setCallBack(this);
		loadPayUrl();
	}

	@Override
	public void hideTitle(boolean hide) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_confirmpay:
			goBackOrExit();
			break;
		case R.id.btn_refresh:
			loadPayUrl();
		default:
			break;
		}
	}

	@Override
	public void onGetTitle(String title) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBackOrExit();
			return true;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onLoadUrl(String url) {
		// One fixed URL is treated as the end of the flow and leaves the screen instead of
		// loading; every other URL is loaded in the same web view.
		if (url.equals("http://biz1.partner.example/center/union/everyshotapp/adindex")) {
			exitToHome();
			return false;
		}else {
			webView.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
		}
		// Example: a failed load calls showErrorPage, so loadSuccess is false here and the error
		// overlay stays; the flag is then reset, so the next finished page after a refresh hides
		// the overlay.
		if (loadSuccess && errorLayout.getVisibility() == View.VISIBLE) {
			errorLayout.setVisibility(View.GONE);
		}
		loadSuccess = true;
	}

	@Override
	public void onPageStarted(WebView view, String url) {
		if (loadingLayout.getVisibility() == View.GONE) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		/* 延时20秒检查如果页面没显示，手动关闭加载中 */
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.setVisibility(View.GONE);
				}
			}
		}, 20000);
	}

	@Override
	public void onProgress(WebView view, int newProgress) {

	}

	@Override
	public void showErrorPage() {
		errorLayout.setVisibility(View.VISIBLE);
		loadSuccess = false;
	}

}
