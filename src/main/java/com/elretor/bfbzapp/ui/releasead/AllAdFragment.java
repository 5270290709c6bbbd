/*
 * Shows the signed-in user's ads as a paged pull-to-refresh list, either all of them or the
 * results of a keyword search. Pulling down, a search, a batch setting or a detail screen reports
 * back reloads from page 0, and pulling up appends the next page of 15. Each request is sent
 * through ApiClient, and the reply comes back to onSuccess or onFailure keyed by request code:
 * 1000 for the list, 1002 for the batch auto-issue setting. The refresh field and the two page
 * indices carry state from each request to its callback. A "flag" preference set by HomeFragment
 * is read once per visit and makes the left button go back instead of opening the menu.
 */
package com.elretor.bfbzapp.ui.releasead;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.entities.ADInfo;
import com.elretor.bfbzapp.entities.DownloadBase;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseFragment;
import com.elretor.bfbzapp.ui.activity.AdIssueDetailActivity;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.ui.activity.SearchActivity;
import com.elretor.bfbzapp.ui.adapter.AllADAdapter;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

/**
 * 所有广告Fragment
 */
public class AllAdFragment extends BaseFragment implements View.OnClickListener, ApiClient.ResultCallback, AccountFetcher.LeaveCallback, PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Zero-based page of the full list. onPullUpToRefresh raises it before the request, and the
     * callbacks lower it again when that page is empty or the request fails.
     */
    private int pageIndex = 0;
    /**
     * Same paging as pageIndex, kept separately for search results so that leaving a search does
     * not disturb the full-list position.
     */
    private int searchPageIndex = 0;
    /**
     * Whether the request in flight is a reload (true) or an append (false). It is set in loadAds
     * and read in the callbacks and in showEmptyState, so it must be assigned before the request
     * is posted.
     */
    private boolean refresh = true;
    /**
     * Search text sent as the title filter. It is null outside search, and it can be null during
     * search when the search screen returned no text.
     */
    private String keyword;
    /**
     * Passed to the adapter on the first successful load. Later loads clear or extend this same
     * list and then update the adapter.
     */
    private List<ADInfo.ADInfoDetails> adList = new LinkedList<>();
    private AllADAdapter adapter;
    /**
     * Becomes true in initTitle, so onVisible reloads only after the first setup has run.
     */
    private boolean loaded = false;
    /**
     * Whether row checkboxes and the bottom batch bar are showing. The setting button flips it.
     */
    private boolean checkboxShown;
    private boolean searching = false;//标记是不是在搜索状态,false为否
    /**
     * True only while a finger is dragging the list. A fling resets it, so momentum scrolling
     * never toggles the go-top button in onScroll.
     */
    private boolean scrolling = false;
    /**
     * First visible row recorded at the last drag step that changed it. onScroll compares against
     * it to tell down from up.
     */
    private int lastFirstVisibleItem = 0;//上一次的第一个可见项
    /**
     * True for the current visit when HomeFragment left a non-empty "flag" before switching here.
     */
    private boolean hasFlag = false;

    private Button leftButton;
    private Button settingButton;
    private Button searchButton;
    private TextView titleText;
    private RelativeLayout messageBar;
    private TextView messageCount;
    private Button releaseButton;
    private LinearLayout parentLayout;
    private ImageView noDataImage;
    private LinearLayout noDataLayout;
    private PullToRefreshListView refreshList;
    private LinearLayout searchNoDataLayout;
    private RelativeLayout backLayout;
    private LinearLayout haveDataLayout;
    private LinearLayout bottomLayout;
    private Button openButton;
    private Button closeButton;
    private ListView listView;
    private Button goTopButton;
    private CheckBox selectAllBox;

    /**
     * Reads the "flag" preference and then clears it, so only the visit right after HomeFragment
     * set it counts as coming from home.
     */
    private void readFlag() {
        hasFlag = false;
        String flag = ConfigPrefs.getString("flag", "");
        if (!TextUtils.isEmpty(flag)) {
            hasFlag = true;
        }else if (TextUtils.isEmpty(flag)){
            hasFlag = false;
        }
        ConfigPrefs.putString("flag", "");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all;
    }

    @Override
    protected void initView() {
        // Views are looked up through the host activity, not the fragment's own view, so the
        // layout must already be attached to the activity when this runs.
        leftButton = (Button) getActivity().findViewById(R.id.btn_left_slidingmenu_);
        settingButton = (Button) getActivity().findViewById(R.id.btn_setting_slidingmenu_);
        searchButton = (Button) getActivity().findViewById(R.id.btn_search_slidingmenu_);
        titleText = (TextView) getActivity().findViewById(R.id.tv_middle_slidingmenu_);
        messageBar = (RelativeLayout) getActivity().findViewById(R.id.rl_message_all_ad);
        messageCount = (TextView) getActivity().findViewById(R.id.tv_message_count_all_ad);
        releaseButton = (Button) getActivity().findViewById(R.id.release_ad_allad);
        backLayout = (RelativeLayout) getActivity().findViewById(R.id.back_allad);
        noDataLayout = (LinearLayout) getActivity().findViewById(R.id.no_data_allad);
        noDataImage = (ImageView) getActivity().findViewById(R.id.iv_no_data_all_ad);
        parentLayout = (LinearLayout) getActivity().findViewById(R.id.rl_parent);
        searchNoDataLayout = (LinearLayout) getActivity().findViewById(R.id.layout_search_no_data);
        refreshList = (PullToRefreshListView) getActivity().findViewById(R.id.prlv_all);
        bottomLayout = (LinearLayout) getActivity().findViewById(R.id.ll_bottom_all_ad);
        openButton = (Button) getActivity().findViewById(R.id.btn_open);
        closeButton = (Button) getActivity().findViewById(R.id.btn_close);
        goTopButton = (Button) getActivity().findViewById(R.id.btn_go_top_ad);
        selectAllBox = (CheckBox) getActivity().findViewById(R.id.cb_all_ad);

        haveDataLayout = (LinearLayout) getActivity().findViewById(R.id.all_ad_hava_data);
        // BOTH enables pull down, handled by onPullDownToRefresh as a reload, and pull up, handled
        // by onPullUpToRefresh as the next page.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);

        // The inner ListView gives the scroll positions and the stack-from-bottom switch used by
        // the go-top button.
        listView = refreshList.getRefreshableView();

        goTopButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        selectAllBox.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        refreshList.setOnRefreshListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), AdIssueDetailActivity.class);
                // List positions are one ahead of adList, so position 0 maps to no ad. For
                // example, tapping position 3 opens adList.get(2).
                int itemPosition = position - 1;
                if (itemPosition >= 0) {
                    if (adList.get(itemPosition) != null && !TextUtils.isEmpty(adList.get(itemPosition).id)) {
                        intent.putExtra("infoid", adList.get(itemPosition).id);
                        intent.putExtra("title", adList.get(itemPosition).title);
                        intent.putExtra("productname", adList.get(itemPosition).productname);
                        intent.putExtra("isautoissue", adList.get(itemPosition).isautoissue);
                    }
                }
                // Request code 2001 routes the detail screen's result to onActivityResult, which
                // reloads when that screen returns AUTO = true.
                startActivityForResult(intent, 2001);
                playTransition();
            }
        });

        refreshList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When idle at the bottom the button shows, and when idle at the top it hides. If
                // every row fits on screen both checks pass and the later one wins. For example,
                // with 5 rows visible, the last visible row is 4 = count - 1 and the first is 0,
                // so the button ends hidden.
                switch (scrollState) {
                    //滚动停止
                    case SCROLL_STATE_IDLE:
                        scrolling = false;
                        if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {//滚到最底部
                            goTopButton.setVisibility(View.VISIBLE);
                        }
                        if (listView.getFirstVisiblePosition() == 0) {//滚到最顶部
                            goTopButton.setVisibility(View.GONE);
                        }
                        break;
                    //触屏
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        break;
                    //滚动
                    case SCROLL_STATE_FLING:
                        scrolling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrolling) {
                    // Only finger drags are tracked. The button appears once the first visible row
                    // moves past one screen's worth of rows: with 6 rows visible, moving from row
                    // 7 to row 8 shows it. It hides on any upward move. When the first row is
                    // unchanged, lastFirstVisibleItem is left alone.
                    if ((firstVisibleItem > lastFirstVisibleItem) && (firstVisibleItem > visibleItemCount)) {//下滑,当前第一个可见项大于之前的
                        goTopButton.setVisibility(View.VISIBLE);
                    } else {
                        if (firstVisibleItem < lastFirstVisibleItem) {//上滑
                            goTopButton.setVisibility(View.GONE);
                        } else {
                            return;
                        }
                    }
                    //当前第一个可见项成为上一个
                    lastFirstVisibleItem = firstVisibleItem;
                }
            }
        });
    }

    @Override
    protected void initTitle() {
        // First-time setup: the bar is hidden, loaded is marked, the first page is requested, the
        // home flag is read, the title is set and the unread count is fetched.
        hideBottomBar();
        loaded = true;
        loadAds(true);
        //标记是否从首页跳转过来
        readFlag();
        updateTitle();
        loadUnreadCount();
    }

    /**
     * 更新title为搜索状态和所有广告
     */
    private void updateTitle() {
        // Search mode and arrival from home both give the left button a back arrow and hide the
        // message bar. Plain browsing uses the menu icon and leaves the bar to onLeaveNote.
        if (searching) {
            titleText.setText("搜索结果");
            leftButton.setBackgroundResource(R.mipmap.icon_white_left_arrow);
            messageBar.setVisibility(View.GONE);
        } else {
            titleText.setText("所有广告");
            if (hasFlag) {//首页跳转过来
                noDataImage.setImageResource(R.mipmap.icon_white_left_arrow);
                leftButton.setBackgroundResource(R.mipmap.icon_white_left_arrow);
                messageBar.setVisibility(View.GONE);
            } else {
                noDataImage.setImageResource(R.mipmap.icon_home_title_left);
                leftButton.setBackgroundResource(R.mipmap.icon_home_title_left);
            }
        }
    }

    /**
     * isautoissue is 1 from the open button and 0 from the close button. The value is sent for
     * every selected ad in one type-4 request.
     */
    private void setAutoIssue(int isautoissue) {
        String selectedAdIds = adapter.getSelectedIds();
        if (TextUtils.isEmpty(selectedAdIds)) {
            showToast("请先选择广告");
        } else {
            UPloadBase uPloadBase = new UPloadBase();
            uPloadBase.type = 4;
            // The last character of the selected-id string is dropped before sending. The
            // emptiness check above keeps substring from failing on a zero-length string.
            uPloadBase.infoids = selectedAdIds.substring(0, selectedAdIds.length() - 1);
            uPloadBase.isautoissue = isautoissue;
            showLoading();
            // Request code 1002 marks the reply as the batch setting. On success, onSuccess
            // reloads the list from page 0.
            ApiClient.postDownloadState(1002, DownloadBase.class, this, uPloadBase);
            //收起批量设置栏
            settingButton.performClick();
        }
    }

    /**
     * Opening the bar starts a new selection: the select-all box and every row check are cleared.
     * The adapter must exist, which the setting-button case checks.
     */
    private void showBottomBar() {
        bottomLayout.setVisibility(View.VISIBLE);
        selectAllBox.setChecked(false);
        adapter.setAllChecked(false);
    }

    private void hideBottomBar() {
        bottomLayout.setVisibility(View.GONE);
    }

    private void loadUnreadCount() {
        AccountFetcher.getInstance().loadLeaveNote(this);
    }

    @Override
    protected void onVisible() {
        // Each return to this fragment after the first setup discards the adapter and any search,
        // so the next successful load builds a fresh adapter on page 0.
        if (isFragmentVisible && loaded) {
            pageIndex = 0;
            goTopButton.setVisibility(View.GONE);
            adapter = null;
            resetSearch();
            hideBottomBar();
            loadAds(true);
            readFlag();
            updateTitle();
            loadUnreadCount();
        }
    }

    //重置搜索状态
    private void resetSearch() {
        keyword = null;
        searching = false;
        searchPageIndex = 0;
    }

    private void loadAds(boolean refresh) {
        // A user id of 0 means no signed-in user. The empty state is shown and no request is
        // posted.
        int userId = ConfigPrefs.getUserId();
        if (userId == 0) {
            showToast("获取数据失败");
            showEmptyState();
        } else {
            this.refresh = refresh;
            // A reload (pull down, batch setting, search, detail result) starts again from page 0.
            if (refresh) {
                pageIndex = 0;
                searchPageIndex = 0;
            }
            UPloadBase uPloadBase = new UPloadBase();
            uPloadBase.type = 36;
            uPloadBase.userid = ConfigPrefs.getUserId();
            if (searching) {
                // The page sent follows the current mode, so full-list and search paging advance
                // independently.
                uPloadBase.pageindex = searchPageIndex;
            } else {
                uPloadBase.pageindex = pageIndex;
            }
            // The keyword is sent only when non-empty, so a search with no text lists every ad
            // while keeping the search title.
            if (!TextUtils.isEmpty(keyword)) {
                uPloadBase.title = keyword;
            }
            // Page size. Each append asks for 15 more rows at the next page index.
            uPloadBase.rows = 15;
            showLoading();
            ApiClient.postAdInfo(1000, ADInfo.class, this, uPloadBase);
        }
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Every reply ends the pull animation and the loading view and clears any empty view. The
        // branches below then choose what to show.
        refreshList.onRefreshComplete();
        hideEmptyState();
        hideLoading();
        if (requestCode == 1000) {
            ADInfo adInfo = (ADInfo) result;
            // A page with at least one ad replaces the rows on a reload and is appended otherwise.
            if (adInfo.item2 != null && adInfo.item2.size() >= 1) {
                if (refresh) {
                    adList.clear();
                }
                adList.addAll(adInfo.item2);
                if (!refresh) {
                    selectAllBox.setChecked(false);
                }
                if (adapter != null) {
                    // A reload with an existing adapter clears the select-all box and every row
                    // check, because the rows were replaced. An append only unchecks the box and
                    // keeps row checks.
                    if (refresh) {
                        selectAllBox.setChecked(false);
                        adapter.setAllChecked(false);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    adapter = new AllADAdapter(adList);
                    refreshList.setAdapter(adapter);
                }
            } else {
                showEmptyState();
                // An empty append page rolls the index back, so the next pull asks for the same
                // page again. For example, a pull from page 2 asks for 3, gets nothing and returns
                // to 2. The > 0 guard keeps the index from going below zero.
                if (!refresh && (searching ? searchPageIndex : pageIndex) > 0) {
                    if (searching) {
                        searchPageIndex--;
                    } else {
                        pageIndex--;
                    }
                }
            }
        } else if (requestCode == 1002) {
            DownloadBase downloadBase = (DownloadBase) result;
            // The setting succeeded only when code is the number 1. The list is then reloaded from
            // page 0 to show the new auto-issue values.
            if (!TextUtils.isEmpty(downloadBase.code) && Integer.parseInt(downloadBase.code) == 1) {
                showToast("设置成功");
                loadAds(true);
            } else {
                showToast("设置失败");
            }
        }
    }

    @Override
    public void onFailure(int requestCode) {
        refreshList.onRefreshComplete();
        hideEmptyState();
        hideLoading();
        if (requestCode == 1000) {
            showEmptyState();
            // A failed append rolls back the page index raised in onPullUpToRefresh, so the same
            // page is asked for again on the next pull.
            if (!refresh) {
                if (searching) {
                    searchPageIndex--;
                } else {
                    pageIndex--;
                }
            }
        } else if (requestCode == 1002) {
            showToast("设置失败");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result from the search screen enters search mode, even with no keyword, and
        // reloads the first search page.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            keyword = null;
            if (data != null) {
                String temp = data.getStringExtra("keyword");
                if (!TextUtils.isEmpty(temp)) {
                    keyword = temp;
                }
            }
            searching = true;
            searchPageIndex = 0;
            updateTitle();
            loadAds(true);
        } else if (requestCode == 2001 && resultCode == Activity.RESULT_OK && data != null) {
            boolean isAuto = data.getBooleanExtra("AUTO", false);
            if (isAuto) {
                loadAds(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_slidingmenu_:
                // In search mode the left button acts as back: it leaves search, restores the
                // title and unread count, and reloads the full list.
                if (searching) {//搜索状态中
                    resetSearch();
                    updateTitle();
                    loadUnreadCount();
                    loadAds(true);
                } else {
                    // After arriving from home the button returns to fragment 0. Otherwise it
                    // opens the side menu.
                    if (hasFlag) {
                        ((MainActivity) getActivity()).switchFragment(0);
                    } else {
                        ((MainActivity) getActivity()).toggleMenu();
                    }
                }
                break;
            case R.id.btn_setting_slidingmenu_:
                // The same toggle is reached through performClick in setAutoIssue. Until a load
                // has made the adapter there are no rows to set.
                if (adapter == null) {
                    break;
                }
                checkboxShown = !checkboxShown;
                if (checkboxShown) {
                    // Showing the bar also clears all checks, while hiding it keeps them. The
                    // adapter is then told whether to draw checkboxes.
                    showBottomBar();
                } else {
                    hideBottomBar();
                }
                adapter.setCheckboxShown(checkboxShown);
                break;
            case R.id.btn_search_slidingmenu_:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search_flag", "all_message");
                startActivityForResult(intent, 2000);
                playTransition();
                break;
            case R.id.release_ad_allad:
                ((MainActivity) getActivity()).switchFragment(3);
                break;
            case R.id.back_allad:
                if (hasFlag) {
                    ((MainActivity) getActivity()).switchFragment(0);
                } else {
                    ((MainActivity) getActivity()).toggleMenu();
                }
                break;
            case R.id.btn_close:
                setAutoIssue(0);
                break;
            case R.id.btn_open:
                setAutoIssue(1);
                break;
            case R.id.cb_all_ad:
                // The click has already changed the box's state. The same state is applied again
                // and copied to every row.
                if (selectAllBox.isChecked()) {
                    selectAllBox.setChecked(true);
                    adapter.setAllChecked(true);
                } else {
                    selectAllBox.setChecked(false);
                    adapter.setAllChecked(false);
                }
                break;
            case R.id.btn_go_top_ad:
                // Setting stack-from-bottom and then clearing it makes the list lay out from its
                // first row again, which returns the view to the top.
                if (!listView.isStackFromBottom()) {//点返回顶部时,变成true可返回顶部
                    listView.setStackFromBottom(true);
                }
                listView.setStackFromBottom(false);
                if (goTopButton.getVisibility() == View.VISIBLE) {
                    goTopButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    //下拉刷新
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadAds(true);
    }

    //上拉加载更多
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The matching index is raised before the request, and onSuccess or onFailure lowers it if
        // nothing arrives.
        if (searching) {
            searchPageIndex++;
        } else {
            pageIndex++;
        }
        loadAds(false);
    }

    /**
     * result is the unread count as text. Counts over 99 show as "99+", so "150" shows "99+". Any
     * non-empty result sets the host badge, even when the bar stays hidden after arriving from
     * home.
     */
    @Override
    public void onLeaveNote(String result) {
        if (!TextUtils.isEmpty(result)) {
            if (!hasFlag) {
                messageBar.setVisibility(View.VISIBLE);
                if (Integer.parseInt(result) > 99) {
                    messageCount.setText("99+");
                } else {
                    messageCount.setText(result);
                }
            } else {
                messageBar.setVisibility(View.GONE);
            }
            ((MainActivity) getActivity()).setBadgeVisible(true);
        } else {
            messageBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).setBadgeVisible(false);
        }
    }

    /**
     * Called after a failed or empty load. On a reload with no saved issue_ad_count, the whole
     * page gives way to the no-data layout. On a reload while a count is saved, only the list area
     * gives way to the search-no-data layout. On an append only a toast is shown.
     */
    private void showEmptyState() {
        if (refresh && TextUtils.isEmpty(ConfigPrefs.getString("issue_ad_count", ""))) {
            noDataLayout.setVisibility(View.VISIBLE);
            parentLayout.setVisibility(View.GONE);
        } else if (refresh) {
            searchNoDataLayout.setVisibility(View.VISIBLE);
            haveDataLayout.setVisibility(View.GONE);
        } else {//加载更多时,不显示空
            showToast("没有数据");
        }
    }

    /**
     * Restores the list layouts that showEmptyState can hide, so each reply starts from the
     * with-data layout.
     */
    private void hideEmptyState() {
        if (noDataLayout.getVisibility() == View.VISIBLE) {
            noDataLayout.setVisibility(View.GONE);
        }
        if (parentLayout.getVisibility() == View.GONE) {
            parentLayout.setVisibility(View.VISIBLE);
        }
        if (searchNoDataLayout.getVisibility() == View.VISIBLE) {
            searchNoDataLayout.setVisibility(View.GONE);
        }
        if (haveDataLayout.getVisibility() == View.GONE) {
            haveDataLayout.setVisibility(View.VISIBLE);
        }
    }
}
