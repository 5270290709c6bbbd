/*
 * Lets the user pick websites from a server list, grouped by industry, while keeping the summed
 * item5 cost of the picks within the account balance. loadWebSites posts the query; onSuccess
 * fills the website and industry lists that the two tab adapters show. Checking a site, a whole
 * industry or select-all goes through addSelectedWebSite or removeSelectedWebSite, or through
 * toggleSelectAll. Each of these compares the new total with balanceLimit and opens the recharge
 * dialog when it would be exceeded. The balance is reloaded in onStart. A search screen narrows
 * the list, and confirmSelection sends the chosen sites and their total cost back to the caller.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.entities.SelectWebSite;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.dialog.ChargeHintDialog;
import com.elretor.bfbzapp.ui.adapter.SelectWebSiteAdapter;
import com.elretor.bfbzapp.ui.adapter.SelectWebSiteIndustryAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 选择网站
 */
public class SelectWebSiteActivity extends BaseActivity implements View.OnClickListener, ApiClient.ResultCallback, AccountFetcher.BalanceCallback, ChargeHintDialog.ChargeListener, SelectWebSiteAdapter.OnSiteCheckListener, SelectWebSiteIndustryAdapter.OnIndustryCheckListener {
    private Button goTopButton;
    private ImageView titleLeftIcon;
    private TextView titleText;
    private ImageView searchIcon;
    private TextView searchHintText;
    private LinearLayout noDataLayout;
    private RelativeLayout dataLayout;
    private TextView balanceText;
    private RadioButton tradeRadio;
    private RadioButton webSiteRadio;
    private ListView webSiteListView;
    private ListView industryListView;
    private CheckBox allCheckBox;
    private Button sureButton;

    /**
     * Comes from the "productCategory" extra and must be a numeric string: loadWebSites sends
     * nothing while it is empty, and parses it outside search mode.
     */
    private String productCategoryId;
    /**
     * categoryId and keyword are the search criteria from SearchActivity; resetSearch clears both.
     */
    private String categoryId;
    private String keyword;
    private String unionIds;

    private SelectWebSiteAdapter webSiteAdapter;
    private SelectWebSiteIndustryAdapter industryAdapter;

    /**
     * Rows of the current response, refilled in place on each load, so the adapters are created
     * once and later only notified.
     */
    private List<SelectWebSite.WebSites> webSites = new LinkedList<>();
    private List<SelectWebSite.Industrys> industrys = new LinkedList<>();
    /**
     * Industry list from the first successful load only, kept unfiltered so the search screen
     * always receives the full set.
     */
    private List<SelectWebSite.Industrys> allIndustrys = new LinkedList<>();
    /**
     * The user's picks, matched against webSites by item1 when added, removed or counted for
     * select-all. It can hold sites absent from the current search result.
     */
    private List<SelectWebSite.WebSites> selectedWebSites = new ArrayList<>();
    /**
     * item3 values of industries whose sites are all selected; rebuilt by updateSelectedIndustrys
     * and passed to the industry adapter.
     */
    private ArrayList<String> selectedIndustrys = new ArrayList<>();
    private ChargeHintDialog rechargeDialog;

