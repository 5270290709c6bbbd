/*
 * Shows the recharge flow in a MyWebView and adapts the surrounding title bar to the page being
 * loaded. loadChargePage builds the entry URL from the stored user id and name and runs on first
 * title init, each time the fragment becomes visible and on refresh. The web view reports back
 * through the WVCallBack methods: page starts decide title bar visibility, back-button icon and
 * whether the current page counts as home, while links outside the recharge prefix go to
 * ConfirmPayActivity instead. The unread message count arrives through onLeaveNote from
 * AccountFetcher.
 */
package com.elretor.bfbzapp.ui.releasead;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.ui.BaseFragment;
import com.elretor.bfbzapp.ui.activity.ConfirmPayActivity;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.widget.MyWebView;

/**
 * 充值
 * 
 */
public class RechargeFragment extends BaseFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AccountFetcher.LeaveCallback, MyWebView.WVCallBack {
	/**
	 * Set on every loadChargePage call; empty means no user is stored.
	 */
	private String userId;
	/**
	 * False only between showErrorPage and the next onPageFinished, so that finish keeps the error
	 * view on screen.
	 */
	private boolean pageLoaded = true;
	private MyWebView webView;
	private Button backButton, refreshButton;
	private LinearLayout loadingLayout, errorLayout;
	private RelativeLayout topBar, messageLayout;
	private TextView messageText;
	/**
	 * Written in onPageStarted from the URL; handleBack uses it to choose between toggling the
	 * menu and going back in the web view.
	 */
	private boolean atHomePage = true;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_recharge;
	}

	@Override
	protected void initView() {

		// 上面为原来布局显示相关控件

		messageLayout = (RelativeLayout) getActivity().findViewById(
				R.id.rl_message_recharge);
		// Looked up through the activity, so the recharge layout must be part of the activity's
		// view tree when initView runs.
		messageText = (TextView) getActivity().findViewById(R.id.tv_message_recharge);
		topBar = (RelativeLayout) getActivity().findViewById(R.id.rl_top_cz);
		backButton = (Button) getActivity().findViewById(R.id.btn_left_title_charge);

		// 下面为WebView显示相关控件

		webView = (MyWebView) getActivity().findViewById(R.id.mwebview_charge);
		loadingLayout = (LinearLayout) getActivity()
				.findViewById(R.id.ll_loading_charge);
		errorLayout = (LinearLayout) getActivity().findViewById(R.id.vs_error_charge);
		refreshButton = (Button) getActivity().findViewById(R.id.btn_refresh);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {
		backButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	/**
	 * The page is reloaded from scratch every time the fragment becomes visible, so any position
	 * inside the web flow is lost.
	 */
	@Override
	protected void onVisible() {
		// 请求网络数据
		loadChargePage();
	}

	@Override
	protected void initTitle() {
		// 初始化充值页面
		loadChargePage();
	}

	/** 初始化充值页面 */
	private void loadChargePage() {
		userId = ConfigPrefs.getString("user_id", "");
		String userName = ConfigPrefs.getString("user_name", "");
		// Both id and name are needed because the request key is derived from their concatenation;
		// if either is missing nothing is loaded and the web view keeps its current page.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
			showToast("用户未登入");
		} else {

			loadUnreadCount();

			// uniquekey comes from NetworkUtils.toUniqueKey on userId followed by userName, and
			// uid repeats the raw id.
			String urlString = "http://app.example/login/chkusertocharger?uniquekey="
					+ NetworkUtils.toUniqueKey(userId + userName) + "&uid=" + userId;
			webView.setCallBack(this);
			webView.loadUrl(urlString);
		}
	}

	/** 注册消息数回调 */
	private void loadUnreadCount() {
		AccountFetcher.getInstance().loadLeaveNote(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left_title_charge: // 点击充值页面标题栏左边按钮
			handleBack();
			break;
		case R.id.btn_refresh: // 点击充值页面“刷新”按钮
			loadChargePage();
			break;
		default:
			break;
		}
	}

	/** 充值页面点击左边按钮时的操作 */
	private void handleBack() {
		// On home the button opens the menu; elsewhere it steps back in web history, falling back
		// to the menu when there is no history.
		if (atHomePage) { // 如果是首页，打开菜单界面
			((MainActivity) getActivity()).toggleMenu();
		} else {
			if (webView != null && webView.canGoBack()) { // 返回到上一个页面
				webView.goBack();
			} else { // 打开菜单界面
				((MainActivity) getActivity()).toggleMenu();
			}
		}
	}

	@Override
	public void onLeaveNote(String leave) {
		// An empty count hides both the local badge and MainActivity's badge; any other value
		// shows them.
		if (!TextUtils.isEmpty(leave)) {
			messageLayout.setVisibility(View.VISIBLE);
			// Counts above 99 are capped in the text: "150" shows "99+", "7" shows "7".
			if (Integer.parseInt(leave) > 99) {
				messageText.setText("99+");
			} else {
				messageText.setText(leave);
			}
			((MainActivity) getActivity()).setBadgeVisible(true);
		} else {
			messageLayout.setVisibility(View.GONE);
			((MainActivity) getActivity()).setBadgeVisible(false);
		}
	}

	/* ========================== 下面是webview的回调方法 ============================ */

	@Override
	public void onPageStarted(WebView view, String url) {

		// This exact payment-choice URL does not start with the recharge prefix checked next, so
		// the title bar stays hidden on it.
		if (url.equals("http://app.example/center/union/everyshotapp/paytbb")) { // 选择支付方式
			topBar.setVisibility(View.GONE);
		}

		// Only pages under the recharge prefix touch the title bar; other sites keep its previous
		// visibility.
		if (url.startsWith("http://app.example/center/union/everyshotapp/tbb")) { // 说明现在是我们的充值页面，不是第三方的网站或订单页面
			topBar.setVisibility(View.VISIBLE);
			// The agreement page gets a plain back arrow and no message badge; every other
			// recharge page gets the home icon and refreshes the unread count.
			if (url.startsWith("http://app.example/center/union/everyshotapp/tbbxieyi")) { // 充值协议
				backButton.setBackgroundResource(R.mipmap.icon_white_left_arrow);
				messageLayout.setVisibility(View.GONE);
			} else {
				// 其他切换为首页状态
				backButton.setBackgroundResource(R.mipmap.icon_home_title_left);
				loadUnreadCount();
			}

			// Only the prefix that carries the uniquekey query counts as home, so deeper recharge
			// pages set atHomePage to false.
			if (url.startsWith("http://app.example/center/union/everyshotapp/tbb?uniquekey=")) { // 首页
				atHomePage = true;
			} else {
				// 不是首页
				atHomePage = false;
			}

		}
		// The loading view is shown for every page start, including third-party pages.
		if (loadingLayout.getVisibility() == View.GONE) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
		}
		// After showErrorPage sets pageLoaded false, the next finish keeps the error view and
		// resets the flag; the following successful finish then hides it.
		if (pageLoaded) {
			if (errorLayout.getVisibility() == View.VISIBLE) {
				errorLayout.setVisibility(View.GONE);
			}
		}
		pageLoaded = true;
	}

	@Override
	public void onProgress(WebView view, int newProgress) {

	}

	@Override
	public void onGetTitle(String title) {

	}

	/**
	 * 当点击链接时触发，如果返回true则通过webview加载并显示到当前页，如果返回false则打开确认支付页面
	 * */
	@Override
	public boolean onLoadUrl(String url) {
		// Any URL outside the recharge prefix is handed to ConfirmPayActivity with the URL and the
		// "recharge" origin as extras, and false is returned.
		if (!url.startsWith("http://app.example/center/union/everyshotapp/tbb")) {
			Intent intent = new Intent(getActivity(), ConfirmPayActivity.class);
			intent.putExtra("jump_charge_url", url);
			intent.putExtra("jump", "recharge");
			startActivity(intent);
			return false;
		}
		return true;
	}

	@Override
	public void hideTitle(boolean hide) {

	}

	@Override
	public void showErrorPage() {
		// Clearing pageLoaded stops the next onPageFinished from hiding this view again.
		errorLayout.setVisibility(View.VISIBLE);
		pageLoaded = false;
	}

}
