/*
 * List adapter over DownloadBase.Base.BaseOne entries. Each row fills one text view with the
 * entry's item2, and a recycled row view is reused when the list passes one in.
 */
package com.elretor.bfbzapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.entities.DownloadBase;

import java.util.List;

/**
 * 投放渠道列表：每行显示渠道名称（item2）
 */
public class PublishRecordAdater extends BaseAdapter {

	private Context mContext;
	private List<DownloadBase.Base.BaseOne> mList;

	public PublishRecordAdater(Context c, List<DownloadBase.Base.BaseOne> list) {
		this.mContext = c;
		this.mList = list;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list; with a count of zero the list view asks for no items
		// or row views.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_publish_record_list, parent, false);
		}
		TextView channelView = (TextView) convertView.findViewById(R.id.tv_channel_name);
		channelView.setText(mList.get(position).item2);
		return convertView;
	}
}
