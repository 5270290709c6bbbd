/*
 * Supplies PullToRefreshBase with a ListView that carries a zero-height, unselectable header, and
 * decides when that list is at its top or bottom so a pull can begin. The static edge tests are
 * package-visible and shared with PullToRefreshExpandListView. The setters forward to the inner
 * ListView because callers hold only this wrapper.
 */
package com.elretor.bfbzapp.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh wrapper around a ListView. The ListView carries one empty header view, so item
 * positions reported by the ListView are one ahead of adapter positions.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// 固定的一个空头部，不可点击；点击位置因此比数据位置多 1
		View header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		listView.addHeaderView(header, null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return isListAtTop(getRefreshableView());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return isListAtEnd(getRefreshableView());
	}

	/**
	 * Forwarded as is: the adapter's rows follow the fixed header, so click positions arrive
	 * shifted by that header.
	 */
	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	// 第一项可见且顶部未被滚出（空列表也算）
	static boolean isListAtTop(AbsListView listView) {
		// With no rows, or nothing laid out yet, there is nothing to scroll, so the top counts as
		// reached.
		if (listView.getCount() == 0 || listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	// 最后一项可见且底部完全露出（空列表或不满一屏也算）
	static boolean isListAtEnd(AbsListView listView) {
		int count = listView.getCount();
		int childCount = listView.getChildCount();
		if (count == 0 || childCount == 0) {
			return true;
		}
		// For a ListView, getCount includes header and footer rows, so count - 1 is the last
		// ListView position. Example: 20 positions, last visible 19, last child bottom 1180,
		// height 1200, bottom padding 20: 1180 <= 1180, so the end is reached. Any scroll short of
		// that returns false.
		if (listView.getLastVisiblePosition() < count - 1) {
			return false;
		}
		View last = listView.getChildAt(childCount - 1);
		return last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
