/*
 * Lists industries by name, each with a checkbox. A box is ticked when the industry's item1 is
 * among the given id strings. Clicks are reported by position to OnIndustryCheckListener.
 * setSelectList replaces the id list and rebinds the rows.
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

import java.util.ArrayList;
import java.util.List;

public class SelectWebSiteIndustryAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<SelectWebSite.Industrys> mListData;
	private OnIndustryCheckListener mCallBack;
	/**
	 * Ids of the ticked industries, compared with each row's item1. It may be null, and it is kept
	 * by reference.
	 */
	private ArrayList<String> mSelect_industrys_list;
	
	public SelectWebSiteIndustryAdapter(Context c, List<SelectWebSite.Industrys> list, 
			OnIndustryCheckListener callback, ArrayList<String> item_list) {
		this.mContext = c;
		this.mListData = list;
		this.mCallBack = callback;
		this.mSelect_industrys_list = item_list;
	}

	@Override
	public int getCount() {
		return mListData.size();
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
		IndustryViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new IndustryViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_select_web_industry_list, null);
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout_select_web_industry_list);
			viewHolder.industryNameView = (TextView) convertView.findViewById(R.id.tv_web_industry);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select_web_industry_list);
			convertView.setTag(viewHolder);
		} else 
			viewHolder = (IndustryViewHolder) convertView.getTag();
		
		// For a position past the end of the list, the row's name and tick stay as the recycled
		// view had them.
		if(mListData != null && mListData.size() > position) {
			viewHolder.industryNameView.setText(mListData.get(position).item2);
			// Clearing first removes any tick left from an earlier row, and the loop only sets it.
			// With the selection ["a","c"], the row with item1 "c" ends ticked and "b" ends
			// unticked.
			viewHolder.checkBox.setChecked(false);
			if (mSelect_industrys_list != null && mSelect_industrys_list.size() > 0) {
				for (int i = 0; i < mSelect_industrys_list.size(); i++) {
					if (mListData.get(position).item1.equals(mSelect_industrys_list.get(i))) {
						viewHolder.checkBox.setChecked(true);
					}
				}
			}
			
		}
		
		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// v is the clicked box, so cb is that same checkbox, holding its state after the
				// click.
				CheckBox cb = (CheckBox) v.findViewById(R.id.cb_select_web_industry_list);
				if (cb.isChecked()) {
					// Only the position and the new state are passed. mCallBack must be non-null.
					mCallBack.onItemChecked(position, true);
				} else {
					mCallBack.onItemChecked(position, false);
				}
			}
		});
		return convertView;
	}
	

	
	public void setSelectList(ArrayList<String> list) {
		this.mSelect_industrys_list = list;
		notifyDataSetChanged();
	}
	
	public interface OnIndustryCheckListener {
		public void onItemChecked(int position, boolean isSelected);
	}
	
	private class IndustryViewHolder {
	    protected LinearLayout layout;
		protected TextView industryNameView;
		protected CheckBox checkBox;
	}

}
