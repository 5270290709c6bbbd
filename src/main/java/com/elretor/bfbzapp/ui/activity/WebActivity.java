/*
 * Hosts the app's MyWebView and connects it to the activity for file-chooser results, loading and
 * error overlays, back navigation and push links. initData hands the web view a WebViewCallback
 * and gives its chrome and client objects this activity. The callback shows a loading stub when a
 * page starts and hides it when the page finishes. On errors it inflates an error stub whose
 * refresh button reloads the page. Camera or album results go to whichever static upload callback
 * is waiting. A pushUrl extra opens PushActivity, and a new intent with actionurl loads that URL
 * here.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.ActivityStack;
import com.elretor.bfbzapp.callback.IWebViewError;
import com.elretor.bfbzapp.share.CameraHelper;
import com.elretor.bfbzapp.share.BitmapDecoder;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.dialog.PhotoPickDialog;
import com.elretor.bfbzapp.widget.MyWebView;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

public class WebActivity extends BaseActivity implements View.OnClickListener,
		IWebViewError {

	/**
	 * One-shot: the single-Uri form is checked first, and whichever receives a value is then set
	 * to null.
	 */
	public static ValueCallback<Uri> uploadCallback;
	public static ValueCallback<Uri[]> uploadCallbackArray;
	private MyWebView webView;
	private ViewStub loadingStub, errorStub;
	private boolean exitPending;
	private RelativeLayout contentLayout;
	private PushAgent pushAgent;
	private Intent intent;
	private String pushUrl;


	/**
	 * A non-OK result answers with null. Camera results pass the Uri held by CameraHelper. Album
	 * results use the intent data on Lollipop and later, or a path from BitmapDecoder before that.
	 * Exceptions are printed and swallowed.
	 */
	private void handleFileResult(int requestCode, int resultCode,
			Intent intent) {
		try {
			if (uploadCallback == null && uploadCallbackArray == null)
				return;
			if (resultCode != RESULT_OK) {
				if (uploadCallbackArray != null) {
					uploadCallbackArray.onReceiveValue(null);
					uploadCallbackArray = null;
				}
				if (uploadCallback != null) {
					uploadCallback.onReceiveValue(null);
					uploadCallback = null;
				}
			} else {// 操作成功
				// 相机返回
				if (requestCode == PhotoPickDialog.cameraRequestCode) {
					Uri uri = CameraHelper.getInstance(this).getPhotoUri();
					if (uploadCallback != null) {
						uploadCallback.onReceiveValue(uri);
						uploadCallback = null;
					} else if (uploadCallbackArray != null) {
						Uri[] uris = new Uri[] { uri };
						uploadCallbackArray.onReceiveValue(uris);
						uploadCallbackArray = null;
					}
				}
				// 相册回调处理
				else if (requestCode == PhotoPickDialog.albumRequestCode
						&& intent != null) {
					Uri imageUri = null;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						imageUri = intent.getData();
					} else {
						// 根据返回的已选图片Uri获取绝对路径
						String imagePath = BitmapDecoder.getImagePath(WebActivity.this, intent);
						imageUri = Uri.parse(imagePath);
					}
					if (uploadCallback != null) {
						uploadCallback.onReceiveValue(imageUri);
						uploadCallback = null;
					} else if (uploadCallbackArray != null) {
						Uri[] uris = new Uri[] { imageUri };
						uploadCallbackArray.onReceiveValue(uris);
						uploadCallbackArray = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reloadPage() {
		// Without a network only a toast is shown and the error view stays up.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showToast("网络未连接");
		} else {
			webView.reload();
			showPageLoading();
			hideErrorView();
		}
	}

	private void hideErrorView() {
		if (errorStub != null) {
			errorStub.setVisibility(View.GONE);
		}
	}

	/**
	 * A ViewStub inflates only once, so the first call inflates vs_loading; later calls set
	 * visibility, which the stub passes on to the inflated view.
	 */
	private void showPageLoading() {
		if (loadingStub == null) {
			loadingStub = (ViewStub) findViewById(R.id.vs_loading);
			loadingStub.inflate();
		} else {
			loadingStub.setVisibility(View.VISIBLE);
		}
		hideErrorView();
	}

	private void hidePageLoading() {
		if (loadingStub != null) {
			loadingStub.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_web;
	}

	@Override
	protected void initView() {
		//注册push服务
		pushAgent= PushAgent.getInstance(this);
		pushAgent.enable();
		webView = (MyWebView) findViewById(R.id.webview);
		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);

	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initData() {
		//接收 未读消息跳转网页链接
		intent = getIntent();

		pushUrl = intent.getStringExtra("pushUrl");

		// The web view's chrome and client objects need this activity to start pickers, report
		// errors and place their content in contentLayout.
		webView.setCallBack(new WebViewCallback());
		webView.myChromeClient.setActivity(this);
		webView.myWebViewClient.setActivity(this);
		webView.myWebViewClient.setErrorCallBack(this);
		webView.myChromeClient.setContentParent(contentLayout);
	}

	@Override
	protected void initTitle() {
		UmengRegistrar.getRegistrationId(this);
		//禁用长按复制
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// A pushUrl in the launch intent is opened in PushActivity on top of this page.
		if(!TextUtils.isEmpty(pushUrl)){
			Intent intent = new Intent(WebActivity.this,PushActivity.class);
			intent.putExtra("pushUrl",pushUrl);
			startActivity(intent);
			hideKeyboard();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleFileResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			reloadPage();
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a first back press, an open popup web view closes first; otherwise the page history
		// goes back; otherwise the double-press exit applies. Back always returns true here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (webView.myChromeClient.newWebView != null
					&& webView.myChromeClient.newWebView.getVisibility() == View.VISIBLE)
				webView.myChromeClient.newWebView.setVisibility(View.GONE);
			else {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					if (exitPending)
						ActivityStack.getInstance().exitApp();
					else {
						showToast("再按一次退出程序");
						// The thread keeps exitPending true for 1000 ms. A second back press in
						// that window calls exitApp, and a later one shows the toast again.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									exitPending = true;
									Thread.sleep(1000);
									exitPending = false;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
			return true;
		}
		// Repeated back events are consumed as well; other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the new one.
		setIntent(intent);
		this.intent = this.getIntent();
		String actionurl = this.intent.getStringExtra("actionurl");
		if(!TextUtils.isEmpty(actionurl)){
			webView.loadUrl(actionurl);
		}
	}

	/**
	 * Turns MyWebView events into this activity's overlays and title.
	 */
	private class WebViewCallback implements MyWebView.WVCallBack {
		@Override
		public void onPageStarted(WebView webview, String url) {
			showPageLoading();
		}

		@Override
		public void onPageFinished(WebView webview, String url) {
			hidePageLoading();
		}

		@Override
		public void onProgress(WebView webview, int progress) {

		}

		@Override
		public void onGetTitle(String title) {
			setTitle(title);
		}

		@Override
		public boolean onLoadUrl(String url) {
			return true;
		}

		@Override
		public void showErrorPage() {
			// The refresh button exists only after inflation, so its listener is attached on the
			// first error; later errors just show the stub again.
			if (errorStub == null) {
				errorStub = (ViewStub) findViewById(R.id.vs_error);
				errorStub.inflate();
				findViewById(R.id.btn_refresh).setOnClickListener(WebActivity.this);
			} else {
				errorStub.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void hideTitle(boolean isreturn) {

		}
	}
}
