/*
 * Connects WebView browser-chrome events to the hosting screen. Progress and titles go to the
 * WVCallBack passed down by MyWebView.setCallBack, and when loading nearly completes an enclosing
 * pull-to-refresh is ended. Popup windows open as new MyWebView views stacked inside the content
 * parent, which must be set through setContentParent before any popup can open. File requests are
 * parked in static fields of PushActivity or WebActivity, chosen by the activity's type, and then
 * the photo-pick dialog is shown, so setActivity must come before a page asks for a file.
 */
package com.elretor.bfbzapp.widget;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.api.LogConfig;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.activity.PushActivity;
import com.elretor.bfbzapp.ui.activity.WebActivity;
import com.elretor.bfbzapp.ui.dialog.PhotoPickDialog;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshWebView;

public class MyWebChromeClient extends WebChromeClient {

	/**
	 * Holds only the most recently opened popup; each new window replaces the reference, while
	 * earlier popups stay added to contentParent.
	 */
	public MyWebView newWebView;

	private ViewGroup contentParent;
	private BaseActivity activity;
	private MyWebView webview;
	private MyWebView.WVCallBack callBack;// 返回数据回调

	public MyWebChromeClient(MyWebView webview) {
		this.webview = webview;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
		// window.open and target=_blank open in newWebView, laid over the page in the content
		// parent; without a parent no window is opened.
		if (contentParent == null) {
			return false;
		}
		// The popup receives the same activity, so its uploads reach the same screen; it gets no
		// content parent, so a window.open inside the popup returns false.
		newWebView = new MyWebView(view.getContext());
		newWebView.myChromeClient.setActivity(activity);
		contentParent.addView(newWebView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onCloseWindow(WebView window) {
		// The closed view is only hidden; it stays in its parent and in newWebView.
		window.setVisibility(View.GONE);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (callBack != null) {
			callBack.onProgress(view, newProgress);
		}
		// The cast and refresh call are guarded so a failure here is only printed and progress
		// handling continues.
		try {
			if (view != null && view.getParent() != null) {
				// The refresh view is looked for two levels up, so the web view must sit exactly
				// one container deep inside PullToRefreshWebView.
				ViewParent parent = view.getParent().getParent();
				// Progress 99 or 100 ends the refresh, 98 does not; instanceof also rejects a null
				// parent.
				if (newProgress >= 99 && parent != null
						&& parent instanceof PullToRefreshWebView) {
					if (((PullToRefreshWebView) parent).canPullDownToRefresh) {
						((PullToRefreshWebView) parent).onRefreshComplete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// Debug builds show each page title as a toast.
		if (LogConfig.logEnabled) {
			Toast.makeText(AppApplication.getAppContext(), title,
					Toast.LENGTH_SHORT).show();
		}
		if (callBack != null) {
			callBack.onGetTitle(title);
		}
		super.onReceivedTitle(view, title);
	}

	// 打开本地文件：把页面的回调交给显示页面的界面，再弹出拍照/相册选择
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// The oldest chooser form passes an empty accept type; the type is never used to filter
		// anyway.
		openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		// Single-file requests from older WebViews store one Uri callback; which static field is
		// used depends only on the activity's class.
		if (activity instanceof PushActivity) {
			PushActivity.fileCallback = uploadMsg;
		} else {
			WebActivity.uploadCallback = uploadMsg;
		}
		showPhotoPick();
	}

	/**
	 * The capture hint is dropped and the request handled like the two-argument form.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadFile,
			String acceptType, String capture) {
		openFileChooser(uploadFile, acceptType);
	}

	@Override
	public boolean onShowFileChooser(WebView webView,
			ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {
		if (activity instanceof PushActivity) {
			PushActivity.fileCallbacks = filePathCallback;
		} else {
			WebActivity.uploadCallbackArray = filePathCallback;
		}
		showPhotoPick();
		// Returning true tells WebView the app owns filePathCallback and will answer it, either
		// through the screen's result or with null from clearUploadMessage.
		return true;
	}

	/** 拍照或相册的结果回到界面的onActivityResult；不选就关闭时回调null */
	private void showPhotoPick() {
		PhotoPickDialog dialog = new PhotoPickDialog(activity,
				new PhotoPickDialog.PhotoPickListener() {
					@Override
					public void onCancel() {
						clearUploadMessage();
					}
				});
		// This second listener covers cancelling the dialog itself, e.g. back press, beside the
		// dialog's own cancel action above.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				clearUploadMessage();
			}
		});
		dialog.show();
	}

	private void clearUploadMessage() {
		boolean push = activity instanceof PushActivity;
		ValueCallback<Uri> single = push ? PushActivity.fileCallback : WebActivity.uploadCallback;
		ValueCallback<Uri[]> multiple = push ? PushActivity.fileCallbacks
				: WebActivity.uploadCallbackArray;
		// Both kinds are answered because either chooser path may have filled its field.
		if (single != null) {
			single.onReceiveValue(null);
		}
		if (multiple != null) {
			multiple.onReceiveValue(null);
		}
		// Clearing the fields keeps a later cancel from answering a callback that was already
		// answered.
		if (push) {
			PushActivity.fileCallback = null;
			PushActivity.fileCallbacks = null;
		} else {
			WebActivity.uploadCallback = null;
			WebActivity.uploadCallbackArray = null;
		}
	}

	/**
	 * 设置当前的activity
	 * 
	 * @param activity
	 */
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * 设置webView的chrome的聚体callBack
	 * 
	 * @param callBack
	 */
	public void setCallBack(MyWebView.WVCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * 设置webView的parent
	 * 
	 * @param parent
	 */
	public void setContentParent(ViewGroup parent) {
		this.contentParent = parent;
	}

	/**
	 * Shows the activity's loading indicator while a page loads; onLoadUrl returning true lets
	 * every URL load normally.
	 */
	private  class WebWVCallBack implements MyWebView.WVCallBack{

		@Override
		public void onPageStarted(WebView view, String url) {
			if (activity != null) {
				activity.showLoading();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (activity != null) {
				activity.hideLoading();
			}
		}

		@Override
		public void onProgress(WebView view, int progress) {
			
		}

		@Override
		public void onGetTitle(String title) {
			
		}

		@Override
		public boolean onLoadUrl(String url) {
			return true;
		}

		@Override
		public void hideTitle(boolean hide) {
			
		}

		@Override
		public void showErrorPage() {
			
		}
		
	}
}
