/*
 * Shows a paged, pull-to-refresh list of products from the server and hands the tapped product's
 * name, category, id and picture back to the calling screen as a RESULT_OK intent. Pull down
 * reloads page zero and pull up asks for the next page; both go through loadProducts, which posts
 * a request with id 1000 whose answer arrives in onSuccess or onFailure. A search started from the
 * title bar comes back through onActivityResult with a keyword and category and switches into a
 * search mode with its own page counter, which the back icon leaves by reloading all products. The
 * isRefresh flag set for each request decides whether results replace or extend the list, and
 * rollbackPageIndex undoes a page increment when a page fails or comes back empty.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.api.ApiClient.ResultCallback;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.entities.SelectProduct;
import com.elretor.bfbzapp.entities.SelectProduct.Product;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.adapter.SelectProductAdapter;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase.OnRefreshListener2;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshListView;

import java.util.LinkedList;
import java.util.List;

/**
 * 选择产品界面
 */
public class SelectProductActivity extends BaseActivity implements
        OnClickListener, ResultCallback, OnRefreshListener2<ListView> {


    private LinearLayout noDataLayout;// 没有数据提示

    private PullToRefreshListView pullListView; // 产品列表

    private TextView titleText; // 标题文本控件

    private TextView searchHint;// 显示没有搜索结果提示

    private ImageView backIcon; // 标题栏返回图标

    private ImageView searchIcon; // 标题栏搜索图标

    private Button goTopButton; // 回到顶部按钮

    private ListView innerListView;

    private SelectProductAdapter adapter;
    /**
     * Shared with the adapter, which is created once on the first successful load and afterwards
     * only notified, so this list instance must stay the same.
     */
    private List<Product> products = new LinkedList<Product>();
    /**
     * Zero-based page for browsing all products; a pull-up increments it before the request, and a
     * failed or empty page decrements it again.
     */
    private int pageIndex = 0;
    /**
     * Set by every loadProducts call and read when the answer arrives; only the latest request's
     * value is kept.
     */
    private boolean isRefresh = true;

    /**
     * "-1" is sent when no category was chosen; a search return and resetSearch both set it back
     * first.
     */
    private String categoryId = "-1"; // 搜索分类id
    private String keyword = null; // 搜索关键字
    private boolean isSearching = false; // 判断是否在搜索
    private int searchPageIndex = 0; // 搜索界面分页索引

    public SelectProductActivity() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_product;
    }

    @Override
    public void onFailure(int id) {
        // The refresh indicator and loading view are closed on every outcome before anything else.
        pullListView.onRefreshComplete();
        hideLoading();
        // The empty view only replaces the list when no rows are held, so a failed next page
        // leaves earlier rows visible.
        showEmptyView();
        // Undoes a pull-up's increment so the same page is asked for again; e.g. pageIndex 1
        // becomes 2 on pull-up, fails, returns to 1, and the next pull-up asks for 2 again.
        rollbackPageIndex();
        showToast("获取数据失败");
    }

    @Override
    public void onSuccess(int id, Object t) {
        pullListView.onRefreshComplete();
        hideLoading();
        // 1000 is the request id passed to postSelectProduct in loadProducts.
        if (1000 == id) {
            SelectProduct selectProduct = (SelectProduct) t;

            // A missing or empty item2 is handled like a failure for paging; on a refresh the
            // clear below is skipped, so old rows stay in place.
            if (null == selectProduct.item2 || selectProduct.item2.size() < 1) {
                showEmptyView();
                rollbackPageIndex();
                return;
            }
            // A refresh replaces the rows; a next-page load appends to them.
            if (isRefresh) {
                products.clear();
            }
            products.addAll(selectProduct.item2);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new SelectProductAdapter(this, products);
                pullListView.setAdapter(adapter);
            }
        }

    }

    @Override
    protected void initView() {
        backIcon = (ImageView) findViewById(R.id.iv_title_left);
        titleText = (TextView) findViewById(R.id.tv_title_middle);
        searchHint = (TextView) findViewById(R.id.tv_search_hint);
        searchIcon = (ImageView) findViewById(R.id.iv_title_search);
        goTopButton = (Button) findViewById(R.id.btn_go_top_sp);
        pullListView = (PullToRefreshListView) findViewById(R.id.lv_select_product);
        pullListView.setMode(PullToRefreshBase.Mode.BOTH); // 设置拉动模式

        noDataLayout = (LinearLayout) findViewById(R.id.layout_search_no_data);
        innerListView = pullListView.getRefreshableView();

        backIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        pullListView.setOnRefreshListener(this);
        goTopButton.setOnClickListener(this);

    }

    @Override
    protected void initData() {
        pullListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_FLING:
                        // isScrolling is true only while the finger drags, and onScroll acts only
                        // then, so flings do not toggle the button there.
                        isScrolling = false;
                        break;
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        isScrolling = false;
                        // getLastVisiblePosition()返回当前可见区域的最后一条item的position
                        // getCount()返回当前listview的条目总数
                        if (innerListView.getLastVisiblePosition() == innerListView
                                .getCount() - 1) {
                            goTopButton.setVisibility(View.VISIBLE);
                        }
                        // 表示我们滑到了顶部
                        if (innerListView.getFirstVisiblePosition() == 0) {
                            goTopButton.setVisibility(View.GONE);
                        }
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // E.g. first visible 12 with 8 rows on screen while moving down shows the button;
                // any move up hides it; the stored position changes only in these two cases.
                if (isScrolling) {
                    if (firstVisibleItem > lastFirstVisibleItem
                            && firstVisibleItem > visibleItemCount) {// 向下滚动，并且第一个可见的position
                        // 大于一屏的数目（说明不在第一屏）
                        goTopButton.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItem < lastFirstVisibleItem) {// 向顶部滚动
                        goTopButton.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                    lastFirstVisibleItem = firstVisibleItem;// 更新firstVisibleItem的位置
                }

            }
        });

    }

    @Override
    protected void initListener() {
        // The first load runs here: no keyword, as a refresh of page zero.
        loadProducts(null, true);
    }

    @Override
    protected void initTitle() {
        titleText.setText("选择产品");
        searchIcon.setVisibility(View.VISIBLE);

        pullListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {

                Intent intent = new Intent();
                // Positions include a header row, so position n maps to products[n-1]; the check
                // allows n up to products.size(), and position 0 adds no extras.
                if (products.size() >= index) {
                    // 列表有头部，位置需减一
                    index = index - 1;
                    if (index >= 0) {
                        intent.putExtra("productname",
                                products.get(index).productname);

                        intent.putExtra("productCategory",
                                products.get(index).categoryid);
                        intent.putExtra("productId", products.get(index).id);
                        intent.putExtra("pic", products.get(index).pic);

                    }

                }
                // RESULT_OK is returned even when no extras were added, as when the header is
                // tapped.
                setResult(RESULT_OK, intent);

                finish();
                hideKeyboard();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code used when the search icon starts SearchActivity.
        if (requestCode == 1000
                && resultCode == RESULT_OK) {

            // The category falls back to "-1" whenever the search returns no id or no data.
            categoryId = "-1";
            String mKeyword = null;
            if (data != null) {

                String categoryIdStr = data.getStringExtra("categoryid");
                mKeyword = data.getStringExtra("title");

                // The keyword is kept for later pages and refreshes whether or not a category id
                // came back.
                if (!TextUtils.isEmpty(categoryIdStr)) {
                    categoryId = categoryIdStr;
                }
            }
            keyword = mKeyword;
            // 进入搜索结果模式
            isSearching = true;
            // Old rows are cleared before the request so search results never mix with the browse
            // list.
            products.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            searchPageIndex = 0;

            loadProducts(mKeyword, true);

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left:
                // In search mode the back icon leaves the search and reloads the full list from
                // its first page instead of closing.
                if (isSearching) {
                    resetSearch();
                    pageIndex = 0;
                    loadProducts(null, true); // 加载所有产品
                    return;
                }
                finish();
                hideKeyboard();
                break;
            case R.id.iv_title_search: // 标题栏搜索事件
                Intent searchIntent = new Intent(this, SearchActivity.class);
                searchIntent.putExtra("search_flag",
                        "select_product");
                startActivityForResult(searchIntent,
                        1000);
                hideKeyboard();
                break;
            case R.id.btn_go_top_sp: // 回到顶部事件

                // Switching stack-from-bottom on and then off lays the list out from its top
                // again, which is how the jump to the first row is made.
                if (!innerListView.isStackFromBottom()) {

                    innerListView.setStackFromBottom(true);
                }
                innerListView.setStackFromBottom(false);
                if (goTopButton.getVisibility() == View.VISIBLE)
                    goTopButton.setVisibility(View.GONE);
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key always closes the screen, even in search mode, unlike the title back icon;
        // the event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            hideKeyboard();
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean isScrolling = false;
    private int lastFirstVisibleItem = 0;

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Only the counter of the current mode is reset, and the stored keyword is reused, so a
        // search refresh repeats the same search.
        if (isSearching) {
            searchPageIndex = 0;
        } else {
            pageIndex = 0;
        }
        loadProducts(keyword, true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The counter is advanced before the request; rollbackPageIndex reverses it if that page
        // fails or is empty.
        if (isSearching) {
            searchPageIndex++;
        } else {
            pageIndex++;
        }
        loadProducts(keyword, false);
    }


    /**
     * 加载产品数据
     */
    private void loadProducts(String keyword, boolean isRefresh) {

        updateTitle();
        // A user id of 0 only shows a toast; the request is still sent with that id.
        if (ConfigPrefs.getUserId() == 0) {
            showToast("获取数据失败");
        }
        // The list is made visible before each request so an earlier empty view cannot hide new
        // rows.
        showListView();
        this.isRefresh = isRefresh;

        UPloadBase loadProductParams = new UPloadBase();
        // Each page asks for 15 rows with type 300; the answer comes back to this activity's
        // callbacks under id 1000.
        loadProductParams.type = 300;
        loadProductParams.userid = ConfigPrefs.getUserId();
        loadProductParams.categoryid = categoryId;
        // A null or empty keyword leaves title unset, so plain browsing sends no title.
        if (!TextUtils.isEmpty(keyword)) {
            loadProductParams.title = keyword;
        }
        // Search and browse keep separate page counters, so a search does not disturb the browse
        // page.
        if (isSearching) {
            loadProductParams.pageindex = searchPageIndex;
        } else {
            loadProductParams.pageindex = pageIndex;
        }
        loadProductParams.rows = 15;

        showLoading();
        ApiClient.postSelectProduct(1000,
                SelectProduct.class, this, loadProductParams);



    }

    /**
     * 更新标题
     */
    private void updateTitle() {
        if (isSearching) {
            titleText.setText("搜索结果");
        } else {
            titleText.setText("选择产品");
        }
    }

    // 重置搜索
    private void resetSearch() {
        // Leaves search mode and clears its parameters; pageIndex is not touched here, so the back
        // icon resets it itself.
        isSearching = false;
        searchPageIndex = 0;
        categoryId = "-1";
        keyword = null;
    }

    /**
     * 显示listview,隐藏没有数据的文本提示
     */
    private void showListView() {
        if (pullListView.getVisibility() == View.GONE) {
            pullListView.setVisibility(View.VISIBLE);
        }
        if (noDataLayout.getVisibility() == View.VISIBLE) {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示空数据
     */
    private void showEmptyView() {
        // Does nothing while rows are held; otherwise the hint text depends on whether a search is
        // active.
        if (products.size() < 1) {
            if (isSearching) {
                searchHint.setText("无搜索结果");
            } else {
                searchHint.setText("没有发现数据");
            }
            pullListView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 分页索引回退，保证加载失败时分页索引不自增
     */
    private void rollbackPageIndex() {
        // Only next-page loads advanced a counter, so refresh loads have nothing to undo; the
        // counter of the current mode is the one decremented.
        if (!isRefresh) {
            if (isSearching) {
                searchPageIndex--;
            } else {
                pageIndex--;
            }
        }
    }

}
