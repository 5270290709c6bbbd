/*
 * Supplies PullToRefreshBase with a ScrollView and redirects added children into it. A pull-ready
 * edge is reported when the scroll position is at the very top, or when the bottom of the
 * ScrollView's single child is in view.
 */
package com.elretor.bfbzapp.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Pull-to-refresh wrapper around a ScrollView. Children added to it (for example from XML) go
 * into the ScrollView, which accepts only one direct child.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// 构造完成后添加的子 View（XML 中的子节点）放进 ScrollView
		ScrollView scrollView = getRefreshableView();
		// The ViewGroup addView overloads all end in this method, so XML children land in the
		// ScrollView. While getRefreshableView() still returns null, views go to this layout
		// itself.
		if (scrollView != null) {
			scrollView.addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView scrollView = getRefreshableView();
		View child = scrollView.getChildAt(0);
		// An empty ScrollView has nothing to scroll, so its end counts as reached.
		if (child == null) {
			return true;
		}
		int visibleHeight = scrollView.getHeight() - scrollView.getPaddingTop()
				- scrollView.getPaddingBottom();
		// Example: child 2000 px tall, ScrollView 1000 px with no padding: the end is reached once
		// scrollY is 1000.
		return scrollView.getScrollY() + visibleHeight >= child.getHeight();
	}
}
