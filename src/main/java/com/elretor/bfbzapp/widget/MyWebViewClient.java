/*
 * Forwards page lifecycle from WebView to the WVCallBack set by MyWebView. Start and finish are
 * reported with a lowercased, trimmed URL, a reported failing URL shows the error page, and URL
 * loading is decided by the callback while the network is up. After each finished page, image
 * loading is switched on for views that started with it off.
 */
package com.elretor.bfbzapp.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.api.LogConfig;
import com.elretor.bfbzapp.callback.IWebViewError;
import com.elretor.bfbzapp.share.ActivityUtils;
import com.elretor.bfbzapp.share.NetworkUtils;

public class MyWebViewClient extends WebViewClient {
	private static final String TAG = "MyWebViewClient";
	private MyWebView webview;
	private Context context;
	/**
	 * Set by MyWebView.setCallBack; every hook checks it for null, so events are simply not
	 * forwarded until it is set.
	 */
	public MyWebView.WVCallBack callBack;
	public String currentTitle;
	private Activity activity;
	private IWebViewError iWebViewError;

	public MyWebViewClient(Context context, MyWebView webview) {
		this.context = context;
		this.webview = webview;
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void onPageFinished(WebView view, String url) {
		url = url.toLowerCase().trim();
		if (callBack != null) {
			callBack.onPageFinished(view, url);
		}
		// This completes the deferred image loading that MyWebView.initView sets up below KitKat.
		if (!webview.getSettings().getLoadsImagesAutomatically()) {
			webview.getSettings().setLoadsImagesAutomatically(true);
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		url = url.toLowerCase().trim();
		// Debug builds toast every page URL as it starts.
		if (LogConfig.logEnabled) {
			Toast.makeText(AppApplication.getAppContext(), url,
					Toast.LENGTH_SHORT).show();
		}
		if (callBack != null) {
			callBack.onPageStarted(view, url);
		}
		super.onPageStarted(view, url, favicon);
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Errors with a null or empty failing URL do not show the error page.
		if (!TextUtils.isEmpty(failingUrl)) {
			if (callBack != null) {
				callBack.showErrorPage();
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 有网络时交给回调处理，回调返回false表示拦截
		if (callBack != null && NetworkUtils.isNetworkAvailable(AppApplication.getAppContext())) {
			return !callBack.onLoadUrl(url);
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * 切换页面
	 */
	private void switchPage() {
		ActivityUtils.enterAnimation(activity);
	}

	/**
	 * 设置当前的activity
	 * 
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 设置webView的具体callBack
	 * 
	 * @param callBack
	 */
	public void setCallBack(MyWebView.WVCallBack callBack) {
		this.callBack = callBack;
	}

	public void setErrorCallBack(IWebViewError iWebViewError) {
		this.iWebViewError = iWebViewError;
	}

}
