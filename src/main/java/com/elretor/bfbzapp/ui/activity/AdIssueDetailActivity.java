/*
 * Shows the publication detail of one ad phrase: a paged list of per-site rows from the server, a
 * switch that turns automatic publishing on or off, and a title-bar action that publishes the ad
 * again. Intent extras supply the info id, phrase, product name and auto flag, and initListener
 * shows them and loads page 0. Every request passes this activity as its callback and is tagged
 * 1000 (list), 1001 (publish again) or 1002 (auto setting), and onSuccess and onFailure branch on
 * that tag. Publishing again first fetches the account balance and checks it against lastCost,
 * which the row adapter writes while binding rows. Closing the screen returns the outcome of the
 * auto setting under the AUTO extra.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.entities.AgainIssueAD;
import com.elretor.bfbzapp.entities.DownloadBase;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.dialog.BaseMessageDialog;
import com.elretor.bfbzapp.widget.ToggleButton;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshScrollView;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class AdIssueDetailActivity extends BaseActivity implements View.OnClickListener, ApiClient.ResultCallback, AccountFetcher.BalanceCallback,
        ToggleButton.OnSwitchListener, PullToRefreshBase.OnRefreshListener2<ScrollView> {
    private ImageView titleLeftIcon;
    private TextView titleText, rightText, nowMessage, productNameText;
    private ToggleButton autoSwitch;
    private ListView adListView;
    private DetailAdapter adAdapter;
    private PullToRefreshScrollView refreshLayout;
    /**
     * Zero-based page sent as pageindex. A pull-up raises it before the request, and the
     * empty-page and failure paths step it back.
     */
    private int pageIndex = 0;
    private String infoId;
    private String title;
    private String productName;
    /**
     * Raw isautoissue extra. When it is not empty it goes through Integer.parseInt, so it must be
     * numeric, and only the value 1 counts as on.
     */
    private String isAutoIssue;
    /**
     * Rows from every loaded page, in arrival order. The adapter reads this list directly, and
     * item clicks index into it by position.
     */
    private List<DownloadBase.Base> adList = new LinkedList<>();
    /**
     * Set by loadData from its argument and read by the response handlers. True means the new page
     * replaces adList. False means the page is appended, and an empty or failed load undoes the
     * pageIndex step.
     */
    private boolean isRefresh = true;
    /**
     * Reported to the caller as AUTO. It becomes true on any successful 1002 response, whether the
     * switch was turned on or off, and false on any failed one.
     */
    private boolean autoIssue = false;
    /**
     * Holds the costs value of the most recently bound row that had one. onBalance compares it
     * with the balance divided by 100. After setListViewHeight runs, it holds the value from the
     * last such row in adList.
     */
    private int lastCost = 0;
    BaseMessageDialog promptDialog = null;

    /**
     * Sizes the ListView to show all its rows at once because it sits inside a scroll view. Each
     * row is measured unconstrained, and the summed heights plus the dividers between rows become
     * the layout height. Example: 3 rows of 120 px with a 2 px divider give 360 + 2*2 = 364.
     */
    public static void setListViewHeight(ListView listView) {
        if (listView == null) {
            return;
        }
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // Each call inflates a fresh row through the adapter, so with DetailAdapter this also
            // rewrites lastCost.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than there are rows. Here this is only reached after a
        // non-empty page, so adList has at least one row.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ad_issue_detail;
    }

    @Override
    protected void initView() {
        titleLeftIcon = (ImageView) findViewById(R.id.iv_title_left);
        titleText = (TextView) findViewById(R.id.tv_title_middle);
        rightText = (TextView) findViewById(R.id.tv_title_right);
        nowMessage = (TextView) findViewById(R.id.tv_now_message);
        productNameText = (TextView) findViewById(R.id.tv_product_name);
        adListView = (ListView) findViewById(R.id.lv_ad_issue_detail);
        autoSwitch = (ToggleButton) findViewById(R.id.tb_ad_issue_detail);
        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.sc_ad_issue_details);
        // BOTH enables pull-down, which reloads page 0, and pull-up, which loads the next page.
        refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
        titleLeftIcon.setOnClickListener(this);
        rightText.setOnClickListener(this);
        autoSwitch.setOnSwitchListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void initListener() {
        titleText.setText("广告词发布详情");
        rightText.setText("再次发布");
        // Any of the four extras may be absent, and each text line below is only filled when its
        // value is non-empty. Without infoid, every request path shows an error toast instead of
        // sending anything.
        infoId = getIntent().getStringExtra("infoid");
        title = getIntent().getStringExtra("title");
        productName = getIntent().getStringExtra("productname");
        isAutoIssue = getIntent().getStringExtra("isautoissue");
        if (!TextUtils.isEmpty(title)) {
            nowMessage.setText("当前广告词：" + title);
        }
        if (!TextUtils.isEmpty(productName)) {
            productNameText.setText("产品名称：" + productName);
        }
        if (!TextUtils.isEmpty(isAutoIssue)) {
            // Only 1 turns the switch on and hides the publish-again action. Any other number
            // shows the action and leaves the switch as the layout set it.
            if (Integer.parseInt(isAutoIssue) == 1) {
                autoSwitch.setCurState(true);
                //再次发布 按钮不可见
                rightText.setVisibility(View.GONE);
            } else {
                //再次发布 按钮可见
                rightText.setVisibility(View.VISIBLE);
            }
        }
        // pageIndex is still 0 here, so this loads the first page as a refresh.
        loadData(true);
    }

    @Override
    protected void initTitle() {
        // Created here so that showPrompt can reuse this single dialog.
        promptDialog = new BaseMessageDialog(this, "提示");

    }

    @Override
    protected void initData() {
        adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AdIssueDetailActivity.this, AdIssueRecodActivity.class);
                // The clicked row is given this screen's infoid before it is serialized, because
                // AdIssueRecodActivity builds its request from the row's infoid and unionid.
                // Without an infoid the record screen still opens, but it gets no info extra, so
                // it has nothing to load and shows a load error.
                if (adList.get(position) != null) {
                    if (!TextUtils.isEmpty(infoId)) {
                        adList.get(position).infoid = infoId;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("info", adList.get(position));
                        if (!TextUtils.isEmpty(title)) {
                            bundle.putString("title", title);
                        }
                        intent.putExtras(bundle);
                    }
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left:
                returnResult();
                break;
            case R.id.tv_title_right:
                // Publishing again starts with a balance lookup. The actual 1001 request is sent
                // from onBalance once the balance arrives.
                AccountFetcher.getInstance().loadBalance(this);
                break;
        }
    }

    @Override
    public void onSuccess(int type, Object t) {
        hideLoading();
        if (type == 1000) {
            DownloadBase downloadBase = (DownloadBase) t;
            // An empty page leaves adList untouched even on a refresh, so the previous rows stay
            // visible.
            if (downloadBase.item2 != null && downloadBase.item2.size() >= 1) {
                if (isRefresh) {
                    adList.clear();
                }
                adList.addAll(downloadBase.item2);
                if (adAdapter != null) {
                    adAdapter.notifyDataSetChanged();
                } else {
                    // The adapter is created on the first non-empty page and reads adList
                    // directly, so later pages only need a notify.
                    adAdapter = new DetailAdapter();
                    adListView.setAdapter(adAdapter);
                }
                // The list is re-measured after every change so that the full-height list grows
                // with appended pages. This pass also refreshes lastCost.
                setListViewHeight(adListView);
            } else {
                showToast("没有数据");
                if (!isRefresh) {
                    // Undoes the pull-up increment so the next pull-up asks for the same page
                    // again. The guard keeps the index from going below 0.
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                }
            }
        } else if (type == 1001) {
            AgainIssueAD againIssueAD = (AgainIssueAD) t;
            if (TextUtils.isEmpty(againIssueAD.item1)) {
                showToast("再次发布失败");
            } else if (Integer.parseInt(againIssueAD.item1) == 1) {
                if (againIssueAD.item3 != null && againIssueAD.item3.size() > 0) {
                    Intent intent = new Intent(AdIssueDetailActivity.this, ReleaseAdFinishActivity.class);
                    intent.putExtra("flag_issue_detail", true);
                    intent.putExtra("again_release", (Serializable) againIssueAD.item3);
                    startActivity(intent);
                }
            } else if (Integer.parseInt(againIssueAD.item1) == 0) {
                if (!TextUtils.isEmpty(againIssueAD.item2)) {
                    int errorCode = Integer.parseInt(againIssueAD.item2);
                    switch (errorCode) {
                        case 101:
                            showPrompt("没有设置自动发布");
                            break;
                        case 102:
                            showPrompt("您的余额已不足，发布请充值");
                            break;
                        case 103:
                            // 在展示中或待展示中
                            showPrompt("您的广告正在展示中（或等待展示），无需再次发布哦");
                            break;
                        case 104:
                            // 无效联盟网站发布
                            showPrompt("广告将要投放的是无效的联盟网站，请重新创建一个广告吧");
                            break;
                        case 105:
                            // 发布余额不足
                            showPrompt("您的余额不足以支付此次操作，发布请充值");
                            break;
                        case 106:
                            // 产品不见了
                            showPrompt("当前广告中的产品不见了，请重新创建一个广告吧");
                            break;
                        case 107:
                            // 网站关闭了不同行业广告展示
                            showPrompt("将要投放的网站关闭了展示不同行业广告的服务，请重新创建一个广告吧");
                            break;
                        case 108:
                            // 产品已下架
                            showPrompt("当前广告中的产品下架了，请调整后再发布吧");
                            break;
                        default:
                            showPrompt("再次发布失败");
                            break;
                    }
                } else {
                    showToast("再次发布失败");
                }
            }
        } else if (type == 1002) {
            DownloadBase downloadBase = (DownloadBase) t;
            // Success requires code to be the string form of 1. An empty code or any other number
            // counts as failure.
            if (!TextUtils.isEmpty(downloadBase.code) && Integer.parseInt(downloadBase.code) == 1) {
                showToast("设置成功");
                autoIssue = true;
            } else {
                showToast("设置失败");
                autoIssue = false;
            }
        }
    }

    @Override
    public void onFailure(int type) {
        hideLoading();
        if (type == 1000) {
            showToast("获取数据失败");
            if (!isRefresh) {
                pageIndex--;
            }
        } else if (type == 1001) {
            showToast("再次发布失败");
        } else if (type == 1002) {
            showToast("设置失败");
            autoIssue = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The AUTO result is set and the activity is finished before the default back handling
            // runs.
            returnResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        pageIndex = 0;
        loadData(true);
        // The refresh indicator is closed as soon as loadData returns, without waiting for
        // onSuccess or onFailure.
        refreshLayout.onRefreshComplete();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The index is advanced first so that loadData sends the next page. onSuccess and
        // onFailure step it back if nothing arrives.
        pageIndex++;
        loadData(false);
        refreshLayout.onRefreshComplete();
    }

    @Override
    public void onSwitched(boolean isSwitchOn) {
        // The publish-again action is hidden while auto publish is on and shown while it is off,
        // before the server answers. A failed 1002 response resets autoIssue but not the switch or
        // the action.
        int autoIssueValue = 0;
        if (isSwitchOn) {
            rightText.setVisibility(View.GONE);
            autoIssueValue = 1;
        } else {
            rightText.setVisibility(View.VISIBLE);
        }
        // 设置是否自动广告词
        if (!TextUtils.isEmpty(infoId)) {
            // Request type 4 puts the single current id in the plural infoids field, with
            // isautoissue set to 0 or 1.
            UPloadBase base = new UPloadBase();
            base.type = 4;
            base.infoids = infoId;
            base.isautoissue = autoIssueValue;
            showLoading();
            ApiClient.postDownloadState(1002, DownloadBase.class, this, base);
        } else {
            showToast("设置失败");
        }
    }

    /**
     * Requests page pageIndex with 15 rows per page. isRefresh only changes when a request is
     * actually sent, and infoId must parse as an int.
     */
    private void loadData(boolean isRef) {
        if (!TextUtils.isEmpty(infoId)) {
            isRefresh = isRef;
            UPloadBase base = new UPloadBase();
            base.type = 32;
            base.infoid = Integer.parseInt(infoId);
            base.pageindex = pageIndex;
            base.rows = 15;
            showLoading();
            ApiClient.postDownloadInfo(1000, DownloadBase.class, this, base);
        } else {
            showToast("获取数据失败");
        }
    }

    /**
     * 个人账户余额回调
     */
    @Override
    public void onBalance(String balance) {
        int accountBalance;
        if (!TextUtils.isEmpty(balance)) {
            // The balance is divided by 100 and truncated before the comparison. For example,
            // "2550" gives 25, so a lastCost of 30 shows the low-balance prompt and sends nothing,
            // while a lastCost of 25 or less goes on to the 1001 request.
            accountBalance = (int) (Double.valueOf(balance) / 100);
            if (accountBalance < lastCost) {
                // 余额不足
                showPrompt("您的余额不足以支付此次操作，发布请充值");
            } else {
                if (TextUtils.isEmpty(infoId)) {
                    showToast("发布失败");
                } else {
                    // 类型-再次发布广告
                    UPloadBase base = new UPloadBase();
                    // Type 2 with only infoid asks for this ad to be published again. The reply is
                    // handled under tag 1001 in onSuccess.
                    base.type = 2;
                    base.infoid = Integer.parseInt(infoId);
                    showLoading();
                    ApiClient.postAgainIssueAd(1001, AgainIssueAD.class, this, base);
                }
            }
        } else {
            showToast("发布失败");
        }

    }

    /**
     * Reuses one dialog. While it is already showing, a new message is dropped rather than
     * replacing the visible one.
     */
    private void showPrompt(String message) {
        if (promptDialog == null) {
            promptDialog = new BaseMessageDialog(AdIssueDetailActivity.this, "提示");
            promptDialog.setMessage(message);
            promptDialog.show();
        } else {
            if (!promptDialog.isShowing()) {
                promptDialog.setMessage(message);
                promptDialog.show();
            }
        }
    }

    /**
     * Sends autoIssue back to the caller under AUTO with RESULT_OK, then closes. Both the back
     * icon and the back key go through here.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("AUTO", autoIssue);
        setResult(RESULT_OK, intent);
        finish();
        hideKeyboard();
    }

    /**
     * Binds adList rows into the item layout through a ViewHolder kept in each row's tag. A field
     * is only written when its value is non-empty.
     */
    class DetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return adList.size();
        }

        @Override
        public Object getItem(int position) {
            return adList.get(position);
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
                v = LayoutInflater.from(AdIssueDetailActivity.this).inflate(R.layout.adapter_ad_issue_detail_list, null);
                viewHolder.siteName = (TextView) v.findViewById(R.id.tv_web_site_name);
                viewHolder.publishTime = (TextView) v.findViewById(R.id.tv_publish_time);
                viewHolder.publishCount = (TextView) v.findViewById(R.id.tv_publish_number);
                viewHolder.spendMoney = (TextView) v.findViewById(R.id.tv_spend_money);
                viewHolder.showAmount = (TextView) v.findViewById(R.id.tv_show_amount);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            if (adList != null && adList.size() > position) {
                DownloadBase.Base adItem = adList.get(position);
                if (adItem != null) {
                    if (!TextUtils.isEmpty(adItem.unionname)) {
                        viewHolder.siteName.setText(adList.get(position).unionname);
                    }
                    if (!TextUtils.isEmpty(adItem.displaytime)) {
                        viewHolder.publishTime.setText(adList.get(position).displaytime);
                    }
                    if (!TextUtils.isEmpty(adItem.issues)) {
                        viewHolder.publishCount.setText(adList.get(position).issues);
                    }
                    // Besides showing costs, each bind stores it as lastCost, so costs must be an
                    // integer string.
                    if (!TextUtils.isEmpty(adItem.costs)) {
                        viewHolder.spendMoney.setText(adList.get(position).costs);
                        lastCost = Integer.parseInt(adList.get(position).costs);
                    }
                    if (!TextUtils.isEmpty(adItem.displaynum)) {
                        viewHolder.showAmount.setText(adList.get(position).displaynum);
                    }
                }
            }
            return v;
        }

        private class ViewHolder {
            private TextView siteName, publishTime, publishCount, spendMoney, showAmount;
        }
    }
}