    /**
     * Set when the selection changes; switching back to the website tab resyncs that adapter only
     * when it is set, then clears it.
     */
    private boolean webSitesChanged = false;
    private boolean allSelected = false;
    private boolean searchMode = false;
    private boolean scrolling = false;
    private int lastFirstVisibleItem = 0;
    private boolean firstLoad = true;
    /**
     * Whole currency units, truncated from the balance; every cost check compares summed item5
     * values against it.
     */
    private int balanceLimit = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_web_site;
    }

    @Override
    public void onFailure(int tag) {
        hideLoading();
        // Only tag 1000, the website query, has a handler; other tags just hide the loading view.
        if (tag == 1000) {
            showNoData();
        }
    }

    @Override
    public void onSuccess(int tag, Object result) {
        hideLoading();
        if (tag == 1000) {
            SelectWebSite data = (SelectWebSite) result;
            // A response counts as data only when both the industry list (item1) and the website
            // list (item2) are non-empty; otherwise the no-data page shows.
            if (data.item2 != null && data.item2.size() > 0 && data.item1 != null && data.item1.size() > 0) {
                webSites.clear();
                webSites.addAll(data.item2);
                if (webSiteAdapter == null) {
                    if (webSites.size() > 0) {
                        webSiteAdapter = new SelectWebSiteAdapter(this, webSites, this, selectedWebSites);
                        webSiteListView.setAdapter(webSiteAdapter);
                    } else {
                        showNoData();
                    }
                } else {
                    webSiteAdapter.notifyDataSetChanged();
                }
                industrys.clear();
                industrys.addAll(data.item1);
                // allIndustrys is captured only from the first response, so later search results
                // never shrink what the search screen can offer.
                if (firstLoad) {
                    allIndustrys.clear();
                    allIndustrys.addAll(data.item1);
                    firstLoad = false;
                }
                if (industryAdapter == null) {
                    if (industrys.size() > 0) {
                        industryAdapter = new SelectWebSiteIndustryAdapter(this, industrys, this, selectedIndustrys);
                        industryListView.setAdapter(industryAdapter);
                    } else {
                        showNoData();
                    }
                } else {
                    industryAdapter.notifyDataSetChanged();
                }
                noDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            } else {
                showNoData();
            }
            // Runs on both branches so the select-all box follows the new list. With an empty
            // website list, updateAllCheckBox returns early and the box keeps its state.
            updateAllCheckBox();
        }
    }

    @Override
    public void onItemChecked(int pos, boolean isChecked) {
        // Checking an industry selects every site whose item3 equals the industry's item1;
        // unchecking deselects them all.
        if (industrys.size() > pos && webSites.size() > 0) {
            if (isChecked) {
                // The cost check runs up front for the whole industry. Example: limit 100, current
                // picks total 40, and the industry has a 30 site already picked plus a 50 site. 30
                // is skipped as already counted, so 40 + 50 = 90 ≤ 100 and the sites are added.
                int total = 0;
                if (selectedWebSites.size() > 0) {
                    for (int i = 0; i < selectedWebSites.size(); i++) {
                        total += selectedWebSites.get(i).item5;
                    }
                }
                List<SelectWebSite.WebSites> tempList = new ArrayList<>();
                String industry = industrys.get(pos).item1;
                for (int i = 0; i < webSites.size(); i++) {
                    if (industry.equals(webSites.get(i).item3)) {
                        tempList.add(webSites.get(i));
                    }
                }
                for (int a = 0; a < tempList.size(); a++) {
                    String siteName = tempList.get(a).item2;
                    boolean isSelected = false;
                    for (int i = 0; i < selectedWebSites.size(); i++) {
                        // Here "already picked" is judged by item2, while addSelectedWebSite and
                        // removeSelectedWebSite match by item1.
                        if (siteName.equals(selectedWebSites.get(i).item2)) {
                            isSelected = true;
                            break;
                        }
                    }
                    if (!isSelected) {
                        total += tempList.get(a).item5;
                    }
                }
                if (total > balanceLimit) {
                    // Rebuilding selectedIndustrys from the unchanged picks leaves the industry
                    // unchecked, so the list shows the refusal.
                    updateSelectedIndustrys();
                    showRechargeDialog();
                } else {
                    for (int i = 0; i < webSites.size(); i++) {
                        if (industrys.get(pos).item1.equals(webSites.get(i).item3)) {
                            // addSelectedWebSite repeats the balance check per site, so a site can
                            // still be refused individually.
                            addSelectedWebSite(i);
                        }
                    }
                }
            } else {
                for (int i = 0; i < webSites.size(); i++) {
                    if (industrys.get(pos).item1.equals(webSites.get(i).item3)) {
                        removeSelectedWebSite(i);
                    }
                }
            }
        } else {
            showToast("选择行业失败");
        }
    }

    @Override
    public void onSiteChecked(int pos, boolean isChecked) {
        if (webSites.size() > pos) {
            if (isChecked) {
                addSelectedWebSite(pos);
            } else {
                removeSelectedWebSite(pos);
            }
            // Keeps select-all in step after a single toggle, for example unchecking it when one
            // shown site is deselected.
            updateAllCheckBox();
        } else {
            showToast("选择网站失败");
        }
    }

    @Override
    public void onBalance(String balance) {
        // The balance arrives as an integer string in hundredths. Example: "12345" shows 123.45
        // and sets balanceLimit to 123. Empty or non-positive input shows 0 and blocks any paid
        // selection.
        if (!TextUtils.isEmpty(balance) && Integer.parseInt(balance) > 0) {
            double mBalance = Double.valueOf(balance) / 100;
            balanceText.setText(mBalance + "");
            balanceLimit = (int) mBalance;
        } else {
            balanceText.setText("0");
            balanceLimit = 0;
        }
    }

    @Override
    public void onCharge() {
        // onStart reloads the balance, so the limit is fresh when the user returns from
        // recharging.
        startActivity(new Intent(this, RechargeActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2: //搜索行业
                if (resultCode == RESULT_OK && data != null) {
                    // Both criteria are cleared first, so a search that gives only a keyword drops
                    // an earlier industry filter.
                    categoryId = null;
                    keyword = null;
                    String industryId = data.getStringExtra("IndustrysId");
                    String searchKeyword = data.getStringExtra("keyword");
                    if (!TextUtils.isEmpty(industryId))
                        categoryId = industryId;
                    if (!TextUtils.isEmpty(searchKeyword))
                        keyword = searchKeyword;
                    searchMode = true;
                    // The old rows are cleared and the adapters notified before the request, so
                    // stale results disappear while the search loads.
                    webSites.clear();
                    industrys.clear();
                    if (webSiteAdapter != null)
                        webSiteAdapter.notifyDataSetChanged();
                    if (industryAdapter != null)
                        industryAdapter.notifyDataSetChanged();
                    loadWebSites();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                hideKeyboard();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 添加网站
     */
    private void addSelectedWebSite(int pos) {
        // Removing the site first keeps it from being added twice and leaves its own cost out of
        // the total it is about to be added to.
        removeSelectedWebSite(pos);
        if (selectedWebSites != null && webSites.size() > pos) {
            int total = 0;
            for (int i = 0; i < selectedWebSites.size(); i++) {
                total += selectedWebSites.get(i).item5;
            }
            // Example: limit 100, picks total 80, site costs 30. 30 + 80 = 110 > 100, so the site
            // is refused. Whichever list is visible is resynced to undo its checkbox, and the
            // dialog opens.
            if (webSites.get(pos).item5 + total > balanceLimit) {
                if (webSiteListView.getVisibility() == View.VISIBLE)
                    webSiteAdapter.setmSelect_list(selectedWebSites, allSelected);
                if (industryListView.getVisibility() == View.VISIBLE)
                    updateSelectedIndustrys();
                showRechargeDialog();
            } else {
                selectedWebSites.add(webSites.get(pos));
                webSitesChanged = true;
            }
        }
    }

    /**
     * 减少网站
     */
    private void removeSelectedWebSite(int pos) {
        if (webSites.size() > pos) {
            for (int i = 0; i < selectedWebSites.size(); i++) {
                // Every entry whose item1 equals that of the website at pos is removed.
                if (webSites.get(pos).item1.equals(selectedWebSites.get(i).item1)) {
                    selectedWebSites.remove(i);
                    webSitesChanged = true;
                }
            }
        }
    }

    /**
     * 余额不足时的处理
     */
    private void showRechargeDialog() {
        // The dialog is reused, never opened twice at once, and created here if it does not exist
        // yet.
        if (rechargeDialog != null && !rechargeDialog.isShowing())
            rechargeDialog.show();
        else if (rechargeDialog == null) {
            rechargeDialog = new ChargeHintDialog(this, this);
            rechargeDialog.show();
        }
    }

    @Override
    protected void initView() {
        goTopButton = (Button) findViewById(R.id.btn_go_top_sw);
        titleLeftIcon = (ImageView) findViewById(R.id.iv_title_left);
        titleText = (TextView) findViewById(R.id.tv_title_middle);
        searchIcon = (ImageView) findViewById(R.id.iv_title_search);
        searchHintText = (TextView) findViewById(R.id.tv_search_hint);
        noDataLayout = (LinearLayout) findViewById(R.id.layout_search_no_data);
        dataLayout = (RelativeLayout) findViewById(R.id.rl_hava_data);
        balanceText = (TextView) findViewById(R.id.balance_tv);
        tradeRadio = (RadioButton) findViewById(R.id.trade_rb);
        webSiteRadio = (RadioButton) findViewById(R.id.web_site_rb);
        webSiteListView = (ListView) findViewById(R.id.select_web_site_listview);
        industryListView = (ListView) findViewById(R.id.select_web_site_listview_industrys);
        allCheckBox = (CheckBox) findViewById(R.id.select_web_site_all_cb);
        sureButton = (Button) findViewById(R.id.select_web_site_sure_btn);

        // Every clickable view routes to onClick, which switches on the view id.
        goTopButton.setOnClickListener(this);
        titleLeftIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        tradeRadio.setOnClickListener(this);
        webSiteRadio.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        allCheckBox.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Created early so confirmSelection, which skips its balance check while the dialog is
        // null, always checks.
        rechargeDialog = new ChargeHintDialog(this, this);

        // Both list listeners share scrolling and lastFirstVisibleItem; resetScroll clears them when the
        // tab changes.
        webSiteListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        scrolling = false;
                        // If the whole list fits on screen, both conditions hold, and the second
                        // check runs last, so the button stays hidden.
                        if (webSiteListView.getLastVisiblePosition() == webSiteListView.getCount() - 1)
                            goTopButton.setVisibility(View.VISIBLE);
                        if (webSiteListView.getFirstVisiblePosition() == 0)
                            goTopButton.setVisibility(View.GONE);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        break;
                    // Clearing the flag during a fling stops onScroll from toggling the button
                    // until the next drag.
                    case SCROLL_STATE_FLING:
                        scrolling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrolling) {
                    // The button appears when dragging down past the first screenful of rows and
                    // hides when dragging back up. Unchanged positions return early without
                    // updating lastFirstVisibleItem.
                    if (firstVisibleItem > lastFirstVisibleItem && firstVisibleItem > visibleItemCount) {
                        goTopButton.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItem < lastFirstVisibleItem) {
                        goTopButton.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                    lastFirstVisibleItem = firstVisibleItem;
                }
            }
        });
        industryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        scrolling = false;
                        if (industryListView.getLastVisiblePosition() == industryListView.getCount() - 1)
                            goTopButton.setVisibility(View.VISIBLE);
                        if (industryListView.getFirstVisiblePosition() == 0)
                            goTopButton.setVisibility(View.GONE);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        break;
                    case SCROLL_STATE_FLING:
                        scrolling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrolling) {
                    // Same rule as the website list; both share lastFirstVisibleItem, so the value
                    // from one tab would carry over without resetScroll.
                    if (firstVisibleItem > lastFirstVisibleItem && firstVisibleItem > visibleItemCount) {
                        goTopButton.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItem < lastFirstVisibleItem) {
                        goTopButton.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                    lastFirstVisibleItem = firstVisibleItem;
                }
            }
        });
    }

    @Override
    protected void initListener() {
        // Sites picked on an earlier visit are restored before the first load, so the adapters and
        // the select-all state start with them checked.
        List<SelectWebSite.WebSites> temp = (List<SelectWebSite.WebSites>) getIntent().getSerializableExtra("listData");
        if (temp != null && temp.size() > 0) {
            for (int i = 0; i < temp.size(); i++) {
                selectedWebSites.add(temp.get(i));
            }
        }
        productCategoryId = getIntent().getStringExtra("productCategory");
        loadWebSites();
    }

    @Override
    protected void initTitle() {
        // The website tab is the default, so search is offered at start.
        searchIcon.setVisibility(View.VISIBLE);
        webSiteRadio.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left: // 标题左侧的叉叉
                // In search mode the close icon returns to the unfiltered list instead of closing
                // the screen.
                if (searchMode) {
                    resetSearch();
                    loadWebSites();
                } else {
                    finish();
                    hideKeyboard();
                }
                break;
            case R.id.iv_title_search: // 搜索按钮
                // Search needs the full industry list, which exists only after one successful
                // load; the result comes back in onActivityResult with request code 2.
                if (allIndustrys != null && allIndustrys.size() > 0) {
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("search_flag", "select_web_site");
                    intent.putExtra("list_data", (Serializable) allIndustrys);
                    startActivityForResult(intent, 2);
                } else {
                    showToast("获取行业列表失败");
                }
                break;
            case R.id.btn_go_top_sw: // 返回顶部
                if (webSiteListView.getVisibility() == View.VISIBLE) {
                    // Turning stack-from-bottom on and then off lays the list out again from its
                    // first row, which brings the user back to the top.
                    if (!webSiteListView.isStackFromBottom()) {
                        webSiteListView.setStackFromBottom(true);
                    }
                    webSiteListView.setStackFromBottom(false);
                } else if (industryListView.getVisibility() == View.VISIBLE) {
                    if (!industryListView.isStackFromBottom()) {
                        industryListView.setStackFromBottom(true);
                    }
                    industryListView.setStackFromBottom(false);
                }
                if (goTopButton.getVisibility() == View.VISIBLE)
                    goTopButton.setVisibility(View.GONE);
                break;
            case R.id.trade_rb:
                resetScroll();
                // The industry tab has no select-all or search. Its checks are recomputed from the
                // current site picks, because sites may have changed on the other tab.
                allCheckBox.setVisibility(View.GONE);
                searchIcon.setVisibility(View.GONE);
                industryListView.setVisibility(View.VISIBLE);
                webSiteListView.setVisibility(View.GONE);
                updateSelectedIndustrys();
                break;
            case R.id.web_site_rb:
                resetScroll();
                allCheckBox.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                industryListView.setVisibility(View.GONE);
                webSiteListView.setVisibility(View.VISIBLE);
                if (webSitesChanged) {
                    updateAllCheckBox();
                    // The website adapter is resynced only when picks changed elsewhere, such as
                    // by checking industries; webSiteAdapter must already exist then.
                    webSiteAdapter.setmSelect_list(selectedWebSites, allSelected);
                    webSitesChanged = false;
                }
                break;
            case R.id.select_web_site_all_cb:
                toggleSelectAll();
                break;
            case R.id.select_web_site_sure_btn:
                confirmSelection();
                break;
        }
    }

    /**
     * 获取网站列表
     */
    private void loadWebSites() {
        updateTitle();
        // Type 19 with tag 1000 is the request that onSuccess and onFailure handle. The
        // search criteria and unionIds are sent only when non-empty.
        if (!TextUtils.isEmpty(productCategoryId)) {
            UPloadBase param = new UPloadBase();
            param.type = 19;
            // Outside search mode the product category limits the list; search results are
            // filtered only by the chosen industry or keyword.
            if (!searchMode)
                param.productCategory = Integer.parseInt(productCategoryId);
            if (!TextUtils.isEmpty(categoryId))
                param.categoryId = categoryId;
            if (!TextUtils.isEmpty(keyword))
                param.title = keyword;
            if (!TextUtils.isEmpty(unionIds))
                param.unionIds = unionIds;
            showLoading();
            // The response arrives in onSuccess or onFailure with tag 1000; showLoading is undone
            // in both.
            ApiClient.postSelectWebSite(1000, SelectWebSite.class, this, param);
        } else {
            showToast("没有获取到产品信息");
        }
    }

    /**
     * 更新页面标题
     */
    private void updateTitle() {
        if (searchMode) {
            titleText.setText("搜索结果");
        } else {
            titleText.setText("选择网站");
        }
    }

    /**
     * 重置listview滚动
     */
    private void resetScroll() {
        scrolling = false;
        lastFirstVisibleItem = 0;
        if (goTopButton.getVisibility() == View.VISIBLE)
            goTopButton.setVisibility(View.GONE);
    }

    /**
     * 重置搜索模式
     */
    private void resetSearch() {
        searchMode = false;
        categoryId = null;
        keyword = null;
    }

    /**
     * 更新全选checkbox
     */
    private void updateAllCheckBox() {
        // With no sites shown there is nothing to compare, so the checkbox keeps whatever state it
        // had.
        if (selectedWebSites == null || selectedWebSites.size() < 0 || webSites == null || webSites.size() <= 0) {
            return;
        }
        // Only the shown sites count: sites selected earlier may be missing from a search result.
        int shownSelected = 0;
        for (int i = 0; i < webSites.size(); i++) {
            for (int j = 0; j < selectedWebSites.size(); j++) {
                if (webSites.get(i).item1.equals(selectedWebSites.get(j).item1)) {
                    shownSelected++;
                    break;
                }
            }
        }
        // Example: 5 sites shown, 5 of them found among the picks, so the box is checked. If 4 are
        // found, it is unchecked and allSelected is false.
        if (shownSelected < webSites.size()) {
            allSelected = false;
            allCheckBox.setChecked(false);
        } else {
            allSelected = true;
            allCheckBox.setChecked(true);
        }
    }

    /**
     * 全选按钮选中后做的动作
     */
    private void toggleSelectAll() {
        // This runs after the click has already toggled the box, so isChecked is the state the
        // user just chose.
        if (allCheckBox.isChecked()) {
            if (webSites != null && webSites.size() > 0) {
                int totalCost = 0;
                for (int i = 0; i < webSites.size(); i++) {
                    totalCost += webSites.get(i).item5;
                }
                // The cost is the sum over all shown sites, not just the unpicked ones. Example:
                // limit 100 and three sites at 40 each give 120 > 100, so the box is unchecked
                // again and nothing changes.
                if (totalCost > balanceLimit) {
                    if (rechargeDialog != null && !rechargeDialog.isShowing())
                        rechargeDialog.show();
                    else if (rechargeDialog == null) {
                        rechargeDialog = new ChargeHintDialog(this, this);
                        rechargeDialog.show();
                    }
                    allCheckBox.setChecked(false);
                    return;
                }
            }
            allSelected = true;
            // The picks are replaced with exactly the shown sites, so sites picked outside the
            // current search result are dropped.
            selectedWebSites.clear();
            for (int i = 0; i < webSites.size(); i++) {
                selectedWebSites.add(webSites.get(i));
            }
            webSiteAdapter.setAll_select(true);
        } else {
            allSelected = false;
            // Unchecking clears every pick, including ones not in the current list.
            selectedWebSites.clear();
            webSiteAdapter.setAll_select(false);
        }
    }

    /**
     * 选中网站后更新行业列表的数据
     */
    private void updateSelectedIndustrys() {
        if (industrys == null || industrys.size() < 1) {
            return;
        }
        selectedIndustrys.clear();
        for (int i = 0; i < industrys.size(); i++) {
            List<SelectWebSite.WebSites> tempList = new ArrayList<>();
            // 得到当前行业id相同的所有网站
            String industry = industrys.get(i).item1;
            for (int j = 0; j < webSites.size(); j++) {
                if (industry.equals(webSites.get(j).item3)) {
                    tempList.add(webSites.get(j));
                }
            }
            // 判断当前行业中的所有网站是否都已被添加
            boolean shouldAdd = tempList.size() > 0;
            for (int a = 0; a < tempList.size(); a++) {
                String siteName = tempList.get(a).item2;
                boolean isSelected = false;
                for (int b = 0; b < selectedWebSites.size(); b++) {
                    if (siteName.equals(selectedWebSites.get(b).item2)) {
                        isSelected = true;
                        break;
                    }
                }
                if (!isSelected) {
                    shouldAdd = false;
                    break;
                }
            }
            if (shouldAdd) {
                // 将当前行业的行业id添加到选中列表
                selectedIndustrys.add(tempList.get(0).item3);
            }
        }
        industryAdapter.setSelectList(selectedIndustrys);
    }

    /**
     * 获取列表数据失败后显示无数据页面
     */
    private void showNoData() {
        noDataLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
        if (searchMode) {
            searchHintText.setText("无搜索结果");
        } else {
            searchHintText.setText("没有发现数据");
        }
        // The toast appears only when old rows are still held, for example when a reload fails
        // after an earlier successful load.
        if (webSites.size() > 0 && industrys.size() > 0)
            showToast("没有数据");
    }

    /**
     * 选中网站后点确定按钮做的动作
     */
    private void confirmSelection() {
        int totalCost = 0;
        if (rechargeDialog != null && selectedWebSites != null && selectedWebSites.size() > 0) {
            // The total builds up site by site, and the first point where it exceeds the limit
            // stops the confirm. Example: limit 50 with sites costing 20, 20, 20 stops at the
            // third (60 > 50), and nothing is returned.
            for (int i = 0; i < selectedWebSites.size(); i++) {
                totalCost += selectedWebSites.get(i).item5;
                if (totalCost > balanceLimit) {
                    if (!rechargeDialog.isShowing())
                        rechargeDialog.show();
                    return;
                }
            }
        }
        if (selectedWebSites != null && selectedWebSites.size() >= 1) {
            Intent intent = new Intent();
            // The caller gets the picks back under the same "listData" key that initListener
            // reads, plus the summed cost as "issue_need_money".
            intent.putExtra("listData", (Serializable) selectedWebSites);
            intent.putExtra("issue_need_money", totalCost);
            setResult(RESULT_CANCELED, intent);
            finish();
            hideKeyboard();
        } else {
            showToast("请先选择网站");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The balance is reloaded on each start, including the return from RechargeActivity, and
        // onBalance updates balanceLimit.
        AccountFetcher.getInstance().loadBalance(this);
    }
}
