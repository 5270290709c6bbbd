/*
 * Shows where an ad was published, as a list of site names and times under a heading that states
 * the site count. The intent's "flag_issue_detail" extra chooses the source: a list under
 * "again_release" shown by AgainIssueAdapter, or an AdReleaseFinishDown under "adRelease" shown by
 * ReleaseResultAdapter. Both adapters fill the same row layout from item3 and item2. The continue
 * and home buttons and the back key open MainActivity with a "jump" extra.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.entities.AdReleaseFinishDown;
import com.elretor.bfbzapp.entities.AgainIssueAD;
import com.elretor.bfbzapp.ui.BaseActivity;

import java.util.LinkedList;
import java.util.List;

public class ReleaseAdFinishActivity extends BaseActivity  implements View.OnClickListener{
	private TextView titleView;
	private ListView resultList;
	private Button continueButton;
	private Button homeButton;
	
	/**发布广告结果Bean类*/
	private List<AdReleaseFinishDown.AdReleaseReasult> adReleaseResults = new LinkedList<AdReleaseFinishDown.AdReleaseReasult>();
	private List<AgainIssueAD.ReleaseReasult> againIssueResults = new LinkedList<AgainIssueAD.ReleaseReasult>();
	@Override
	protected int getLayoutId() {
		
		return R.layout.activity_release_ad_finish;
	}

	@Override
	protected void initView() {

		titleView = (TextView) findViewById(R.id.tv_finish_release);
		resultList = (ListView) findViewById(R.id.lv_release_finish);
		continueButton = (Button) findViewById(R.id.btn_continue_release);
		homeButton = (Button) findViewById(R.id.btn_go_home);
		continueButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initListener() {
		/**判断flag*/
		boolean flagAgain=getIntent().getBooleanExtra("flag_issue_detail", false);
		if(flagAgain){
			// The extra replaces the field and may be null; the adapter is attached only when the
			// list has items.
			againIssueResults=(List<AgainIssueAD.ReleaseReasult>) getIntent().getSerializableExtra("again_release");
			if (againIssueResults!=null&&againIssueResults.size()>0) {
				// The heading embeds the count, so three results put 3 into the text.
				titleView.setText("您的广告被发布到以下" + againIssueResults.size() + "个网站,每个网站展示时长不少于30分钟");
				resultList.setAdapter(new AgainIssueAdapter());
			} else {
				showToast("没有获取到发布结果");
			}
		}else{
			AdReleaseFinishDown down = (AdReleaseFinishDown) getIntent().getSerializableExtra("adRelease");
			// Needs the object, its result list and at least one entry; otherwise only a toast is
			// shown and the list gets no adapter.
			if (down != null&&down.result!=null&&down.result.size()>0) {
				titleView.setText("您的广告被发布到以下" + down.result.size() + "个网站,每个网站展示时长不少于30分钟");
				adReleaseResults = down.result;
				resultList.setAdapter(new ReleaseResultAdapter());
			} else {
				showToast("没有获取到发布结果");
			}
		}
	}

	@Override
	protected void initTitle() {
		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		
		case R.id.btn_continue_release:
			// 发布广告
			intent = new Intent(ReleaseAdFinishActivity.this,MainActivity.class);
			// Passes "issue" as the jump target; finish is not called, so this activity stays on
			// the back stack.
			intent.putExtra("jump", "issue");
			startActivity(intent);
			hideKeyboard();
			break;
			
		case R.id.btn_go_home:
			// 直接打开至广告首页 
			intent = new Intent(ReleaseAdFinishActivity.this,MainActivity.class);
			intent.putExtra("jump", "home");
			startActivity(intent);
			hideKeyboard();
			break;

		}
	}
	
	/**
	 * Back opens MainActivity with jump "home" and still passes the key to the default handling,
	 * so the launch and the normal back behaviour both happen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**按下键盘上返回按钮*/
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 直接打开至广告首页 
			Intent intent = new Intent(ReleaseAdFinishActivity.this,MainActivity.class);
			intent.putExtra("jump", "home");
			startActivity(intent);
			hideKeyboard();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**发布广告结果列表适配器*/
	class ReleaseResultAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			
			// Equals the list size: 3 gives 3, and an empty list gives 0.
			return adReleaseResults.size()>0?adReleaseResults.size():0;
		}

		@Override
		public Object getItem(int position) {
			
			return adReleaseResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReleaseResultViewHolder holder;
			if (convertView == null) {
				holder = new ReleaseResultViewHolder();
				// Rows are inflated without a parent and reused through the holder stored as the
				// view's tag.
				convertView = LayoutInflater.from(ReleaseAdFinishActivity.this).inflate(R.layout.adapter_release_ad_finish_list, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_release_ad_finish_adapter_name);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_release_ad_finish_adapter_time);
				convertView.setTag(holder);
			} else {
				holder = (ReleaseResultViewHolder) convertView.getTag();
			}
			// The position check means a row past the end of the list keeps its old or empty text
			// instead of throwing.
			if (adReleaseResults != null && adReleaseResults.size() > position ) {
				AdReleaseFinishDown.AdReleaseReasult result = adReleaseResults.get(position);
				// item3 goes to the name view and item2 to the time view.
				holder.nameView.setText(result.item3);
				holder.timeView.setText(result.item2);
			}
			return convertView;
		}
		private class ReleaseResultViewHolder {
			protected TextView nameView;
			protected TextView timeView;
		}
	}
	
	/**
	 * Uses the same row layout and binding as ReleaseResultAdapter, but reads againIssueResults.
	 */
	class AgainIssueAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			
			return againIssueResults.size()>0?againIssueResults.size():0;
		}

		@Override
		public Object getItem(int position) {
			
			return againIssueResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AgainIssueViewHolder holder;
			if (convertView == null) {
				holder = new AgainIssueViewHolder();
				convertView = LayoutInflater.from(ReleaseAdFinishActivity.this).inflate(R.layout.adapter_release_ad_finish_list, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_release_ad_finish_adapter_name);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_release_ad_finish_adapter_time);
				convertView.setTag(holder);
			} else {
				holder = (AgainIssueViewHolder) convertView.getTag();
			}
			if (againIssueResults != null && againIssueResults.size() > position ) {
				AgainIssueAD.ReleaseReasult result = againIssueResults.get(position);
				holder.nameView.setText(result.item3);
				holder.timeView.setText(result.item2);
			}
			return convertView;
		}
		private class AgainIssueViewHolder {
			protected TextView nameView;
			protected TextView timeView;
		}
	}
}
