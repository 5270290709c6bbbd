/*
 * Shows a paged list of consume-record details for a date range and optional keyword taken from
 * the launching intent. Pages of 15 come from ApiClient; pull-down reloads the list and pull-up
 * adds the next page. initData reads the extras and sets the title, then initTitle makes the first
 * request. loadData notes whether the call is a refresh, and the result returns through onSuccess
 * or onFailure, which share records, pageIndex and isRefresh. A load-more that fails or returns
 * nothing steps pageIndex back. A go-to-top button is shown or hidden from scroll position and
 * direction.
 */
package com.elretor.bfbzapp.ui.activity;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.entities.ConsumeRecordDetails;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.adapter.SpecificExpenseAdapter;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

public class SpendRecodActivity extends BaseActivity implements View.OnClickListener ,ApiClient.ResultCallback,PullToRefreshBase.OnRefreshListener2<ListView>{
    private ImageView titleLeftIcon;
    private TextView titleTextView,emptyTextView;
    private Button goTopButton;
    private RelativeLayout emptyLayout,dataLayout;
    private PullToRefreshListView pullListView;
    private SpecificExpenseAdapter adapter;
    private String startDate,endDate,keyword;
    private ListView innerListView;
    /**
     * Handed to the adapter once; later loads change it in place and notify the adapter, so it
     * must never be reassigned.
     */
    private List<ConsumeRecordDetails.RecordDetails> records=new LinkedList<>();
    /**
     * Zero-based; pull-down resets it to 0 and pull-up increments it before requesting.
     */
    private int pageIndex=0;//当前页
    /**
     * Set by loadData only when a request is sent. The callbacks read it to choose between
     * replacing and appending, and to decide whether to roll pageIndex back.
     */
    private boolean isRefresh = true;
    private String title=null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_specific_expense;
    }

    @Override
    public void onFailure(int requestCode) {
        pullListView.onRefreshComplete();
        hideLoading();
        showEmptyState();
        if(!isRefresh){
            pageIndex--;
        }
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        pullListView.onRefreshComplete();
        hideLoading();
        // requestCode is not checked; every result is treated as a ConsumeRecordDetails.
        ConsumeRecordDetails data = (ConsumeRecordDetails) result;

        // A missing or empty item2 counts as no more data. Example: pages 0 and 1 are on screen, a
        // pull-up asks for page 2, gets nothing, and pageIndex goes back to 1.
        if (data.item2==null || data.item2.size()<1){
            showEmptyState();
            if(!isRefresh){
                pageIndex --;
            }
        }else{
            if (isRefresh){
                records.clear();
            }
            records.addAll(data.item2);
            // The adapter is created on the first non-empty result and bound to records; after
            // that a notify is enough.
            if (adapter!=null){
                adapter.notifyDataSetChanged();
            }else{
                adapter = new SpecificExpenseAdapter(this,records);
                pullListView.setAdapter(adapter);
            }
            emptyLayout.setVisibility(View.GONE);
            pullListView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only while the finger drags the list, so onScroll ignores flings.
     */
    private boolean isScrolling = false;
    /**
     * First visible position recorded at the last direction change, compared in onScroll to tell
     * the scroll direction.
     */
    private int lastFirstVisible = 0;

    /**
     * Sends nothing and shows the empty state when the stored user id is 0 or either date is
     * empty. Otherwise the request carries type 34, the current pageIndex and 15 rows, and the
     * keyword only when it is non-empty; this activity receives the result.
     */
    protected void loadData(boolean isR) {
        int userId = ConfigPrefs.getUserId();
        if(userId == 0){
            showToast("获取数据失败");
            showEmptyState();
        }else{
            if (TextUtils.isEmpty(startDate)||TextUtils.isEmpty(endDate)){
                showEmptyState();
            }else{
                isRefresh = isR;
                UPloadBase uPloadBase = new UPloadBase();
                uPloadBase.type= 34;
                uPloadBase.userid= userId;
                uPloadBase.startdate = startDate;
                uPloadBase.endDate = endDate;
                if(!TextUtils.isEmpty(keyword)){
                    uPloadBase.title = keyword;
                }
                uPloadBase.pageindex = pageIndex;
                uPloadBase.rows = 15;
                showLoading();
                ApiClient.postConsumeRecordDetails(1000, ConsumeRecordDetails.class, this, uPloadBase);
            }
        }
    }

    private void updateTitle() {
        if(!TextUtils.isEmpty(title)){
            titleTextView.setText(title);
        }else{
            // Without a title extra the fixed consume-record heading is used.
            titleTextView.setText("消费记录");
        }
    }

    /**
     * Switches to the empty layout only when no records are held; with a list already shown it
     * just toasts, so the rows stay visible. The wording depends on whether the title extra equals
     * the search-result title.
     */
    private void showEmptyState() {
        if (records.size()<1){
            emptyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
            if ("搜索结果".equals(title)){
                emptyTextView.setText("无搜索结果");
            }else{
                emptyTextView.setText("无消费记录");
            }
        }else{
            showToast("没有数据");
        }
    }


    @Override
    protected void initView() {
        titleLeftIcon = (ImageView) findViewById(R.id.iv_title_left);
        titleTextView = (TextView) findViewById(R.id.tv_title_middle);
        emptyTextView = (TextView) findViewById(R.id.tv_search_test);
        goTopButton = (Button) findViewById(R.id.btn_specific_expense);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_specific_expense);
        dataLayout = (RelativeLayout) findViewById(R.id.rl_hava_data_specific);
        pullListView = (PullToRefreshListView) findViewById(R.id.lv_specific_expense);
        // BOTH enables pull-down and pull-up, which route to onPullDownToRefresh and
        // onPullUpToRefresh.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        innerListView = pullListView.getRefreshableView();
        titleLeftIcon.setOnClickListener(this);
        pullListView.setOnRefreshListener(this);
        goTopButton.setOnClickListener(this);
    }

    @Override
    protected void initListener() {
        pullListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // At rest the button appears when the last row is visible and hides when the first
                // row is visible. The hide check runs second and so wins when both hold, for
                // example on a list short enough to fit on screen.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        isScrolling = false;
                        if (innerListView.getLastVisiblePosition() == innerListView.getCount() - 1) {
                            goTopButton.setVisibility(View.VISIBLE);
                        }
                        if (innerListView.getFirstVisiblePosition() == 0) {
                            goTopButton.setVisibility(View.GONE);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        isScrolling = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While dragging down past more than a screenful of rows, the button is shown;
                // dragging up hides it. For example, with 8 rows visible, reaching first position
                // 9 shows it. Any other case returns without updating lastFirstVisible.
                if (isScrolling) {
                    if (firstVisibleItem > lastFirstVisible && firstVisibleItem > visibleItemCount) {
                        //向下滑动
                        goTopButton.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItem < lastFirstVisible) {
                        //向上滑动

                        goTopButton.setVisibility(View.GONE);

                    } else {
                        return;
                    }
                    lastFirstVisible = firstVisibleItem;
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Any extra may be null; missing dates make loadData show the empty state instead of
        // requesting.
        startDate = getIntent().getStringExtra("star_date");
        endDate = getIntent().getStringExtra("end_date");
        keyword = getIntent().getStringExtra("keyword");
        title = getIntent().getStringExtra("spend_recod_title");
        updateTitle();
    }

    @Override
    protected void initTitle() {
        // The first page is requested here with refresh semantics, using the dates and keyword
        // that initData stored.
        loadData(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_left:
                this.finish();
                hideKeyboard();
                break;
            case R.id.btn_specific_expense:
                if (innerListView.isStackFromBottom()!=true) {
                    innerListView.setStackFromBottom(true);
                }
                innerListView.setStackFromBottom(false);
                if (goTopButton.getVisibility()==View.VISIBLE){
                    goTopButton.setVisibility(View.GONE);
                }
                break;
        }

    }
    //物理键返回键回到上一页
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and hides the keyboard, then still passes the event to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            hideKeyboard();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always restarts at page 0 and replaces the list.
        pageIndex = 0;
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up asks for the next page; the callbacks undo this increment if that page fails or
        // comes back empty.
        pageIndex++;
        loadData(false);
    }
}
