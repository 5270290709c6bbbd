/*
 * Checks the all-ads list in MainActivity, an ad's publication detail and a site's records against
 * seeded server data. data builds the JSON each test seeds; openList and openDetail sign in user 7
 * and open a screen; pull and drag fake finger gestures on the PullToRefreshBase views. Results
 * are awaited through waitFor on list counts, toasts, dialogs or server state, and reseeding
 * between two pulls shows whether a pull appended a page or reloaded from the start.
 */
package com.elretor.bfbzapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.ui.activity.*;
import com.elretor.bfbzapp.widget.MyWebView;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** All ads (AllAdFragment), an ad's publication detail and its records, and the pulls they use. */
public class AllAdsTest extends AppTestBase {
    private MainActivity main;
    private PullToRefreshBase<ListView> list;
    private ListView lv;
    private AdIssueDetailActivity detail;
    private ListView sites;

    /**
     * Joins item(1) to item(n) with commas; an n of 0 gives an empty string, so the JSON array
     * stays empty.
     */
    private static String join(int n, IntFunction<String> item) {
        return IntStream.rangeClosed(1, n).mapToObj(item).collect(Collectors.joining(","));
    }

    /** User 7; sites Site1..n at 10 yuan; ads Ad1..a (Ad1 oldest, on every site, the others on
     *  Site1); r cost records of 40 yuan for Ad1 on the last site. */
    private static String data(int balance, int a, int n, int r) {
        // Only Ad1 gets this full list; for n = 2 it reads {"siteId":1},{"siteId":2}.
        String on = join(n, i -> "{\"siteId\":" + i + "}");
        // For data(0, 2, 1, 0): user 7 with balance 0, Site1 costing 10, Ad1 and Ad2 both on Site1
        // and no cost records; %1$d reuses the id for the title, product name and date.
        return "{\"users\":[{\"id\":7,\"name\":\"d\",\"password\":\"p\",\"balance\":" + balance + "}],\"sites\":["
                + join(n, i -> "{\"id\":" + i + ",\"name\":\"Site" + i + "\",\"industryId\":1,\"cost\":10}") + "],\"ads\":["
                + join(a, i -> String.format("{\"id\":%d,\"userid\":7,\"title\":\"Ad%1$d\",\"productName\":\"P%1$d\","
                        + "\"issuedate\":\"2020-01-%1$02d\",\"sites\":[%s]}", i, i == 1 ? on : "{\"siteId\":1}"))
                + "],\"costRecords\":[" + join(r, i -> "{\"adId\":1,\"siteId\":" + n + ",\"cost\":40,\"date\":\"today-" + i + "\"}") + "]}";
    }

    private static String ads(int a) {
        return data(0, a, 1, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void toast(String text) throws Exception {
        // Reset afterwards so a later wait for the same text cannot match this toast.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static int count(ListView list) {
        // 0 before the first load sets an adapter; unlike lv.getCount in rows, this counts data
        // rows only.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** A finger drag of dy pixels (down when positive) from the middle of a pull view. */
    private static void drag(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        // For a view 400 px high the drag starts at y = 200; with dy = 200 the points are 200,
        // 250, 400, 400.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {y, y + dy / 4f, y + dy, y + dy};
        for (int i = 0; i < 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], x, ys[i], 0));
        }
        idle();
    }

    /** Scrolls the content to its end (dy < 0) or top, then drags. */
    private static void pull(PullToRefreshBase<?> v, int dy) {
        View content = v.getRefreshableView();
        // Twenty scrolls of 200 px move a list 4000 px, past either end of the short lists seeded
        // here; other content is scrolled far past its end or back to 0.
        for (int i = 0; i < 20; i++) {
            if (content instanceof ListView) {
                ((ListView) content).scrollListBy(-dy);
            } else {
                content.scrollTo(0, dy < 0 ? 100000 : 0);
            }
        }
        idle();
        drag(v, dy);
    }

    private void openList(String json, boolean fromHome) throws Exception {
        seed(json);
        ConfigPrefs.putString("user_id", "7");
        main = start(MainActivity.class, new Intent());
        if (fromHome) {
            // The home page stores issue_ad_count once its data arrives with ads (it stays empty
            // without any), so fromHome needs a seed with ads or this wait times out.
            waitFor(() -> !ConfigPrefs.getString("issue_ad_count", "").isEmpty());
            click(main, R.id.btn_all_ad);
        } else {
            main.switchFragment(1);
            idle();
        }
        list = main.findViewById(R.id.prlv_all);
        lv = list.getRefreshableView();
    }

