/*
 * Drives the message list that MainActivity shows for jump=message, against a fake server seeded
 * per test. It covers caching, paging, read marks, the unread badges and edit-mode deletes. open
 * waits on the adapter count because loads are asynchronous, and online swaps the NetworkInfo
 * captured in signIn for null to go offline. pending reads the ConfigPrefs keys where the screen
 * keeps its cached first page and its unsent read marks and deletes. row scrolls the list so a
 * position has a child view before it is read or clicked.
 */
package com.elretor.bfbzapp.ui.releasead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.widget.expandlistview.SlideExpandableListView;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase.State;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshExpandListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MessageFragmentTest extends AppTestBase {
    private MainActivity a;
    private PullToRefreshExpandListView pull;
    private SlideExpandableListView list;
    private NetworkInfo network;

    /** User 7 with unread messages from..to, all on one date, so newest first is the highest id. */
    private static String seedOf(int from, int to) {
        // Builds messages with ids from through to, each with fields T, C, S, N and 139 followed
        // by the id. When from is greater than to, the message list is empty.
        StringBuilder s = new StringBuilder("{\"users\":[{\"id\":7,\"name\":\"u\",\"password\":\"p\"}],\"messages\":[");
        for (int i = from; i <= to; i++) {
            // %1$d reuses the single argument i for every field. The leading comma is skipped for
            // the first entry.
            s.append(i > from ? "," : "").append(String.format("{\"id\":%1$d,\"userid\":7,\"title\":\"T%1$d\","
                    + "\"content\":\"C%1$d\",\"createdate\":\"2024-01-02\",\"mobile\":\"139%1$d\",\"source\":\"S%1$d\","
                    + "\"username\":\"N%1$d\",\"state\":\"0\"}", i));
        }
        return s.append("]}").toString();
    }

    @Before
    public void signIn() {
        ConfigPrefs.putString("user_id", "7");
        // The active network is captured before any test goes offline, so that online(true) can
        // restore it.
        network = cm().getActiveNetworkInfo();
    }

    private static ConnectivityManager cm() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void online(boolean on) {
        shadowOf(cm()).setActiveNetworkInfo(on ? network : null);
    }

    private void open(int rows) throws Exception {
        a = start(MainActivity.class, new Intent().putExtra("jump", "message"));
        pull = a.findViewById(R.id.list);
        list = pull.getRefreshableView();
        // The row count is the adapter's, not the number of visible children, so it also counts
        // rows that are off screen.
        waitFor(() -> rows() == rows);
    }

    private int rows() {
        return list.adapter.getCount();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View row(int i) {
        // Idling lets layout catch up before positions are read.
        settle();
        // Rows past the last visible one have no child view, so the list is scrolled there first.
        // The child index is the position minus the first visible position.
        if (i > list.getLastVisiblePosition()) {
            list.setSelection(i);
            settle();
        }
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private void clickIn(int row, int id) {
        row(row).findViewById(id).performClick();
    }

    private boolean checked(int row) {
        return ((CheckBox) row(row).findViewById(R.id.cb)).isChecked();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private String badge() {
        // Returns an empty string while the badge layout is hidden, so tests can wait for it to
        // vanish.
        return visibility(R.id.rl_message_fragment) == View.VISIBLE ? text(a.getWindow().getDecorView(), R.id.tv_message_fragment) : "";
    }

    private static String pending(String key) {
        return ConfigPrefs.getString(key, "");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A finger drag on the pull-to-refresh view: positive dy pulls down, negative pulls up. */
    private void drag(int dy) {
        // Every event shares the down time t. The move is split into four steps; for example, dy
        // 300 moves to y 275, 350, 425 and 500 and releases at 500.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        for (int k = 1; k <= 4; k++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + k, MotionEvent.ACTION_MOVE, 100, 200 + dy * k / 4, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
    }

    private void scrollToEnd() {
        // Puts the list at its last row, where a pull-up is tried.
        list.setSelection(rows() - 1);
        settle();
    }

    @Test
    public void firstPageIsCachedAndShownAtTheNextStart() throws Exception {
        seed(seedOf(1, 2));
        open(2);
        // The first page is cached under messageData. With the network off, the second start shows
        // T2 from that cache.
        assertTrue(pending("messageData").contains("\"T2\""));
        online(false);
        open(2);
        assertEquals("T2", text(row(0), R.id.tv_address));
    }

    @Test
    public void rowShowsTheMessageAndItsPhoneButtonDials() throws Exception {
        seed(seedOf(1, 2));
        open(2);
        View r = row(0);
        assertEquals("T2", text(r, R.id.tv_address));
        assertEquals("留言时间：2024-01-02", text(r, R.id.tv_time));
        assertEquals("S2", text(r, R.id.tv_source));
        assertEquals("N2", text(r, R.id.tv_name));
        assertEquals("C2", text(r, R.id.tv_message));
        CharSequence phone = ((TextView) r.findViewById(R.id.tv_phone)).getText();
        assertEquals("1392", phone.toString());
        assertEquals(1, ((Spanned) phone).getSpans(0, phone.length(), UnderlineSpan.class).length);
        // The phone button sits in the expandable area, so the row is opened before the button is
        // clicked.
        clickIn(0, R.id.expandable_toggle_button);
        clickIn(0, R.id.btn_phone);
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1392", dial.getDataString());
    }

    @Test
    public void toggleOpensAndClosesARowMarksItReadAndTheUnreadCountDrivesTheBadges() throws Exception {
        seed(seedOf(1, 2));
        open(2);
        // Two unread messages give the badge "2" and the sliding-menu dot. Opening row 0 (id 2)
        // hides its unread mark and sets its server state to 1, which drops the badge to "1".
        waitFor(() -> badge().equals("2"));
        assertEquals(View.VISIBLE, visibility(R.id.iv_hava_message_slidingmenu));
        clickIn(0, R.id.expandable_toggle_button);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.expandable).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.iv_isread).getVisibility());
        waitFor(() -> badge().equals("1"));
        assertEquals("1", server.messageState(2));
        clickIn(0, R.id.expandable_toggle_button);
        assertEquals(View.GONE, row(0).findViewById(R.id.expandable).getVisibility());
        // Opening row 1 reads the last unread message, so the badge empties and the menu dot is
        // gone.
        clickIn(1, R.id.expandable_toggle_button);
        waitFor(() -> badge().isEmpty());
        assertEquals(View.GONE, visibility(R.id.iv_hava_message_slidingmenu));
        assertEquals("1", server.messageState(1));
    }

    @Test
    public void unreadCountAbove99ShowsAs99Plus() throws Exception {
        seed(seedOf(1, 100));
        // Only 15 rows load, but the badge counts all 100 unread and is capped at "99+".
        open(15);
        waitFor(() -> badge().equals("99+"));
    }

    @Test
    public void readMarksFailedOrOfflineAreKeptAndSentWithTheNext() throws Exception {
        seed(seedOf(1, 4));
        open(4);
        // While offline, the read mark for id 4 is kept in message_data_changes, and the row shows
        // as read anyway.
        online(false);
        clickIn(0, R.id.expandable_toggle_button);
        assertEquals("4", pending("message_data_changes"));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.iv_isread).getVisibility());
        online(true);
        seed(seedOf(1, 1)); // 3 and 4 are gone: the server answers code 0
        // The mark for id 3 is sent along with the kept one. With 3 and 4 gone the request fails,
        // so 3 joins the pending list.
        clickIn(1, R.id.expandable_toggle_button);
        waitFor(() -> pending("message_data_changes").contains("3"));
        // With all four messages back, the next mark sends the kept ids together and the pending
        // list empties; ids 4, 3 and 2 all end with state 1.
        seed(seedOf(1, 4));
        clickIn(2, R.id.expandable_toggle_button);
        waitFor(() -> pending("message_data_changes").isEmpty());
        assertEquals("1", server.messageState(4));
        assertEquals("1", server.messageState(3));
        assertEquals("1", server.messageState(2));
    }

    @Test
    public void pullDownReloadsTheFirstPageButNotWhileARowIsExpanding() throws Exception {
        seed(seedOf(1, 2));
        open(2);
        seed(seedOf(1, 3));
        // While isExpanding is set, a pull-down leaves the state RESET and reloads nothing. Once
        // it is cleared, the same drag reloads, and the new id 3 heads the list.
        list.adapter.isExpanding = true;
        drag(300);
        assertEquals(State.RESET, pull.getState());
        list.adapter.isExpanding = false;
        drag(300);
        waitFor(() -> rows() == 3);
        assertEquals("T3", text(row(0), R.id.tv_address));
    }

    @Test
    public void pullUpLoadsTheNextPageOnlyAfterAFullPage() throws Exception {
        seed(seedOf(1, 20));
        // A full first page is 15 rows, and pulling up at the end loads the other 5, with T1 last.
        // The second page had only 5 rows, so a later pull-up stays RESET and loads nothing, even
        // though the server now holds 40.
        open(15);
        scrollToEnd();
        drag(-300);
        waitFor(() -> rows() == 20);
        scrollToEnd();
        assertEquals("T1", text(row(19), R.id.tv_address));
        seed(seedOf(1, 40));
        drag(-300);
        assertEquals(State.RESET, pull.getState());
        settle();
        assertEquals(20, rows());
    }

    @Test
    public void noMessagesShowsTheEmptyViewClearsTheCacheAndPublishOpensThePublishScreen() throws Exception {
        // seedOf(1, 0) yields no messages. The empty view shows, the cache is cleared, the edit
        // button is hidden and a pull-up only toasts.
        seed(seedOf(1, 0));
        open(0);
        waitFor(() -> visibility(R.id.rl_no) == View.VISIBLE);
        assertEquals("", pending("messageData"));
        assertEquals(View.INVISIBLE, visibility(R.id.iv_edit));
        drag(-300);
        assertEquals("没有更多数据!", toast());
        // The publish button brings up the publish screen (et_title_issue), and the empty view
        // goes away.
        click(R.id.btn_release);
        settle();
        assertTrue(a.findViewById(R.id.et_title_issue).isShown());
        assertFalse(a.findViewById(R.id.rl_no).isShown());
    }

    @Test
    public void aRefreshWithMessagesAfterAnEmptyOneHidesTheEmptyView() throws Exception {
        seed(seedOf(1, 0));
        open(0);
        waitFor(() -> visibility(R.id.rl_no) == View.VISIBLE);
        // A pull-down that returns messages hides the empty view and brings the edit button back.
        seed(seedOf(1, 2));
        drag(300);
        waitFor(() -> rows() == 2);
        assertEquals(View.GONE, visibility(R.id.rl_no));
        assertEquals(View.VISIBLE, visibility(R.id.iv_edit));
    }

    @Test
    public void editShowsCheckboxesSelectAllAndDeleteRemovesTheCheckedRows() throws Exception {
        seed(seedOf(1, 3));
        open(3);
        // Edit mode shows the bottom bar and checkboxes. select-all checks every row, and a second
        // click clears them all.
        click(R.id.iv_edit);
        assertEquals(View.VISIBLE, visibility(R.id.ll_bottom));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.cb).getVisibility());
        click(R.id.cb_all);
        assertTrue(checked(0) && checked(2));
        click(R.id.cb_all);
        assertFalse(checked(1));
        // Row 1 is id 2. Deleting it removes it on the server, leaves id 3 unread, ends edit mode
        // and moves T1 up to row 1.
        clickIn(1, R.id.cb);
        click(R.id.btn_delete);
        waitFor(() -> "删除成功".equals(toast()));
        assertNull(server.messageState(2));
        assertEquals("0", server.messageState(3));
        assertEquals(View.GONE, visibility(R.id.ll_bottom));
        assertEquals("T1", text(row(1), R.id.tv_address));
    }

    @Test
    public void afterADeleteAboveAnOpenedRowNoRowShowsOpened() throws Exception {
        seed(seedOf(1, 3));
        open(3);
        // Row 1 (id 2) is opened, then row 0 above it is deleted. Afterwards neither remaining row
        // shows an expanded area, so the open state does not pass to another row.
        clickIn(1, R.id.expandable_toggle_button);
        click(R.id.iv_edit);
        clickIn(0, R.id.cb);
        click(R.id.btn_delete);
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(View.GONE, row(0).findViewById(R.id.expandable).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.expandable).getVisibility());
    }

    @Test
    public void failedDeleteKeepsItsIdsHiddenFromLaterListsAndSendsThemWithTheNext() throws Exception {
        seed(seedOf(1, 3));
        open(3);
        click(R.id.iv_edit);
        clickIn(0, R.id.cb);
        // While offline the delete fails, but id 3 is kept in message_data_deletes and already
        // dropped from the list.
        online(false);
        click(R.id.btn_delete);
        assertEquals("删除失败", toast());
        assertEquals("3", pending("message_data_deletes"));
        assertEquals("T2", text(row(0), R.id.tv_address));
        online(true);
        // The refreshed server list still contains id 3, but it stays hidden: 2 rows remain, with
        // T2 first.
        drag(300);
        waitFor(() -> pull.getState() == State.RESET);
        assertEquals(2, rows());
        assertEquals("T2", text(row(0), R.id.tv_address));
        // The next delete sends id 2 together with the kept id 3, and the pending list empties.
        clickIn(0, R.id.cb);
        click(R.id.btn_delete);
        waitFor(() -> "删除成功".equals(toast()));
        assertNull(server.messageState(3));
        assertNull(server.messageState(2));
        assertEquals("", pending("message_data_deletes"));
    }

    @Test
    public void deletingEveryRowFetchesTheFirstPageAgain() throws Exception {
        // The 16 messages load as one page of 15. Deleting them all empties the list, so the first
        // page is fetched again and returns the remaining one, T1; deleting that one shows the
        // empty view.
        seed(seedOf(1, 16));
        open(15);
        click(R.id.iv_edit);
        click(R.id.cb_all);
        click(R.id.btn_delete);
        waitFor(() -> rows() == 1);
        assertEquals("T1", text(row(0), R.id.tv_address));
        assertNull(server.messageState(16));
        click(R.id.iv_edit);
        click(R.id.cb_all);
        click(R.id.btn_delete);
        waitFor(() -> visibility(R.id.rl_no) == View.VISIBLE);
        assertNull(server.messageState(1));
    }
}
