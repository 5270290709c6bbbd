/*
 * Search form whose filter row depends on the search_flag extra. For "select_web_site" it lists
 * industries passed in the intent. For "select_product" it fetches product categories from the
 * server. For "expense_record" it offers date-range labels plus an optional custom start and end
 * date. For "all_message" it hides the filter row. The list labels feeds SelectDialog, and
 * onItemSelected maps the chosen index back to an id in productList or industryList at the same
 * position. The search button either returns the keyword and filter id to the caller through
 * setResult, or, for expense records, works out a date range and opens the spending records
 * screen.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.DateRangeUtils;
import com.elretor.bfbzapp.share.DateUtils;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.entities.SelectProductcLassify;
import com.elretor.bfbzapp.entities.SelectWebSite;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.dialog.SelectDialog;
import com.elretor.bfbzapp.ui.adapter.MySelectDialogAdapter;
import com.elretor.bfbzapp.widget.timepicker.TimePickerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener,
        ApiClient.ResultCallback, MySelectDialogAdapter.OnItemSelectListener {
    private ImageView backButton;
    private TextView titleText;
    private LinearLayout oneSearchLayout;
    private LinearLayout endDateLayout;
    private LinearLayout startDateLayout;
    private TextView oneUpLabel;
    private TextView oneDownText;
    private TextView startDateText;
    private TextView endDateText;
    private Button searchButton;
    private EditText keywordEdit;
    private SelectDialog filterDialog;
    /**
     * Passed to SelectDialog as the current choice and replaced by the index the user picks in
     * onItemSelected.
     */
    private int selectedIndex = 10000;
    private String queryTitle;
    private String searchFlag;
    private TimePickerView datePicker;
    /**
     * Filled in the same order as productList or industryList, so a label's index is also the
     * index of its id. For expense records it is replaced wholesale by the DateRangeUtils labels.
     */
    private List<String> labels = new LinkedList<String>();
    private List<SelectProductcLassify.Lassify> productList = new LinkedList<SelectProductcLassify.Lassify>();
    private List<SelectWebSite.Industrys> industryList = new LinkedList<SelectWebSite.Industrys>();
    /**
     * Chooses which text view the date picker writes into. It is set by the start or end date
     * click just before the picker is built.
     */
    private boolean isStartDate = true;
    /**
     * These stay null until an item is picked in onItemSelected.
     */
    private String categoryId = null;
    private String industryId = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        backButton = (ImageView) findViewById(R.id.iv_title_left);
        titleText = (TextView) findViewById(R.id.tv_title_middle);
        oneSearchLayout = (LinearLayout) findViewById(R.id.ll_one_search);
        endDateLayout = (LinearLayout) findViewById(R.id.ll_end_date_search);
        startDateLayout = (LinearLayout) findViewById(R.id.ll_start_date_search);
        oneUpLabel = (TextView) findViewById(R.id.tv_one_up);
        oneDownText = (TextView) findViewById(R.id.tv_one_down);
        startDateText = (TextView) findViewById(R.id.tv_start_date);
        endDateText = (TextView) findViewById(R.id.tv_end_date);
        keywordEdit = (EditText) findViewById(R.id.et_search_keyword);
        searchButton = (Button) findViewById(R.id.btn_search);

        backButton.setOnClickListener(this);
        oneSearchLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        titleText.setText("搜索");
    }

    @Override
    protected void initListener() {
        // When the flag is empty, none of the branches runs, so the filter row keeps its layout
        // defaults and labels stays empty.
        searchFlag = getIntent().getStringExtra("search_flag");
        if (!TextUtils.isEmpty(searchFlag)) {
            if (searchFlag.equals("select_web_site")) {
                queryTitle = "网站行业";
                oneUpLabel.setText("行业");
                oneDownText.setText("不限行业");
                // The cast list may be null. It is checked here and again in onItemSelected before
                // indexing.
                industryList = (List<SelectWebSite.Industrys>) getIntent()
                        .getSerializableExtra("list_data");
                if (industryList != null && industryList.size() > 0) {
                    labels.clear();
                    for (int i = 0; i < industryList.size(); i++) {
                        labels.add(industryList.get(i).item2);
                    }
                }
            } else if (searchFlag.equals("select_product")) {
                queryTitle = "产品分类";
                oneUpLabel.setText("分类");
                oneDownText.setText("全部分类");
                UPloadBase uploadBase = new UPloadBase();
                uploadBase.type = 301;
                uploadBase.userid = ConfigPrefs.getUserId();
                // The fetch is asynchronous, and labels is filled only in onSuccess. Until then,
                // tapping the filter row shows the no-data toast.
                ApiClient.postSelectProductClassify(1000,
                        SelectProductcLassify.class, this, uploadBase);
            }else if (searchFlag.equals("expense_record")) {
                queryTitle = "选择时间区间";
                oneUpLabel.setText("时间区间");
                oneDownText.setText("不限时间");
                labels = DateRangeUtils.getLabels(this);
            }else if(searchFlag.equals("all_message")){
                // In this mode labels stays empty, and the only search input is the keyword.
                oneSearchLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Seeds a new picker from the current date text, which is expected as yyyy-MM-dd. A first
     * character that is not a digit, or a year, month or day outside the bounds checked below,
     * falls back to today. For example, "2018-13-05" fails the month check. Text that passes is
     * parsed with DateUtils.DEFAULT_FORMAT. The caller shows the picker after this returns.
     */
    private void showDatePicker(String date) {
        datePicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        if (!TextUtils.isEmpty(date)) {
            if (!NetworkUtils.isNumeric(date.substring(0, 1))) {
                datePicker.setTime(new Date());
            } else {
                String[] dateArray = date.split("-");
                int year = Integer.parseInt(dateArray[0]);
                int month = Integer.parseInt(dateArray[1]);
                int day = Integer.parseInt(dateArray[2]);
                if (year < 1920 || year > 2020) {
                    datePicker.setTime(new Date());
                } else if (month < 1 || month > 12) {
                    datePicker.setTime(new Date());
                } else if (day < 1 || day > 31) {
                    datePicker.setTime(new Date());
                } else {
                    datePicker.setTime(DateUtils.parseDate(date,
                            DateUtils.DEFAULT_FORMAT));
                }
            }
        } else {
            datePicker.setTime(new Date());
        }
        datePicker.setCyclic(true);
        datePicker.setCancelable(true);
        datePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // isStartDate is read when the date is chosen, not when the picker is built.
                if (isStartDate) {
                    startDateText.setText(format.format(date));
                } else {
                    endDateText.setText(format.format(date));
                }
            }
        });
    }

    @Override
    public void onFailure(int requestCode) {
        // Only the category request is sent from this screen, so other request codes are ignored.
        if (requestCode == 1000) {
            showToast("没有产品数据");
        }
    }

    @Override
    public void onSuccess(int requestCode, Object response) {
        if (requestCode == 1000) {
            SelectProductcLassify productClassify = (SelectProductcLassify) response;
            // A null or empty list shows a toast and leaves labels and productList as they were.
            if (productClassify.item1 != null
                    && productClassify.item1.size() >= 1) {
                List<SelectProductcLassify.Lassify> classifyList = productClassify.item1;
                // productList is rebuilt in the same order as labels, which keeps the index
                // mapping used in onItemSelected.
                productList.clear();
                for (int i = 0; i < classifyList.size(); i++) {
                    productList.add(classifyList.get(i));
                }
                labels.clear();
                for (int i = 0; i < classifyList.size(); i++) {
                    labels.add(classifyList.get(i).item2);
                }
            } else {
                showToast("没有产品数据");
            }
        }
    }

    private void submitSearch() {
        // While the filter text still reads "全部分类", categoryid is sent as "-1". Otherwise the id
        // recorded by onItemSelected is sent.
        if (searchFlag.equals("select_product")) {
            String downText = oneDownText.getText().toString().trim();
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(downText)
                    && !downText.equals("全部分类")) {
                intent.putExtra("categoryid", categoryId);
            } else {
                intent.putExtra("categoryid",
                        "-1");
            }
            intent.putExtra("title", keywordEdit.getText().toString().trim());
            setResult(android.app.Activity.RESULT_OK, intent);
            finish();
            hideKeyboard();
        }
        else  if(searchFlag.equals("all_message")){
            Intent intent = new Intent();
            intent.putExtra("keyword", keywordEdit.getText().toString().trim());
            setResult(android.app.Activity.RESULT_OK, intent);
            finish();
            hideKeyboard();
        }else if (searchFlag.equals("expense_record")) {
            searchExpenseRecords();
        }else if (searchFlag.equals("select_web_site")){
            Intent intent = new Intent();
            String downText = oneDownText.getText().toString().trim();
            // When the filter is left at "不限行业", the IndustrysId extra is omitted entirely, unlike
            // the product branch, which sends "-1".
            if (!TextUtils.isEmpty(downText)
                    && !downText.equals("不限行业")) {
                intent.putExtra("IndustrysId",industryId);
            }
            intent.putExtra("keyword", keywordEdit.getText().toString().trim());
            setResult(android.app.Activity.RESULT_OK, intent);
            finish();
            hideKeyboard();
        }
    }

    /**
     * Turns the filter label into a start and end date. "不限时间" spans from 2016-01-01 to today,
     * "今天" uses today for both, the recent-week, month and three-month labels take their start
     * from DateRangeUtils, and "指定日期" reads the two date text views. Both ends are formatted as
     * yyyy-MM-dd.
     */
    private void searchExpenseRecords() {
        String endDate = null;
        String startDate = null;
        String downText = oneDownText.getText().toString().trim();
        if (!TextUtils.isEmpty(downText)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            String today = sdf.format(date);
            if (downText.equals("不限时间")) {
                startDate = "2016-01-01";
                endDate = today;
            } else {
                if (downText.equals("今天")) {
                    startDate = endDate = today;
                } else if (downText.equals("近一周")) {
                    startDate = DateRangeUtils.getDateByRange(sdf, "one_week");
                    endDate = today;
                } else if (downText.equals("近一个月")) {
                    startDate = DateRangeUtils.getDateByRange(sdf, "one_month");
                    endDate = today;
                } else if (downText.equals("近三个月")) {
                    startDate = DateRangeUtils
                            .getDateByRange(sdf, "three_month");
                    endDate = today;
                } else if (downText.equals("指定日期")) {
                    startDate = startDateText.getText().toString().trim();
                    endDate = endDateText.getText().toString().trim();
                }
            }
            // Equal dates skip the range check. Otherwise DateUtils.isValidRange must accept the
            // pair, or the toast is shown and the screen stays open.
            if (!startDate.equals(endDate)) {
                if (!DateUtils.isValidRange(startDate, endDate)) {
                    showToast("结束日期小于开始日期");
                    return;
                }
            }
            Intent intent = new Intent(this, SpendRecodActivity.class);
            // The date extras are added only when both dates are non-empty. The keyword extra is
            // likewise added only when it is non-empty.
            if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
                intent.putExtra("star_date", startDate);
                intent.putExtra("end_date", endDate);
            }
            String keyword = keywordEdit.getText().toString().trim();
            if(!TextUtils.isEmpty(keyword)){
                intent.putExtra("keyword", keyword);
            }
            intent.putExtra("spend_recod_title","搜索结果");
            startActivity(intent);
            // Finishing after starting the results screen means that back from the results skips
            // this form.
            finish();
            hideKeyboard();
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left:
                finish();
                hideKeyboard();
                break;
            case R.id.ll_one_search:
                if (labels != null && labels.size() > 0) {
                    filterDialog = new SelectDialog(this, selectedIndex, labels,
                            this, queryTitle);
                    filterDialog.show();
                } else {
                    showToast("没获取到数据");
                }
                break;
            case R.id.ll_start_date_search:
                isStartDate = true;
                String startDate = startDateText.getText().toString().trim();
                // The current text is shown as a toast and then passed to showDatePicker to seed
                // the picker before it is shown.
                showToast(startDate);
                showDatePicker(startDate);
                datePicker.show();
                break;
            case R.id.ll_end_date_search:
                isStartDate = false;
                String endDate = endDateText.getText().toString().trim();
                showToast(endDate);
                showDatePicker(endDate);
                datePicker.show();
                break;
            case R.id.btn_search:
                submitSearch();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(int index) {
        // The label and the id are updated only for an index inside labels. The id comes from the
        // list that matches the flag, at the same index.
        if (labels != null && labels.size() > index) {
            oneDownText.setText(labels.get(index));
            if (searchFlag.equals("select_product")&& productList.size() > index) {
                    categoryId = productList.get(index).item1;
            }else if(searchFlag.equals("select_web_site")&& industryList != null
                    && industryList.size() > index ){
                    industryId = industryList.get(index).item1;
            }
        }
        selectedIndex = index;
        // Only the "指定日期" label shows the custom start and end date rows. Any other choice hides
        // them.
        if (labels.get(index).equals("指定日期")) {
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        } else {
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        }
    }
}
