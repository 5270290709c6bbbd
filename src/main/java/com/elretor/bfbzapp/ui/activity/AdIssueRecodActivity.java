/*
 * Shows the publication record of one ad phrase on one site: a paged list of cost-and-time rows
 * from the server, plus a list of the channels carried in the selected row. The row arrives as the
 * info extra, with its infoid set by the detail screen. initListener binds that row's channels
 * once and then loads page 0. Two radio buttons switch which list is visible. Paging follows the
 * same pageIndex and isRefresh rules as the detail screen, and both lists sit inside a
 * pull-to-refresh scroll view, sized to full height by setListViewHeight.
 */
package com.elretor.bfbzapp.ui.activity;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.entities.DownloadBase;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.adapter.PublishRecordAdater;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshScrollView;

import java.util.LinkedList;
import java.util.List;

public class AdIssueRecodActivity extends BaseActivity implements View.OnClickListener, ApiClient.ResultCallback, PullToRefreshBase.OnRefreshListener2<ScrollView> {
    private PullToRefreshScrollView refreshLayout;
    private ImageView backIcon;
    private TextView titleText;
    private RadioGroup radioGroup;
    private RadioButton recordRadio, channelRadio;
    private TextView nowMessage, productNameText;
    /**
     * The row passed from the detail screen. loadData parses its infoid and unionid, so both must
     * be numeric. When the row is null, no request is sent and only an error toast appears.
     */
    private DownloadBase.Base adItem;
    private ListView channelList, moneyList;
    private PublishRecordAdater channelAdapter;
    private RecordAdapter adapter;
    private int pageIndex = 0;
    /**
     * Server rows from all loaded pages, shown in moneyList by RecordAdapter.
     */
    private List<DownloadBase.Base> recordItems = new LinkedList<>();
    /**
     * Channels copied from adItem. bindChannels fills this list once, and pulls never reload it.
     */
    private List<DownloadBase.Base.BaseOne> channelItems = new LinkedList<>();
    private boolean isRefresh = true;

    /**
     * Same full-height measurement as the detail screen, but the divider count is clamped at 0.
     * With 0 rows, max(0, -1) is 0, so the height is 0 rather than minus one divider.
     */
    public static void setListViewHeight(ListView listview) {
        if (listview == null)
            return;
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listview.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listview);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight + (listview.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listview.setLayoutParams(params);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_publish_record;
    }

    @Override
    protected void initView() {
        backIcon = (ImageView) findViewById(R.id.iv_title_left);
        titleText = (TextView) findViewById(R.id.tv_title_middle);
        nowMessage = (TextView) findViewById(R.id.tv_now_message_record);
        productNameText = (TextView) findViewById(R.id.tv_product_name_record);
        radioGroup = (RadioGroup) findViewById(R.id.rg_publish_details);
        recordRadio = (RadioButton) findViewById(R.id.rb_publish_record);
        channelRadio = (RadioButton) findViewById(R.id.rb_show_channel);
        channelList = (ListView) findViewById(R.id.ls_publish_record);
        moneyList = (ListView) findViewById(R.id.ls_record_money);
        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.sc_ad_issue_record);
        refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
        backIcon.setOnClickListener(this);
        recordRadio.setOnClickListener(this);
        channelRadio.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void initListener() {
        titleText.setText("广告词发布记录");
        // The record tab starts checked. List visibility only changes on clicks, so the list shown
        // at first depends on the layout.
        recordRadio.setChecked(true);
        adItem = (DownloadBase.Base) getIntent().getSerializableExtra("info");
        String title = getIntent().getStringExtra("title");
        // Runs before loadData, so the channel list is filled from the intent row even if the
        // record request fails.
        bindChannels();
        if (!TextUtils.isEmpty(title)) {
            nowMessage.setText("当前广告词：" + title);
        }
        if (adItem != null) {
            if (!TextUtils.isEmpty(adItem.unionname)) {
                productNameText.setText("网站名称：" + adItem.unionname);
            }
        }
        loadData(true);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initTitle() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left:
                finish();
                hideKeyboard();
                break;
            // The record tab shows moneyList, which holds the server rows.
            case R.id.rb_publish_record:
                moneyList.setVisibility(View.VISIBLE);
                channelList.setVisibility(View.GONE);
                break;
            case R.id.rb_show_channel:
                moneyList.setVisibility(View.GONE);
                channelList.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onSuccess(int type, Object t) {
        hideLoading();
        DownloadBase downloadBase = (DownloadBase) t;
        // An empty page keeps the old rows and steps back a pull-up. A refresh replaces the list
        // only when the new page has rows.
        if (downloadBase.item2 != null && downloadBase.item2.size() >= 1) {
            if (isRefresh) {
                recordItems.clear();
            }
            recordItems.addAll(downloadBase.item2);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new RecordAdapter();
                moneyList.setAdapter(adapter);
            }
            // Re-measured so that the full-height list grows as pages are appended.
            setListViewHeight(moneyList);
        } else {
            showToast("没有数据");
            if (!isRefresh) {
                if (pageIndex > 0) {
                    pageIndex--;
                }
            }
        }
    }

