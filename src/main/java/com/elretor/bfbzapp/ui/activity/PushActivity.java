/*
 * Shows a web page whose URL arrives in the launching intent's "pushUrl" extra, inside a
 * pull-to-refresh wrapper with pulling turned off. initView finds the WebView and initListener
 * reads the URL and routes the WebView's callbacks to this activity. initTitle then posts a
 * delayed message, and its handler performs the actual load. WebView events switch lazily inflated
 * loading and error stubs, and the error stub's refresh button reloads the page. Picked or
 * captured photos come back through onActivityResult and are handed to the shared file-chooser
 * callbacks, which are then cleared.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.callback.IWebViewError;
import com.elretor.bfbzapp.share.BitmapDecoder;
import com.elretor.bfbzapp.share.CameraHelper;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.dialog.PhotoPickDialog;
import com.elretor.bfbzapp.widget.MyWebView;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshWebView;

/**
 * 第三方 push  跳转页面
 */
public class PushActivity extends BaseActivity implements View.OnClickListener,
		IWebViewError {

	private PullToRefreshWebView refreshLayout;

	private MyWebView webView;
	private ViewStub loadingStub;
	/** 加载错误时显示的界面 */
	private ViewStub errorStub;
	/**
	 * Pending file-chooser callbacks in single-Uri and Uri-array form; static and public, so they
	 * are shared by all instances. handleActivityResult answers whichever is set and nulls it, so
	 * it is never answered twice.
	 */
	public static ValueCallback<Uri> fileCallback;
	public static ValueCallback<Uri[]> fileCallbacks;

	// 第三方Push的意图来源
	private Intent pushIntent;
	// 从第三方Push跳转过来的 页面的URL
	private String pushUrl;
	/**
	 * Loads pushUrl when the message posted by initTitle arrives, about 100 ms later; pushUrl is
	 * read at that moment, so initListener must have set it by then.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			webView.loadUrl(pushUrl);
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_push;
	}

	@Override
	protected void initView() {
		refreshLayout = (PullToRefreshWebView) findViewById(R.id.webview);
		// Pulling down is disabled, so the refresh state stays RESET and onPageStarted shows its
		// own loading view.
		refreshLayout.canPullDownToRefresh =false  ;
		webView = refreshLayout.getRefreshableView();

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {
		// 获取第三方Push的意图来源
		pushIntent = getIntent();
		// 获取url
		pushUrl = pushIntent.getStringExtra("pushUrl");
		webView.setCallBack(new WebViewCallback());
		webView.myChromeClient.setActivity(this);
		webView.myWebViewClient.setActivity(this);
		webView.myWebViewClient.setErrorCallBack(this);
	}

	/**
	 * 网页视图的事件回调
	 */
	private class WebViewCallback implements MyWebView.WVCallBack {
		@Override
		public void hideTitle(boolean hide) {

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
		public void onPageFinished(WebView view, String url) {
			hidePageLoading();
		}

		@Override
		public void onPageStarted(WebView view, String url) {
			// 如果没下拉刷新 , 并且有网络显示加载界面
			if (refreshLayout.getState() == PullToRefreshBase.State.RESET &&
					NetworkUtils.isNetworkAvailable(PushActivity.this)) {
				// Shown only when no pull-to-refresh is running and the network is up; otherwise
				// the loading stub is left as it is.
				showPageLoading();
			}

		}

		@Override
		public void onProgress(WebView view, int newProgress) {

		}

		@Override
		public void showErrorPage() {
			// The stub is inflated only once, and the refresh button listener is registered at
			// that point; later calls only change visibility, which a ViewStub passes on to its
			// inflated view.
			if (errorStub == null) {
				// 界面视图桩
				errorStub = (ViewStub) findViewById(R.id.vs_error);
				errorStub.inflate();
				findViewById(R.id.btn_refresh).setOnClickListener(PushActivity.this);
			} else {
				errorStub.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void initTitle() {
		// The first load is delayed by 100 ms through handler instead of being started here.
		handler.sendEmptyMessageDelayed(0, 100);
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes every long press, so the WebView's own long-press
				// handling does not run.
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		handleActivityResult(requestCode, resultCode, intent);
	}

	/** 处理照片文件 */
	private void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {
		try {
			if (fileCallback != null || fileCallbacks != null) {
				// A cancelled or failed pick still answers both callbacks with null, so the page's
				// file request is closed instead of left waiting.
				if (resultCode != RESULT_OK) {
					if (fileCallbacks != null) {
						fileCallbacks.onReceiveValue(null);
						fileCallbacks = null;
					}

					if (fileCallback != null) {
						fileCallback.onReceiveValue(null);
						fileCallback = null;
					}
				} else {

					if (requestCode == PhotoPickDialog.cameraRequestCode) {
						// 拍照
						// 获取拍照的照片文件的URI,为了显示照片
						Uri file = CameraHelper.getInstance(this).getPhotoUri();
						// The single-Uri callback takes precedence; the array callback gets a
						// one-element array holding the same Uri.
						if (fileCallback != null) {
							fileCallback.onReceiveValue(file);
							fileCallback = null;
						} else if (fileCallbacks != null) {
							Uri[] results = { file };
							fileCallbacks.onReceiveValue(results);
							fileCallbacks = null;
						}
					} else if (requestCode == PhotoPickDialog.albumRequestCode) {
						// 相册选取
						if (intent != null) {
							// 选取相册图片
							/** 保存图片的路径 */
							Uri file;
							// From Lollipop on, the content Uri in the result is used as is; older
							// versions turn the path resolved by BitmapDecoder into a Uri.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								file = intent.getData();
							} else {
								file = Uri.parse(BitmapDecoder.getImagePath(this, intent));
							}
							if (fileCallback != null) {
								fileCallback.onReceiveValue(file);
								fileCallback = null;
							} else if (fileCallbacks != null) {
								Uri[] results = { file };
								fileCallbacks.onReceiveValue(results);
								fileCallbacks = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception here is only printed, so the activity keeps running and the callbacks
			// keep their current state.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			reloadPage();
			break;

		}
	}

	/** 重新加载页面 */
	private void reloadPage() {
		// 检查网络状态
		if (NetworkUtils.isNetworkAvailable(this)) {
			// 重新加载页面

			webView.reload();
			showPageLoading();
			// 隐藏错误界面
			hideErrorView();
		} else {
			// Without network the page is left untouched and only a toast is shown.
			showToast("网络未连接");
		}
	}

	/** 显示正在加载页面的加载框 */
	private void showPageLoading() {
		if (loadingStub == null) {
			// 界面视图桩
			loadingStub = (ViewStub) findViewById(R.id.vs_loading);
			loadingStub.inflate();

		} else {
			loadingStub.setVisibility(View.VISIBLE);
		}
		// 隐藏错误界面
		hideErrorView();
	}

	/** 隐藏正在加载页面的加载框 */
	private void hidePageLoading() {
		if (loadingStub != null) {
			loadingStub.setVisibility(View.GONE);
		}
	}

	/** 隐藏页面加载错误界面 */
	private void hideErrorView() {
		if (errorStub != null) {
			errorStub.setVisibility(View.GONE);
		}
	}

	/**
	 * Every back key press is consumed, including repeats, which do nothing; other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			// Each first back press steps one page back in history; at the start of history the
			// activity finishes instead.
			if (webView.canGoBack()) {
				// 返回键退回
				webView.goBack();
			} else {
				// 销毁Activity
				finish();
				hideKeyboard();
			}
		}
		/*
		 * 返回键 return true 不再往下传递
		 */
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
