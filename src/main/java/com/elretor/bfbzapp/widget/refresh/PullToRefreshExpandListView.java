/*
 * Supplies PullToRefreshBase with a SlideExpandableListView and with the checks it consults:
 * whether a pull may begin at all, and whether the list sits at its top or bottom edge. The edge
 * checks reuse the static helpers of PullToRefreshListView. The expand listener, when set, can
 * veto any pull.
 */
package com.elretor.bfbzapp.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.elretor.bfbzapp.widget.expandlistview.SlideExpandableListView;

/**
 * Pull-to-refresh wrapper around a SlideExpandableListView; no pull starts while a row is
 * expanding. The list carries one empty footer view from construction.
 */
public class PullToRefreshExpandListView extends PullToRefreshBase<SlideExpandableListView> {

	/** Asked before a pull starts; returning true (a row is expanding) blocks the pull. */
	public interface OnExpandListener {
		boolean onExpand();
	}

	private OnExpandListener onExpandListener;

	public PullToRefreshExpandListView(Context context) {
		super(context);
	}

	public PullToRefreshExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SlideExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		SlideExpandableListView listView = new SlideExpandableListView(context, attrs);
		// 固定的一个空尾部：调用方以 getFooterViewsCount() > 1 判断"没有更多"尾部是否已添加
		View footer = new View(context);
		// Zero height keeps the footer from showing, and the false flag passed to addFooterView
		// makes it unselectable.
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		listView.addFooterView(footer, null, false);
		return listView;
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.onExpandListener = listener;
	}

	@Override
	protected boolean isPullAllowed() {
		// The listener is asked again on every check, so no pull state is cached here. With no
		// listener set, pulling is always allowed.
		return onExpandListener == null || !onExpandListener.onExpand();
	}

	@Override
	protected boolean isReadyForPullStart() {
		return PullToRefreshListView.isListAtTop(getRefreshableView());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return PullToRefreshListView.isListAtEnd(getRefreshableView());
	}
}
