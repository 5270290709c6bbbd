/*
 * A WebView that configures itself in each constructor: JavaScript, popups, file access, form
 * saving, a database path, cookies, no zoom and no scrollbars. It then installs its own
 * MyWebViewClient and MyWebChromeClient in public fields. setCallBack fans one WVCallBack out to
 * both clients, so page, progress, title, URL and error events reach a single listener. Downloads
 * are handed to an outside app.
 */
package com.elretor.bfbzapp.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.elretor.bfbzapp.AppApplication;

public class MyWebView extends WebView {

	public static final String TAG = "MyWebView";
	public static final String APP_CACHE_DIRNAME = "/webcache";

	public MyWebViewClient myWebViewClient;
	public MyWebChromeClient myChromeClient;

	private Context context;
	private WVCallBack callBack;// 返回数据回调

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public MyWebView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		// Below KitKat images start disabled and MyWebViewClient.onPageFinished turns them on, so
		// images load only after the first page finishes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.getSettings().setLoadsImagesAutomatically(true);
		} else {
			this.getSettings().setLoadsImagesAutomatically(false);
		}
		this.setHorizontalScrollBarEnabled(false);// 水平不显示
		this.setVerticalScrollBarEnabled(false); // 垂直不显示
		WebSettings ws = getSettings();
		ws.setSaveFormData(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		// Together with automatic window opening, this makes window.open reach
		// MyWebChromeClient.onCreateWindow.
		ws.setSupportMultipleWindows(true);
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setSupportZoom(false);// 不支持缩放
		ws.setBuiltInZoomControls(false);

		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setLoadWithOverviewMode(true);

		ws.setDatabaseEnabled(true);
		// The database path is the app files directory plus "/webcache".
		ws.setDatabasePath(AppApplication.getAppContext().getFilesDir()
				.getAbsolutePath() + APP_CACHE_DIRNAME);

		// CookieManager is process-wide, so this affects every WebView in the app.
		CookieManager.getInstance().setAcceptCookie(true);
		this.setDownloadListener(new MyWebViewDownLoadListener());
		// The clients are created last in every constructor, so setCallBack can rely on both
		// fields being non-null.
		myWebViewClient = new MyWebViewClient(context, this);
		this.setWebViewClient(myWebViewClient);
		myChromeClient = new MyWebChromeClient(this);
		this.setWebChromeClient(myChromeClient);
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are passed to whichever app handles ACTION_VIEW for the URL; when no app
			// can, a toast says so.
			Toast.makeText(AppApplication.getAppContext(), "开始下载：" + url,
					Toast.LENGTH_SHORT).show();
			// The download URL is opened as a plain view intent; the receiving app decides how to
			// fetch it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// 从非Activity的Context启动需要新任务标志
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				AppApplication.getAppContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(AppApplication.getAppContext(), "没有可以打开此链接的应用",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 设置webView的聚体callBack
	 * 
	 * @param callBack
	 */
	public void setCallBack(WVCallBack callBack) {
		this.callBack = callBack;
		// The same listener goes to both clients; calling again replaces it everywhere, and null
		// stops all forwarding.
		myWebViewClient.setCallBack(callBack);
		myChromeClient.setCallBack(callBack);
	}

	/**
	 * Page start, finish, URL loading and error pages are reported by MyWebViewClient; progress
	 * and titles come from MyWebChromeClient.
	 */
	public interface WVCallBack {

		public void onPageStarted(WebView view, String url);

		public void onPageFinished(WebView view, String url);

		public void onProgress(WebView view, int progress);

		public void onGetTitle(String title);

		/**
		 * Return true to let WebView load the URL, false to take it over.
		 */
		public boolean onLoadUrl(String url);

		public void hideTitle(boolean hide);

		public void showErrorPage();
	}

}