    private void rows(int n) throws Exception {
        // The list holds one row beyond the ads, at position 0, so with Ad2 and Ad1 (newest first)
        // Ad1 sits at position 2.
        waitFor(() -> lv.getCount() == n + 1);
    }

    private void search(String keyword) {
        click(main, R.id.btn_search_slidingmenu_);
        IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("all_message", sent.intent.getStringExtra("search_flag"));
        SearchActivity search = start(SearchActivity.class, sent.intent);
        ((EditText) search.findViewById(R.id.et_search_keyword)).setText(keyword);
        click(search, R.id.btn_search);
        // Robolectric does not carry results between activities, so the search screen was started
        // by hand from the sent intent and its result is handed back to main here.
        shadowOf(main).receiveResult(sent.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private boolean titled(String title) {
        return showsText(main.findViewById(R.id.tv_middle_slidingmenu_), title);
    }

    private void openDetail(String json, String auto) throws Exception {
        seed(json);
        ConfigPrefs.putString("user_id", "7");
        // The extras mirror what a list row sends; auto "1" hides the publish-again button.
        detail = start(AdIssueDetailActivity.class, new Intent().putExtra("infoid", "1").putExtra("title", "Ad1")
                .putExtra("productname", "P1").putExtra("isautoissue", auto));
        sites = detail.findViewById(R.id.lv_ad_issue_detail);
        waitFor(() -> count(sites) > 0);
    }

    private View again() {
        return detail.findViewById(R.id.tv_title_right);
    }

    private static void prompt(String text) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog still showing counts, so an earlier dismissed one cannot satisfy the
            // wait.
            return d != null && d.isShowing() && showsText(d.getWindow().getDecorView(), text);
        });
    }

    @Test
    public void listsFifteenAPageAndPullsAppendOrReloadPageZero() throws Exception {
        openList(ads(16), false);
        // Sixteen ads give a first page of 15, the newest Ad16 down to Ad2; the pull up appends
        // Ad1 as the sixteenth.
        rows(15);
        assertTrue(showsText(lv, "Ad16"));
        pull(list, -200);
        rows(16);
        // showsText sees only laid-out rows, so the list is scrolled to the last one before
        // looking for Ad1.
        lv.setSelection(16);
        idle();
        assertTrue(showsText(lv, "Ad1"));
        seed(ads(2));
        pull(list, 200);
        // Two rows, not eighteen, so a pull down reloads from page 0 instead of appending.
        rows(2);
    }

    @Test
    public void anEmptyPageStepsThePageIndexBackAlsoInASearch() throws Exception {
        openList(ads(15), true);
        rows(15);
        // Fifteen ads fill page 0 exactly, so this pull fetches an empty page.
        pull(list, -200);
        toast("没有数据");
        seed(ads(16));
        pull(list, -200);
        // Sixteen rows prove the page index stepped back after the empty page; had it stayed on
        // page 1, this pull would have asked for page 2 and found nothing again.
        rows(16);
        seed(ads(15));
        // "Ad" matches every title, so the same steps repeat on search results.
        search("Ad");
        rows(15);
        pull(list, -200);
        toast("没有数据");
        seed(ads(16));
        pull(list, -200);
        rows(16);
    }

    @Test
    public void searchListsMatchesAndTheLeftButtonLeavesIt() throws Exception {
        openList(ads(16), true);
        rows(15);
        search("zzz");
        waitFor(() -> main.findViewById(R.id.layout_search_no_data).isShown());
        assertTrue(titled("搜索结果"));
        // Ad1 and Ad10 to Ad16 contain "Ad1", hence 8 rows.
        search("Ad1");
        rows(8);
        assertTrue(lv.isShown());
        click(main, R.id.btn_left_slidingmenu_);
        rows(15);
        assertTrue(titled("所有广告"));
    }

    @Test
    public void noAdsShowsTheEmptyPage() throws Exception {
        openList(ads(0), false);
        waitFor(() -> showsText(main.findViewById(R.id.no_data_allad), "您还没有发布广告"));
    }

    @Test
    public void settingsSetAutoPublishOnTheChosenAds() throws Exception {
        openList(ads(2), false);
        rows(2);
        click(main, R.id.btn_setting_slidingmenu_);
        assertTrue(main.findViewById(R.id.ll_bottom_all_ad).isShown());
        click(main, R.id.cb_all_ad);
        click(main, R.id.btn_open);
        toast("设置成功");
        assertTrue(server.autoIssue(1) && server.autoIssue(2));
        assertFalse(main.findViewById(R.id.ll_bottom_all_ad).isShown());
        // Position 2 is Ad1; its marker shows once the list reloads.
        waitFor(() -> lv.getChildAt(2).findViewById(R.id.tv_auto).isShown());

        click(main, R.id.btn_setting_slidingmenu_);
        // Position 1 is Ad2, so closing affects only it and Ad1 keeps auto-publish.
        lv.getChildAt(1).findViewById(R.id.cb).performClick();
        click(main, R.id.btn_close);
        toast("设置成功");
        assertFalse(server.autoIssue(2));
        assertTrue(server.autoIssue(1));
    }

    @Test
    public void theSettingButtonWaitsWhileTheListReloads() throws Exception {
        openList(ads(2), false);
        rows(2);
        main.switchFragment(0);
        // Switching away and back starts a reload, and the click follows at once without waiting
        // for it.
        main.switchFragment(1);
        click(main, R.id.btn_setting_slidingmenu_);
        assertFalse(main.findViewById(R.id.ll_bottom_all_ad).isShown());
    }

    @Test
    public void aRowOpensItsDetailAndAChangedAutoFlagReloads() throws Exception {
        openList(ads(2), false);
        rows(2);
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AdIssueDetailActivity.class.getName(), sent.intent.getComponent().getClassName());
        assertEquals("1", sent.intent.getStringExtra("infoid"));
        assertEquals("Ad1", sent.intent.getStringExtra("title"));
        assertEquals("P1", sent.intent.getStringExtra("productname"));
        assertEquals("0", sent.intent.getStringExtra("isautoissue"));

        detail = start(AdIssueDetailActivity.class, sent.intent);
        detail.findViewById(R.id.tb_ad_issue_detail).performClick();
        toast("设置成功");
        click(detail, R.id.iv_title_left);
        // The detail's result is handed to main by hand; the changed flag makes it reload, and
        // Ad1's marker then shows.
        shadowOf(main).receiveResult(sent.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> lv.getChildAt(2).findViewById(R.id.tv_auto).isShown());
    }

    @Test
    public void openedFromHomeItShowsTheBackArrowAndReturnsHome() throws Exception {
        openList(ads(1), true);
        rows(1);
        View left = main.findViewById(R.id.btn_left_slidingmenu_);
        assertEquals(R.mipmap.icon_white_left_arrow, shadowOf(left.getBackground()).getCreatedFromResId());
        click(main, R.id.btn_left_slidingmenu_);
        assertFalse(lv.isShown());
        assertTrue(main.findViewById(R.id.btn_all_ad).isShown());
    }

    @Test
    public void detailShowsTheAdsSitesAndPagesByPull() throws Exception {
        // Ad1 on 16 sites: a first page of 15, then 16 after a pull up, then 2 after reseeding
        // with two sites and pulling down.
        openDetail(data(0, 1, 16, 0), "0");
        assertEquals(15, count(sites));
        assertTrue(showsText(sites, "Site1"));
        assertTrue(showsText(detail.findViewById(R.id.tv_now_message), "当前广告词：Ad1"));
        assertTrue(showsText(detail.findViewById(R.id.tv_product_name), "产品名称：P1"));
        assertTrue(again().isShown());
        PullToRefreshBase<?> pull = detail.findViewById(R.id.sc_ad_issue_details);
        pull(pull, -200);
        waitFor(() -> count(sites) == 16);
        seed(data(0, 1, 2, 0));
        pull(pull, 200);
        waitFor(() -> count(sites) == 2);
    }

    @Test
    public void theSwitchSetsAutoPublishAndBackReturnsTheChange() throws Exception {
        openDetail(data(0, 1, 1, 0), "1");
        assertFalse(again().isShown());
        click(detail, R.id.tb_ad_issue_detail);
        toast("设置成功");
        // Started at "1", the switch turns auto-publish off on the server and so brings the
        // publish-again button back.
        assertFalse(server.autoIssue(1));
        assertTrue(again().isShown());
        click(detail, R.id.iv_title_left);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // AUTO is true here even though auto-publish was switched off, so it marks that the
        // setting changed.
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("AUTO", false));
    }

    @Test
    public void publishAgainOpensTheResultList() throws Exception {
        // Balances are in hundredths: two sites at 10 cost 20, that is 2000, so 100000 falls to
        // 98000 and Ad1's issue count on Site1 rises from 1 to 2.
        openDetail(data(100000, 1, 2, 1), "0");
        click(detail, R.id.tv_title_right);
        // peek leaves the intent queued for nextStarted below.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(98000L, (long) server.balance(7));
        assertEquals(2, server.issues(1, 1));
        ReleaseAdFinishActivity finish = start(ReleaseAdFinishActivity.class, nextStarted(detail));
        assertTrue(showsText(finish.findViewById(R.id.tv_finish_release), "您的广告被发布到以下2个网站,每个网站展示时长不少于30分钟"));
        assertTrue(showsText(finish.findViewById(R.id.lv_release_finish), "Site2"));
    }

    @Test
    public void publishAgainWithAShortBalanceOnlyPrompts() throws Exception {
        // 1000 hundredths cover only 10 of the 20 needed, so nothing is charged or published.
        openDetail(data(1000, 1, 2, 1), "0");
        click(detail, R.id.tv_title_right);
        prompt("您的余额不足以支付此次操作，发布请充值");
        assertEquals(1000L, (long) server.balance(7));
        assertEquals(1, server.issues(1, 1));
    }

    @Test
    public void publishAgainPromptsTheServersErrorCode() throws Exception {
        openDetail(data(100000, 1, 2, 0), "0");
        // The ad is removed after the detail opened, so publishing makes the server answer with an
        // error code whose prompt is shown, and nothing opens.
        seed(data(100000, 0, 2, 0));
        click(detail, R.id.tv_title_right);
        prompt("当前广告中的产品不见了，请重新创建一个广告吧");
        assertNull(nextStarted(detail));
    }

    @Test
    public void aSiteOpensItsRecordsWithChannelsAndPagedCosts() throws Exception {
        openDetail(data(0, 1, 2, 16), "0");
        // The site list has no extra row: position 1 is Site2, where all 16 records of 40 were
        // put.
        sites.performItemClick(sites.getChildAt(1), 1, 1);
        AdIssueRecodActivity records = start(AdIssueRecodActivity.class, nextStarted(detail));
        ListView costs = records.findViewById(R.id.ls_record_money);
        waitFor(() -> count(costs) == 15);
        assertTrue(showsText(records.findViewById(R.id.tv_product_name_record), "网站名称：Site2"));
        assertTrue(showsText(costs, "40"));
        PullToRefreshBase<?> pull = records.findViewById(R.id.sc_ad_issue_record);
        pull(pull, -200);
        waitFor(() -> count(costs) == 16);
        seed(data(0, 1, 2, 2));
        pull(pull, 200);
        waitFor(() -> count(costs) == 2);
        // The channel tab hides the cost list and shows the publish record.
        click(records, R.id.rb_show_channel);
        assertFalse(costs.isShown());
        assertTrue(showsText(records.findViewById(R.id.ls_publish_record), "Mobile"));
    }

    @Test
    public void aWebViewPullCallsTheListenerOnlyPastTheThreshold() {
        PullToRefreshWebView web = new PullToRefreshWebView(RuntimeEnvironment.getApplication());
        int[] calls = {0};
        web.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<MyWebView>() {
            public void onPullDownToRefresh(PullToRefreshBase<MyWebView> v) {
                calls[0]++;
            }

            public void onPullUpToRefresh(PullToRefreshBase<MyWebView> v) {
            }
        });
        web.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // A fixed 320 by 400 layout makes drag start at (160, 200) without any activity.
        web.layout(0, 0, 320, 400);
        drag(web, 50);
        assertEquals(0, calls[0]);
        // 50 px does not reach the threshold but 70 px does, so it lies between them.
        drag(web, 70);
        assertEquals(1, calls[0]);
        web.onRefreshComplete();
        // With pulling down disabled, even a 100 px drag calls nothing.
        web.canPullDownToRefresh = false;
        drag(web, 100);
        assertEquals(1, calls[0]);
    }
}
