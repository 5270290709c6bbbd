/*
 * Lists web sites by name and amount, each with a checkbox. The adapter keeps no picks of its own.
 * A box is ticked when select-all is on, or when the site's item1 equals the item1 of an entry in
 * the given selection list. Each click is reported by position to OnSiteCheckListener. A new
 * selection list and select-all flag come in through setmSelect_list, which rebinds the rows.
 */
package com.elretor.bfbzapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.entities.SelectWebSite;

import java.util.List;

public class SelectWebSiteAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<SelectWebSite.WebSites> mList;
	private OnSiteCheckListener callBack;
	/**
	 * When true every row shows ticked, whatever the selection list holds.
	 */
	private boolean all_select = false;
	/**
	 * Sites to show as ticked, matched by item1. It may be null or empty.
	 */
	private List<SelectWebSite.WebSites> mSelect_list;
	
	public SelectWebSiteAdapter(Context c, List<SelectWebSite.WebSites> list, 
			OnSiteCheckListener callback, List<SelectWebSite.WebSites> item_list) {
		this.mContext = c;
		this.mList = list;
		this.callBack = callback;
		this.mSelect_list = item_list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SiteViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new SiteViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_select_web_site_list, null);
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout_select_web_site_list);
			viewHolder.siteNameView = (TextView) convertView.findViewById(R.id.tv_web_site);
			viewHolder.moneyView = (TextView) convertView.findViewById(R.id.tv_money);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select_web_site_list);
			convertView.setTag(viewHolder);
		} else 
			viewHolder = (SiteViewHolder) convertView.getTag();
		
		viewHolder.siteNameView.setText(mList.get(position).item2);
		viewHolder.moneyView.setText(String.valueOf(mList.get(position).item5));
		// The box is set from all_select first, and the loop below can only tick it. So a row
		// shows unticked only when select-all is off and its item1 matches no entry.
		if (all_select) 
			viewHolder.checkBox.setChecked(true);
		else
			viewHolder.checkBox.setChecked(false);
		
		if (mSelect_list != null && mSelect_list.size() > 0) {
			for (int i = 0; i < mSelect_list.size(); i++) {
				// item1 of each listed site must be non-null. The loop keeps going after a match,
				// but it only ever sets true.
				if (mList.get(position).item1.equals(mSelect_list.get(i).item1)) {
					viewHolder.checkBox.setChecked(true);
				}
			}
		}
		
		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// v is the clicked box itself, and findViewById returns a view whose own id
				// matches, so cb is the same checkbox. Its state is the one after the click.
				CheckBox cb = (CheckBox) v.findViewById(R.id.cb_select_web_site_list);
				if (cb.isChecked()) {
					// Only the position and the new state are passed. callBack must be non-null.
					callBack.onSiteChecked(position, true);
				} else {
					callBack.onSiteChecked(position, false);
				}
			}
		});
		return convertView;
	}
	
	public void setAll_select(boolean b) {
		this.all_select = b;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the selection list and the select-all flag together before one rebind.
	 */
	public void setmSelect_list(List<SelectWebSite.WebSites> list, boolean b) {
		this.mSelect_list = list;
		this.all_select = b;
		notifyDataSetChanged();
	}
	
	private class SiteViewHolder {
	    protected LinearLayout layout;
		protected TextView siteNameView;
		protected TextView moneyView;
		protected CheckBox checkBox;
	}
	
	public interface OnSiteCheckListener {
		public void onSiteChecked(int position, boolean isSelected);
	}

}