    @Override
    public void onFailure(int type) {
        hideLoading();
        showToast("获取数据失败");
        if (!isRefresh) {
            pageIndex--;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            hideKeyboard();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        pageIndex = 0;
        loadData(true);
        // Closed as soon as the request is issued, not when the response arrives.
        refreshLayout.onRefreshComplete();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Advanced before loading. onSuccess and onFailure move it back when the page is empty or
        // the load fails.
        pageIndex++;
        loadData(false);
        refreshLayout.onRefreshComplete();
    }

    private void loadData(boolean isRef) {
        if (adItem != null) {
            isRefresh = isRef;
            UPloadBase base = new UPloadBase();
            // Type 33 asks for one page of records filtered by both infoid and unionid, 15 rows
            // per page. The reply comes back to onSuccess under tag 1000.
            base.type = 33;
            base.infoid = Integer.parseInt(adItem.infoid);
            base.unionid = Integer.parseInt(adItem.unionid);
            base.pageindex = pageIndex;
            base.rows = 15;
            showLoading();
            ApiClient.postDownloadRecord(1000, DownloadBase.class, this, base);
        } else {
            showToast("获取数据失败");
        }
    }

    private void bindChannels() {
        if (adItem != null) {
            // Channels are appended without clearing channelItems. This method is only called
            // once, from initListener.
            if (adItem.channels != null && adItem.channels.size() > 0) {
                for (int i = 0; i < adItem.channels.size(); i++) {
                    channelItems.add(adItem.channels.get(i));
                }
            }
        }
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        } else {
            // The adapter holds the shared channelItems list, so changes to that list only need a
            // notify.
            channelAdapter = new PublishRecordAdater(this, channelItems);
            channelList.setAdapter(channelAdapter);
        }
        // The channel list is sized even when it is empty, which the clamped divider count allows.
        setListViewHeight(channelList);
    }

    /**
     * Binds each record's cost and issuetime into the money row layout through a ViewHolder stored
     * in the row tag. Empty fields are left unset.
     */
    class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recordItems != null ? recordItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of throwing for a position past the end.
            return (recordItems != null && recordItems.size() > position) ? recordItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder viewHolder;
            if (v == null) {
                viewHolder = new ViewHolder();
                v = LayoutInflater.from(AdIssueRecodActivity.this).inflate(R.layout.adapter_issue_pecord_money, null);
                viewHolder.timeText = (TextView) v.findViewById(R.id.tv_publish_record_time);
                viewHolder.moneyText = (TextView) v.findViewById(R.id.tv_publish_record_money);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            if (recordItems != null && recordItems.size() > position) {
                DownloadBase.Base baseItem = recordItems.get(position);
                if (!TextUtils.isEmpty(baseItem.cost)) {
                    viewHolder.moneyText.setText(baseItem.cost);
                }
                if (!TextUtils.isEmpty(baseItem.issuetime)) {
                    viewHolder.timeText.setText(baseItem.issuetime);
                }
            }
            return v;
        }

        private class ViewHolder {
            private TextView timeText, moneyText;
        }
    }
}
