/*
 * Returns the URL of the web view's current history entry, or "" if reading it throws, e.g. when
 * the history has no current item.
 */
package com.elretor.bfbzapp.share;

import android.webkit.WebBackForwardList;

import com.elretor.bfbzapp.widget.MyWebView;

public class WebViewHelper {

	/**
	 * 获取当前链接地址
	 */
	public static String getCurrentUrl(MyWebView webView) {
		String currentUrl = "";
		try {
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			currentUrl = webBackForwardList.getCurrentItem().getUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentUrl;
	}
}
