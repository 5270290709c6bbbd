/*
 * Shows expense records, one row each with cost, issue date, keyword and union name, passed to
 * setText unformatted. A holder kept in the row's tag means the child views are looked up only
 * once for each inflated view.
 */
package com.elretor.bfbzapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.entities.ConsumeRecordDetails;

import java.util.List;

public class SpecificExpenseAdapter extends BaseAdapter{
	
	private Context mContext;
	/**
	 * Must be non-null, since getCount reads its size without a check.
	 */
	private List<ConsumeRecordDetails.RecordDetails> mList;
	
	public SpecificExpenseAdapter(Context c, List<ConsumeRecordDetails.RecordDetails> list) {
		this.mContext = c;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index rather than the record.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpenseViewHolder viewHolder = null;
		// Inflated with a null parent, so the layout_ attributes of the row's root are not
		// applied.
		if (convertView == null) {
			viewHolder = new ExpenseViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_specific_expense_list, null);
			viewHolder.moneyView = (TextView) convertView.findViewById(R.id.tv_money_specific);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time_specific);
			viewHolder.messageView = (TextView) convertView.findViewById(R.id.tv_message_specific);
			viewHolder.webSiteView = (TextView) convertView.findViewById(R.id.tv_web_site_specific);
			convertView.setTag(viewHolder);
		} else 
			viewHolder = (ExpenseViewHolder) convertView.getTag();
		
		ConsumeRecordDetails.RecordDetails item = null; 
		// With an empty list no item is read, and a recycled view keeps the texts it showed
		// before.
		if (mList != null && mList.size() > 0)
			item = mList.get(position);
		
		// A null record also leaves the recycled view's texts unchanged.
		if (item != null) {
			viewHolder.moneyView.setText(item.cost);
			viewHolder.timeView.setText(item.issuedate);
			viewHolder.messageView.setText(item.keyword);
			viewHolder.webSiteView.setText(item.unionname);
		}
		
		return convertView;
	}
	
	private class ExpenseViewHolder {
		protected TextView moneyView;
		protected TextView timeView;
		protected TextView messageView;
		protected TextView webSiteView;
	}

}
