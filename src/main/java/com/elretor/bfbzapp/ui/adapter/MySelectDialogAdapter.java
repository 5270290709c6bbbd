/*
 * Backs a single-choice dialog list in which each row shows one string. Only the row whose index
 * equals the stored position gets the check icon. setItemIndex moves that mark but does not
 * rebind, so the list must be refreshed before the change shows.
 */
package com.elretor.bfbzapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;

import java.util.List;

public class MySelectDialogAdapter extends BaseAdapter {

	private Context mContext;

	private List<String> data_list;

	/**
	 * Index of the marked row. A value outside 0 to count-1 marks no row.
	 */
	private int mPosition;

	public MySelectDialogAdapter(Context context, int position, List<String> list) {
		this.mContext = context;
		this.mPosition = position;
		this.data_list = list;
	}

	public int getCount() {
		return data_list.size() > 0 ? data_list.size() : 0;
	}

	public Object getItem(int position) {
		// Returns the index, not the string.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DialogViewHolder holder = null;
		if (convertView == null) {
			holder = new DialogViewHolder();
			// Inflated with a null parent, so the layout_ attributes of the row's root are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_select_dialog_list, null);
			holder.layout = (LinearLayout)convertView.findViewById(R.id.select_dialog_ll);
			holder.textView = (TextView)convertView.findViewById(R.id.select_dialog_tv);
			holder.checkIcon = (ImageView)convertView.findViewById(R.id.select_dialog_iv);
			convertView.setTag(holder);
		} else {
			holder = (DialogViewHolder) convertView.getTag();
		}
		// Both branches set the icon, so a recycled view never keeps the mark of its earlier row.
		if (mPosition == position) { 
			holder.checkIcon.setVisibility(View.VISIBLE);
		} else
			holder.checkIcon.setVisibility(View.INVISIBLE);
		holder.textView.setText(data_list.get(position));
		return convertView;
	}
	
	public void setItemIndex(int position) {
		this.mPosition = position;
	}
	
	private class DialogViewHolder {
		protected LinearLayout layout;
		protected TextView textView;
		protected ImageView checkIcon;
	}
	
	public interface OnItemSelectListener {
		public void onItemSelected(int position);
	}

}
