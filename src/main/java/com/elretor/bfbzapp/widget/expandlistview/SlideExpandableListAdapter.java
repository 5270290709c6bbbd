/*
 * Passes every ListAdapter call through to the wrapped adapter and adds behaviour only in getView,
 * where it finds the expandable part and its toggle button in the row the wrapped adapter built.
 * The open state lives in a BitSet of positions: getView reads it when a row is bound, toggle
 * flips it, and the wrapped adapter's data-change notification clears it. SlideExpandableListView
 * creates this wrapper in its two-argument setAdapter.
 */
package com.elretor.bfbzapp.widget.expandlistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.elretor.bfbzapp.R;

import java.util.BitSet;

/**
 * Wraps a ListAdapter: in each row, a click on R.id.expandable_toggle_button shows or hides
 * R.id.expandable. Open rows are remembered by position, so recycled rows show the right state,
 * until the wrapped adapter's data changes: then every row starts closed.
 */
public class SlideExpandableListAdapter implements WrapperListAdapter {

	/** Told after a row opened (state 1) or closed (state 0); position is the adapter position. */
	public interface ExpandListener {
		void onAction(View itemView, int position, int state);
	}

	/** True while a row is being opened or closed, including the ExpandListener call. */
	public boolean isExpanding = false;

	private final ListAdapter wrapped;
	private final ExpandListener listener;
	/**
	 * One bit per adapter position, set while that row is open; an unset bit, including a position
	 * never seen, means closed.
	 */
	private final BitSet openPositions = new BitSet();

	public SlideExpandableListAdapter(ListAdapter wrapped, ExpandListener listener) {
		this.wrapped = wrapped;
		this.listener = listener;
		// Positions shift when the data changes, so keeping the old bits would open the wrong
		// rows; clearing them closes every row on its next bind.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				openPositions.clear();
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View itemView = wrapped.getView(position, convertView, parent);
		final View expandable = itemView.findViewById(R.id.expandable);
		View toggleButton = itemView.findViewById(R.id.expandable_toggle_button);
		// A row without an expandable part is returned untouched, and its toggle button, if any,
		// gets no listener here.
		if (expandable != null) {
			// Visibility is set on every bind, because a recycled view still shows the state of
			// the row it last held.
			expandable.setVisibility(openPositions.get(position) ? View.VISIBLE : View.GONE);
			if (toggleButton != null) {
				// 每次绑定都重设监听，复用的行按当前位置开合
				toggleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggle(itemView, expandable, position);
					}
				});
			}
		}
		return itemView;
	}

	private void toggle(View itemView, View expandable, int position) {
		isExpanding = true;
		try {
			// Reads the stored bit rather than the view's visibility: a first click on row 3 sets
			// bit 3 and shows the part, and a second click clears the bit and hides it.
			boolean open = !openPositions.get(position);
			openPositions.set(position, open);
			expandable.setVisibility(open ? View.VISIBLE : View.GONE);
			if (listener != null) {
				listener.onAction(itemView, position, open ? 1 : 0);
			}
		} finally {
			// The finally block clears the flag even when the listener throws.
			isExpanding = false;
		}
	}

	/** Forwards to the wrapped adapter when it is a BaseAdapter. */
	public void notifyDataSetChanged() {
		// For any other adapter this call does nothing, so no refresh happens and the open
		// positions are kept.
		if (wrapped instanceof BaseAdapter) {
			((BaseAdapter) wrapped).notifyDataSetChanged();
		}
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers register straight on the wrapped adapter, so the list view hears the wrapped
		// adapter's notifications directly.
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}
}
