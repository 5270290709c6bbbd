/*
 * Checks the spending-records tab of MainActivity, the paged list of spending within a date range,
 * and the search screen that builds those ranges, all against data seeded per test. costs turns
 * compact adId:cost:date records into the seed JSON. records and spend open a screen and wait
 * until either its data or its empty state has arrived. Expected dates are computed from TODAY,
 * pull gestures are replayed as raw touch events through drag, and date dialogs are driven by
 * finding their NumberPickers.
 */
package com.elretor.bfbzapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class SpendingRecordsTest extends AppTestBase {
    /**
     * Shared seed: user 7 with a balance of 12345 hundredths, shown as 123.45, and one site
     * costing 5. It also holds two ads whose titles keyword searches match against: ad 1 is 春季促销
     * and ad 2 is 夏日.
     */
    private static final String BASE = "\"users\":[{\"id\":7,\"name\":\"demo\",\"password\":\"p\",\"balance\":12345}],"
            + "\"industries\":[{\"id\":1,\"name\":\"I\"}],\"sites\":[{\"id\":3,\"name\":\"站A\",\"industryId\":1,\"cost\":5}],"
            + "\"ads\":[{\"id\":1,\"userid\":7,\"title\":\"春季促销\"},{\"id\":2,\"userid\":7,\"title\":\"夏日\"}]";
    /**
     * Read once when the class loads; every expected date and range label is built from it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Before
    public void signIn() {
        // Only the signed-in user is set here; each test seeds its own records.
        ConfigPrefs.putString("user_id", "7");
    }

    /**
     * Each record is adId:cost:date split on colons, so the date must contain none; it is copied
     * as given, such as today-5 or 2019-05-01. Every record uses site 3, so 1:4:today becomes an
     * entry with adId 1, siteId 3, cost 4 and date today.
     */
    private static String costs(String... records) {
        StringBuilder b = new StringBuilder("{" + BASE + ",\"costRecords\":[");
        for (int i = 0; i < records.length; i++) {
            String[] r = records[i].split(":");
            b.append(i > 0 ? "," : "").append("{\"adId\":").append(r[0]).append(",\"siteId\":3,\"cost\":")
                    .append(r[1]).append(",\"date\":\"").append(r[2]).append("\"}");
        }
        return b.append("]}").toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a range label of the start, a dash and today, matching the week, month and
     * three-month rows.
     */
    private static String range(LocalDate from) {
        return from + "—" + TODAY;
    }

    /**
     * Opens the records tab and first waits for the total to move off zero or for the empty state
     * to show. It then waits for the balance to leave 0, since both arrive asynchronously.
     */
    private static MainActivity records() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_item3).performClick();
        waitFor(() -> !text(main, R.id.tv_sum_money).equals("消费0通宝币") || visible(main, R.id.rl_no_record));
        waitFor(() -> !text(main, R.id.tv_balance_record).equals("0"));
        return main;
    }

    @Test
    public void recordsShowRangesSpendingBalanceUnreadBarAndOpenScreens() throws Exception {
        // Costs of 4 today, 10 five days ago, 20 twenty days ago, 40 eighty days ago and 100 two
        // hundred days ago add up per range. That gives 4 today, 14 for the week, 34 for the
        // month, 74 for three months and 174 in total. The replace inserts two messages before the
        // ads key, giving an unread count of 2.
        seed(costs("1:4:today", "1:10:today-5", "2:20:today-20", "1:40:today-80", "2:100:today-200")
                .replace("\"ads\"", "\"messages\":[{\"id\":1,\"userid\":7},{\"id\":2,\"userid\":7}],\"ads\""));
        MainActivity main = records();
        assertEquals(TODAY.toString(), text(main, R.id.tv_today));
        assertEquals(range(TODAY.minusWeeks(1)), text(main, R.id.tv_week));
        assertEquals(range(TODAY.minusMonths(1)), text(main, R.id.tv_month));
        assertEquals(range(TODAY.minusMonths(3)), text(main, R.id.tv_3month));
        assertEquals("消费4通宝币", text(main, R.id.tv_today_money));
        assertEquals("消费14通宝币", text(main, R.id.tv_week_money));
        assertEquals("消费34通宝币", text(main, R.id.tv_month_money));
        assertEquals("消费74通宝币", text(main, R.id.tv_three_month_money));
        assertEquals("消费174通宝币", text(main, R.id.tv_sum_money));
        assertEquals("123.45", text(main, R.id.tv_balance_record));
        waitFor(() -> visible(main, R.id.rl_message_record));
        assertEquals("2", text(main, R.id.tv_message_count_record));
        // The month row opens the record list with the month's start and end and its title.
        main.findViewById(R.id.rl_month).performClick();
        Intent month = nextStarted(main);
        assertEquals(SpendRecodActivity.class.getName(), month.getComponent().getClassName());
        assertEquals(TODAY.minusMonths(1).toString(), month.getStringExtra("star_date"));
        assertEquals(TODAY.toString(), month.getStringExtra("end_date"));
        assertEquals("近一个月", month.getStringExtra("spend_recod_title"));
        main.findViewById(R.id.btn_right_title_record).performClick();
        Intent search = nextStarted(main);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("expense_record", search.getStringExtra("search_flag"));
        main.findViewById(R.id.btn_charge_r).performClick();
        assertEquals(RechargeActivity.class.getName(), nextStartedClass(main));
    }

    @Test
    public void totalBelowOneShowsTheEmptyState() throws Exception {
        // A total of 0 is below one, so the empty layout shows in place of the records.
        seed(costs("1:0:today"));
        MainActivity main = records();
        assertTrue(visible(main, R.id.rl_no_record));
        assertFalse(visible(main, R.id.ll_hava_record));
    }

    /**
     * Waits for either the adapter, which is set when a page arrives, or the empty-state layout. A
     * null keyword or title is read back as null.
     */
    private static SpendRecodActivity spend(String from, String to, String keyword, String title) throws Exception {
        Intent i = new Intent().putExtra("star_date", from).putExtra("end_date", to)
                .putExtra("keyword", keyword).putExtra("spend_recod_title", title);
        SpendRecodActivity a = start(SpendRecodActivity.class, i);
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_specific_expense)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null || visible(a, R.id.rl_specific_expense));
        return a;
    }

    /**
     * Subtracts one adapter row that is not a record, and returns 0 while no adapter is set.
     */
    private static int rows(SpendRecodActivity a) {
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_specific_expense)).getRefreshableView();
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1;
    }

    @Test
    public void spendingRecordsPageByFifteenAndPullRefreshes() throws Exception {
        // Twenty records cost 1 to 20, dated from today back to 19 days ago, all inside the 30-day
        // range. One page therefore shows 15, and a second load brings the count to 20.
        String[] r = new String[20];
        for (int i = 0; i < 20; i++) r[i] = "1:" + (i + 1) + ":today-" + i;
        seed(costs(r));
        SpendRecodActivity a = spend(TODAY.minusDays(30).toString(), TODAY.toString(), null, "近一个月");
        assertEquals("近一个月", text(a, R.id.tv_title_middle));
        assertEquals(15, rows(a));
        // Reseeding today's record to 99 and pulling down reloads the first page. The first money
        // field found then shows 99, while the count stays 15.
        r[0] = "1:99:today";
        seed(costs(r));
        View root = a.getWindow().getDecorView();
        drag(root, 100, 400);
        waitFor(() -> text(a, R.id.tv_money_specific).equals("99"));
        assertEquals(15, rows(a));
        // drag returns false, so each poll that does not yet see the condition pulls up once more.
        // Pulling continues until the toast 没有数据 reports that no further page exists.
        waitFor(() -> rows(a) == 20 || drag(root, 400, 100));
        waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()) || drag(root, 400, 100));
        assertEquals(20, rows(a));
        // After scrolling, the back-to-top button shows; clicking it returns to position 0 and
        // hides it. A final pull down resets the list to one page.
        assertTrue(visible(a, R.id.btn_specific_expense));
        a.findViewById(R.id.btn_specific_expense).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((PullToRefreshListView) a.findViewById(R.id.lv_specific_expense)).getRefreshableView().getFirstVisiblePosition());
        assertFalse(visible(a, R.id.btn_specific_expense));
        drag(root, 100, 400);
        waitFor(() -> rows(a) == 15);
    }

    @Test
    public void emptyResultsNameSearchOrRecords() throws Exception {
        // Keyword 秋 matches neither ad title, giving the search message. The second range, 30 to
        // 10 days ago, holds none of the records dated today, yesterday and 40 days ago. It
        // therefore gives the no-records message, and the null title falls back to the default.
        seed(costs("1:4:today", "2:6:today-1", "1:8:today-40"));
        SpendRecodActivity none = spend(TODAY.minusDays(7).toString(), TODAY.toString(), "秋", "搜索结果");
        assertEquals("无搜索结果", text(none, R.id.tv_search_test));
        SpendRecodActivity empty = spend(TODAY.minusDays(30).toString(), TODAY.minusDays(10).toString(), null, null);
        assertEquals("消费记录", text(empty, R.id.tv_title_middle));
        assertEquals("无消费记录", text(empty, R.id.tv_search_test));
        assertTrue(visible(empty, R.id.rl_specific_expense));
    }

    /**
     * Replays a vertical drag at x 100: a down, ten moves 100 ms apart stepping evenly, and an up
     * at 1100 ms. A drag from 100 to 400 passes 130, 160 and so on to 400. It always returns false
     * so it can follow a condition with || in waitFor.
     */
    private static boolean drag(View v, int fromY, int toY) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int k = 1; k <= 10; k++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * k / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return false;
    }

    /**
     * Opens the search screen in expense_record mode, types the keyword and picks a row of the
     * time-range dialog, which must close on the pick.
     */
    private static SearchActivity search(String keyword, int label) {
        SearchActivity s = start(SearchActivity.class, new Intent().putExtra("search_flag", "expense_record"));
        ((TextView) s.findViewById(R.id.et_search_keyword)).setText(keyword);
        s.findViewById(R.id.ll_one_search).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("选择时间区间", ((TextView) d.findViewById(R.id.dialog_title_tv)).getText().toString());
        ListView list = d.findViewById(R.id.dialog_listview);
        list.performItemClick(null, label, label);
        assertFalse(d.isShowing());
        return s;
    }

    /**
     * Opens the date dialog for a row and sets its pickers in view-tree order as year, month and
     * day before confirming. For example, 2019, 3, 5 shows as 2019-03-05.
     */
    private static void pick(SearchActivity s, int row, int y, int m, int day) {
        s.findViewById(row).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> p = new ArrayList<>();
        collect(d.getWindow().getDecorView(), p);
        p.get(0).setValue(y);
        p.get(1).setValue(m);
        p.get(2).setValue(day);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects NumberPickers depth-first in child order, without looking inside a picker.
     */
    private static void collect(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void chosenDatesSearchShowsRecordsOfKeyword() throws Exception {
        // Label 5 is 指定日期, which reveals the start and end date rows.
        SearchActivity s = search("夏", 5);
        assertEquals("指定日期", text(s, R.id.tv_one_down));
        assertTrue(visible(s, R.id.ll_start_date_search) && visible(s, R.id.ll_end_date_search));
        pick(s, R.id.ll_start_date_search, 2019, 3, 5);
        pick(s, R.id.ll_end_date_search, 2019, 11, 20);
        assertEquals("2019-03-05", text(s, R.id.tv_start_date));
        assertEquals("2019-11-20", text(s, R.id.tv_end_date));
        // The search passes the dates, the keyword and the 搜索结果 title on, and finishes the search
        // screen.
        s.findViewById(R.id.btn_search).performClick();
        Intent i = nextStarted(s);
        assertEquals(SpendRecodActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2019-03-05", i.getStringExtra("star_date"));
        assertEquals("2019-11-20", i.getStringExtra("end_date"));
        assertEquals("夏", i.getStringExtra("keyword"));
        assertEquals("搜索结果", i.getStringExtra("spend_recod_title"));
        assertTrue(s.isFinishing());
        // Only ad 2 (夏日) on 2019-05-01 is both in range and matching. Ad 1 fails the keyword, and
        // 2019-11-21 is after the end date.
        seed(costs("2:6:2019-05-01", "1:4:2019-05-02", "2:7:2019-11-21"));
        SpendRecodActivity r = start(SpendRecodActivity.class, i);
        waitFor(() -> rows(r) == 1);
        assertEquals("搜索结果", text(r, R.id.tv_title_middle));
        assertTrue(showsText(r.getWindow().getDecorView(), "夏日") && showsText(r.getWindow().getDecorView(), "2019-05-01"));
    }

    @Test
    public void endBeforeStartStopsTheSearch() throws Exception {
        SearchActivity s = search("", 5);
        pick(s, R.id.ll_start_date_search, 2019, 3, 5);
        // An end date one day before the start is refused with a toast, and nothing starts.
        pick(s, R.id.ll_end_date_search, 2019, 3, 4);
        s.findViewById(R.id.btn_search).performClick();
        assertEquals("结束日期小于开始日期", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(s));
    }

    @Test
    public void eachRangeLabelSearchesItsDates() throws Exception {
        // Labels 0 to 4 start at 2016-01-01, today, one week back, one month back and three months
        // back. All of them end today and hide the date rows, and an empty keyword is sent as no
        // keyword.
        LocalDate[] from = {LocalDate.of(2016, 1, 1), TODAY, TODAY.minusWeeks(1), TODAY.minusMonths(1), TODAY.minusMonths(3)};
        for (int k = 0; k < from.length; k++) {
            SearchActivity s = search("", k);
            assertFalse(visible(s, R.id.ll_start_date_search));
            s.findViewById(R.id.btn_search).performClick();
            Intent i = nextStarted(s);
            assertEquals(from[k].toString(), i.getStringExtra("star_date"));
            assertEquals(TODAY.toString(), i.getStringExtra("end_date"));
            assertNull(i.getStringExtra("keyword"));
        }
    }
}
