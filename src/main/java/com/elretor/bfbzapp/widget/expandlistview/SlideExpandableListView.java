/*
 * ListView that wraps the adapter given to its two-argument setAdapter in a
 * SlideExpandableListAdapter and keeps the wrapper in a public field for callers that need it.
 */
package com.elretor.bfbzapp.widget.expandlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can open a hidden part; see SlideExpandableListAdapter.
 */
public class SlideExpandableListView extends ListView {

	/** The wrapping adapter set by setAdapter(ListAdapter, ExpandListener); null before that. */
	public SlideExpandableListAdapter adapter;

	public SlideExpandableListView(Context context) {
		super(context);
	}

	public SlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Wraps the adapter so each row's toggle button opens and closes its expandable part, and
	 * reports every change to the listener.
	 */
	public void setAdapter(ListAdapter adapter, SlideExpandableListAdapter.ExpandListener listener) {
		this.adapter = new SlideExpandableListAdapter(adapter, listener);
		// The inherited one-argument setAdapter is not overridden, so calling it installs no
		// wrapper and leaves the field unchanged.
		super.setAdapter(this.adapter);
	}
}
