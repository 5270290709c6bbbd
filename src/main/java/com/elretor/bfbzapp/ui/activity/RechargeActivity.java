/*
 * Loads a recharge page in a WebView for the logged-in user, identified by the user id and name
 * kept in ConfigPrefs. The activity is its own WebView callback. Page starts show the loading
 * layout and switch the title bar, errors show the error layout, and any URL outside the recharge
 * path is handed to ConfirmPayActivity, which ends this screen. The page is loaded again by the
 * refresh button and on every onRestart.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.widget.MyWebView;

/**
 * 通宝币充值
 */

public class RechargeActivity extends BaseActivity implements View.OnClickListener,
		MyWebView.WVCallBack {

	private ImageView leftIcon;
	private TextView titleView;
	private RelativeLayout titleBar;
	private MyWebView webView;

	private LinearLayout loadingLayout;
	private LinearLayout errorLayout;
	private Button refreshButton;

	private String userId;
	private String jumpTarget;
	/**
	 * Cleared by showErrorPage and set again by onPageFinished. The finish of a failed load
	 * therefore leaves the error layout showing, and the next finished load can hide it.
	 */
	private boolean loadSuccess = true;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_charge;
	}

	@Override
	protected void initView() {

		leftIcon = (ImageView) findViewById(R.id.iv_title_left);
		titleView = (TextView) findViewById(R.id.tv_title_middle);
		webView = (MyWebView) findViewById(R.id.mwebview_charge_two);
		titleBar = (RelativeLayout) findViewById(R.id.rl_app_title);
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading_charge);
		errorLayout = (LinearLayout) findViewById(R.id.vs_error_charge);
		refreshButton = (Button) findViewById(R.id.btn_refresh);

		leftIcon.setOnClickListener(this);
		refreshButton.setOnClickListener(this);

		titleView.setText("通宝币充值");

	}

	@Override
	protected void initData() {

		webView.setCallBack(this);

	}

	@Override
	protected void initListener() {

		// Forwarded to ConfirmPayActivity only when non-empty.
		jumpTarget = getIntent().getStringExtra("jump");

	}

	@Override
	protected void initTitle() {

		loadChargePage();

	}

	/** 加载充值页面 */
	private void loadChargePage() {
		// Both values must be non-empty. The key is built from their concatenation: id "12" and
		// name "ab" give toUniqueKey("12ab") with uid=12.
		userId = ConfigPrefs.getString("user_id", "");
		String userName = ConfigPrefs.getString("user_name", "");
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
			showToast("用户未登入");
			return;
		}
		// 检查网络状态
		if (NetworkUtils.isNetworkAvailable(this)) {
			webView.loadUrl("http://pay.service.example/login/chkusertocharger?uniquekey="
					+ NetworkUtils.toUniqueKey(userId + userName) + "&uid=" + userId);
		} else {
			showToast("网络未连接");
		}
	}

	@Override
	public void hideTitle(boolean hidden) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_title_left:
			/** 退出充值页面 */
			goBackOrFinish();
			break;
		case R.id.btn_refresh:
			loadChargePage();
			break;

		}
	}

	@Override
	public void onGetTitle(String title) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with web history goes one page back and is consumed; any other key, and back with
		// no history, gets the default handling.
		boolean consumed;

		/** 按下键盘上返回按钮 */
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			// 返回键退回
			goBackOrFinish();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;

	}

	@Override
	public boolean onLoadUrl(String url) {
		boolean isLoadUrl;
		// URLs under the recharge path return true. Any other URL opens ConfirmPayActivity with
		// that URL, finishes this activity and returns false.
		if (url.startsWith("http://pay.service.example/center/union/everyshotapp/tbb")) {
			isLoadUrl = true;
		} else {
			// 支付确认页面
			Intent intent = new Intent(this, ConfirmPayActivity.class);
			intent.putExtra("jump_charge_url", url);
			if (!TextUtils.isEmpty(jumpTarget)) {
				intent.putExtra("jump", jumpTarget);
			}
			startActivity(intent);
			finish();
			isLoadUrl = false;
		}
		return isLoadUrl;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
		}
		if (loadSuccess) {
			if (errorLayout.getVisibility() == View.VISIBLE) {
				errorLayout.setVisibility(View.GONE);
			}
		}
		loadSuccess = true;

	}

	@Override
	public void onPageStarted(WebView web, String url) {
		// The exact pay URL hides the title bar, while any URL under the recharge path shows it
		// again.
		if (url.equals("http://pay.service.example/center/union/everyshotapp/paytbb")) {
			titleBar.setVisibility(View.GONE);
		}
		if (url.startsWith("http://pay.service.example/center/union/everyshotapp/tbb")) {
			titleBar.setVisibility(View.VISIBLE);
		}
		if (loadingLayout.getVisibility() == View.GONE) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		// Hides the loading layout after 10 seconds even if onPageFinished never arrives.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					loadingLayout.setVisibility(View.GONE);
				}
			}
		}, 10000);
	}

	@Override
	public void onProgress(WebView web, int progress) {

	}

	@Override
	public void showErrorPage() {
		errorLayout.setVisibility(View.VISIBLE);
		loadSuccess = false;
	}

	/** 网页加载上一页面或者返回前一页面 */
	private void goBackOrFinish() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
			hideKeyboard();
		}
	}

	/** 再一次回到充值页面 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from another activity reloads the page, checking the login values and the
		// network again.
		loadChargePage();
	}
}
