/*
 * Supplies PullToRefreshBase with a MyWebView and judges its top and bottom edges from the scroll
 * position and the scaled content height. A public flag can veto any pull.
 */
package com.elretor.bfbzapp.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;

import com.elretor.bfbzapp.widget.MyWebView;

/**
 * Pull-to-refresh wrapper around a MyWebView; the pull is switched off by canPullDownToRefresh.
 */
public class PullToRefreshWebView extends PullToRefreshBase<MyWebView> {

	/** When false no pull starts; MyWebChromeClient also completes the refresh only when true. */
	public boolean canPullDownToRefresh = true;

	public PullToRefreshWebView(Context context) {
		super(context);
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected MyWebView createRefreshableView(Context context, AttributeSet attrs) {
		return new MyWebView(context, attrs);
	}

	@Override
	protected boolean isPullAllowed() {
		// The field is read on every check, so changing canPullDownToRefresh takes effect at the
		// next check.
		return canPullDownToRefresh;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected boolean isReadyForPullEnd() {
		MyWebView webView = getRefreshableView();
		// 内容高度按缩放换算成像素
		float contentHeight = webView.getContentHeight() * webView.getScale();
		// getContentHeight is in CSS pixels. Example: 1000 at scale 1.5 gives 1500 px, so with an
		// 800 px view the end is reached at scrollY 700.
		return webView.getScrollY() + webView.getHeight() >= (int) Math.floor(contentHeight);
	}
}
