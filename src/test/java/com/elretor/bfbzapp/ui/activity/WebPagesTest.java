/*
 * Exercises the web-backed screens by calling MyWebView's own client methods directly and reading
 * the WebView shadow's last loaded URL and its goBack and reload counts. Static helpers wrap those
 * calls: started and finished simulate page events, follow asks whether a URL is intercepted, and
 * opened checks the next started activity. signIn seeds the fake server with user 7 and two unread
 * messages and stores that user in ConfigPrefs, which the recharge pages put into their charge
 * URL. Picture and file-chooser tests install lambdas in the screens' static upload callbacks, or
 * in the got array, and then check what the screen wrote back.
 */
package com.elretor.bfbzapp.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.CameraHelper;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.ui.dialog.PhotoPickDialog;
import com.elretor.bfbzapp.widget.MyWebView;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshBase;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshWebView;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The pay pages (RechargeFragment in MainActivity, RechargeActivity, ConfirmPayActivity) and
 * WebActivity/PushActivity, driven through MyWebView's own clients (a WebView loads nothing here).
 */
public class WebPagesTest extends AppTestBase {
    /**
     * These are URL prefixes for the page URLs fed to the clients. Between cases only the trailing
     * page name changes (paytbb, tbbxieyi, tbbpay, tbb), and that name picks the title-bar and
     * interception behaviour.
     */
    static final String APP = "http://app.example/center/union/everyshotapp/";
    static final String PAY = "http://pay.service.example/center/union/everyshotapp/";
    /**
     * This is the expected uniquekey query value. Both charge URLs must carry it along with uid=7
     * from signIn.
     */
    static final String KEY = "3b1e2472d7048a3bf15989128567f31a"; // md5("7demo")
    /**
     * A URL that the confirm-pay page intercepts to leave, either returning home or just
     * finishing.
     */
    static final String ADINDEX = "http://biz1.partner.example/center/union/everyshotapp/adindex";
    /**
     * An outside URL. The recharge pages hand it to ConfirmPayActivity instead of loading it
     * themselves.
     */
    static final String SHOP = "http://shop.example/order?id=1";

    static void started(MyWebView w, String url) { w.myWebViewClient.onPageStarted(w, url, null); }
    static void finished(MyWebView w, String url) { w.myWebViewClient.onPageFinished(w, url); }
    static boolean follow(MyWebView w, String url) { return w.myWebViewClient.shouldOverrideUrlLoading(w, url); }
    /**
     * The error code, description and URL are fixed values; the tests only check the error view
     * this callback brings up.
     */
    static void fail(MyWebView w) { w.myWebViewClient.onReceivedError(w, -2, "down", "http://x.example/"); }
    /**
     * Returns null when nothing has been loaded, which the signed-out and missing-URL tests
     * assert.
     */
    static String loaded(MyWebView w) { return shadowOf(w).getLastLoadedUrl(); }
    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Throws a NullPointerException if nothing was started, so call it only where an intent is
     * expected.
     */
    static Intent opened(Activity a, Class<?> type) {
        Intent next = nextStarted(a);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    static void back(Activity a) {
        // Sends a full press, down then up, so the key reaches whichever half the activity
        // handles.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static void signIn() throws Exception {
        // The two unread messages for user 7 feed the unread badge, which the recharge tab must
        // show as "2".
        seed("{\"users\":[{\"id\":7,\"name\":\"demo\",\"password\":\"p\"}],\"messages\":["
                + "{\"id\":1,\"userid\":7,\"createdate\":\"today\",\"state\":\"0\"},"
                + "{\"id\":2,\"userid\":7,\"createdate\":\"today\",\"state\":\"0\"}]}");
        // The charge URL takes its uid parameter from this pref, so it must be set before the
        // screen starts.
        ConfigPrefs.putString("user_id", "7");
        ConfigPrefs.putString("user_name", "demo");
    }

    MainActivity rechargeTab() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Index 4 is the recharge tab. Idling lets the fragment switch complete before its views
        // are looked up.
        main.switchFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void rechargeTabLoadsChargePageShowsUnreadAndOpensConfirmPay() throws Exception {
        signIn();
        MainActivity main = rechargeTab();
        MyWebView web = main.findViewById(R.id.mwebview_charge);
        assertEquals("http://app.example/login/chkusertocharger?uniquekey=" + KEY + "&uid=7", loaded(web));
        // The badge fills only after the unread count comes back from the fake server, so it is
        // polled.
        waitFor(() -> shown(main, R.id.rl_message_recharge));
        assertTrue(showsText(main.findViewById(R.id.rl_message_recharge), "2"));

        // A tbbpay URL is left to the view (false) and starts nothing. An outside URL is
        // intercepted (true) and forwarded to ConfirmPayActivity with the URL and the jump value
        // "recharge".
        assertFalse(follow(web, APP + "tbbpay?money=100"));
        assertNull(nextStarted(main));
        assertTrue(follow(web, SHOP));
        Intent next = opened(main, ConfirmPayActivity.class);
        assertEquals(SHOP, next.getStringExtra("jump_charge_url"));
        assertEquals("recharge", next.getStringExtra("jump"));
    }

    @Test
    public void rechargeTabSignedOutLoadsNothing() throws Exception {
        // With an empty seed and no user_id stored, the tab shows its toast and never calls
        // loadUrl.
        seed("{}");
        MainActivity main = rechargeTab();
        assertEquals("用户未登入", ShadowToast.getTextOfLatestToast());
        assertNull(loaded(main.findViewById(R.id.mwebview_charge)));
    }

    @Test
    public void rechargeTabTitleBarAndLeftButtonFollowThePage() throws Exception {
        signIn();
        MainActivity main = rechargeTab();
        MyWebView web = main.findViewById(R.id.mwebview_charge);
        View left = main.findViewById(R.id.btn_left_title_charge);
        // On the paytbb page the title bar hides and the loading layout shows; it disappears once
        // the same page finishes.
        started(web, APP + "paytbb");
        assertFalse(shown(main, R.id.rl_top_cz));
        assertTrue(shown(main, R.id.ll_loading_charge));
        finished(web, APP + "paytbb");
        assertFalse(shown(main, R.id.ll_loading_charge));

        // A tbbxieyi page brings the title bar back with the white back arrow and hides the unread
        // badge. The left button then goes back in the view instead of opening the sliding menu.
        started(web, APP + "tbbxieyi");
        assertTrue(shown(main, R.id.rl_top_cz));
        assertEquals(R.mipmap.icon_white_left_arrow, shadowOf(left.getBackground()).getCreatedFromResId());
        assertFalse(shown(main, R.id.rl_message_recharge));
        shadowOf(web).setCanGoBack(true);
        left.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.getSlidingMenu().isMenuShowing());

        // On the tbb page the left button switches to the home icon and opens the sliding menu.
        // The go-back count stays at 1, proving no second goBack happened.
        started(web, APP + "tbb?uniquekey=" + KEY);
        assertEquals(R.mipmap.icon_home_title_left, shadowOf(left.getBackground()).getCreatedFromResId());
        left.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(main.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void rechargeActivityLoadsChargePageAndPassesTheJumpOn() throws Exception {
        signIn();
        // The controller is kept so the lifecycle can be cycled later in the test.
        ActivityController<RechargeActivity> c = Robolectric.buildActivity(RechargeActivity.class,
                new Intent().putExtra("jump", "issue")).setup();
        RechargeActivity a = c.get();
        MyWebView web = a.findViewById(R.id.mwebview_charge_two);
        // RechargeActivity builds its charge URL on the pay host, not the app host that the tab
        // uses.
        String charge = "http://pay.service.example/login/chkusertocharger?uniquekey=" + KEY + "&uid=7";
        assertEquals(charge, loaded(web));
        assertTrue(showsText(a.findViewById(R.id.rl_app_title), "通宝币充值"));
        started(web, PAY + "paytbb");
        assertFalse(shown(a, R.id.rl_app_title));
        started(web, PAY + "tbbxieyi");
        assertTrue(shown(a, R.id.rl_app_title));

        // As in the tab, a tbbpay URL stays in the view and starts nothing.
        assertFalse(follow(web, PAY + "tbbpay"));
        assertNull(nextStarted(a));
        // Blanking the view first proves that the restart loads the charge URL again rather than
        // keeping the last one.
        web.loadUrl("about:blank");
        c.pause().stop().restart().start().resume();
        assertEquals(charge, loaded(web));

        // Forwarding passes this activity's own jump extra, "issue", on to ConfirmPayActivity and
        // finishes RechargeActivity.
        assertTrue(follow(web, SHOP));
        Intent next = opened(a, ConfirmPayActivity.class);
        assertEquals(SHOP, next.getStringExtra("jump_charge_url"));
        assertEquals("issue", next.getStringExtra("jump"));
        assertTrue(a.isFinishing());
    }

    ConfirmPayActivity confirm(String jump) {
        return start(ConfirmPayActivity.class, new Intent().putExtra("jump_charge_url", SHOP).putExtra("jump", jump));
    }

    @Test
    public void confirmPayLoadsTheUrlAndTheAdIndexReturnsHome() {
        // With jump "recharge", ordinary URLs load in place. The ad-index URL is intercepted,
        // starts MainActivity with jump "home" and finishes the screen.
        ConfirmPayActivity a = confirm("recharge");
        MyWebView web = a.findViewById(R.id.mwebview_pay);
        assertEquals(SHOP, loaded(web));
        assertFalse(follow(web, "http://shop.example/paid"));
        assertEquals("http://shop.example/paid", loaded(web));
        assertTrue(follow(web, ADINDEX));
        Intent next = opened(a, MainActivity.class);
        assertEquals("home", next.getStringExtra("jump"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void confirmPayWithoutJumpLeavesWithoutStartingHome() {
        // With no jump extra, the ad-index URL only finishes the screen and starts nothing.
        ConfirmPayActivity a = confirm(null);
        follow(a.findViewById(R.id.mwebview_pay), ADINDEX);
        assertNull(nextStarted(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void confirmPayWithoutUrlSaysTheJumpFailed() {
        // Without a jump_charge_url extra, the screen shows its failure toast and loads nothing.
        ConfirmPayActivity a = start(ConfirmPayActivity.class, new Intent());
        assertEquals("跳转失败", ShadowToast.getTextOfLatestToast());
        assertNull(loaded(a.findViewById(R.id.mwebview_pay)));
    }

    /** Back (the title button or the key) goes back in the view while it can, else leaves. */
    static void backThenLeave(Activity a, MyWebView web, int button) {
        // One title-button click and one back key while canGoBack is true must give exactly two
        // goBack calls and leave the activity open.
        shadowOf(web).setCanGoBack(true);
        a.findViewById(button).performClick();
        back(a);
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        a.findViewById(button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOnRechargeAndConfirmPay() throws Exception {
        signIn();
        RechargeActivity r = start(RechargeActivity.class, new Intent());
        backThenLeave(r, r.findViewById(R.id.mwebview_charge_two), R.id.iv_title_left);
        ConfirmPayActivity c = confirm("recharge");
        backThenLeave(c, c.findViewById(R.id.mwebview_pay), R.id.btn_back_confirmpay);
    }

    /** A load error shows the error layout, which stays over the failed page; 刷新 reloads. */
    static void errorThenRefresh(Activity a, MyWebView web) {
        // The URL is read before the error so the refresh can be checked against it.
        String url = loaded(web);
        fail(web);
        // A page finish right after the error must leave the error layout up; only the finish that
        // follows the refresh hides it.
        finished(web, url);
        assertTrue(shown(a, R.id.vs_error_charge));
        // Blanking the view proves that the refresh loads the original URL again.
        web.loadUrl("about:blank");
        a.findViewById(R.id.btn_refresh).performClick();
        assertEquals(url, loaded(web));
        finished(web, url);
        assertFalse(shown(a, R.id.vs_error_charge));
    }

    @Test
    public void errorAndRefreshOnEachPayPage() throws Exception {
        signIn();
        MainActivity main = rechargeTab();
        errorThenRefresh(main, main.findViewById(R.id.mwebview_charge));
        RechargeActivity r = start(RechargeActivity.class, new Intent());
        errorThenRefresh(r, r.findViewById(R.id.mwebview_charge_two));
        ConfirmPayActivity c = confirm("recharge");
        errorThenRefresh(c, c.findViewById(R.id.mwebview_pay));
    }

    static final String PAGE = "http://news.example/msg/1";
    /**
     * A one-slot holder that callback lambdas write their Uri array into. JUnit builds a new test
     * instance per test, so it starts empty each time.
     */
    final Uri[][] got = new Uri[1][];

    static boolean loading(Activity a) {
        // Searches the whole window for the loading text rather than one view id.
        return showsText(a.getWindow().getDecorView(), "加载中…");
    }

    /** Opens the camera or the album as PhotoPickDialog does, and answers it. */
    static void pick(Activity a, boolean camera, int result, Intent data) {
        if (camera) {
            // Starts the pick through the same helper the dialog uses. receiveResult then returns
            // the result under the request code recorded for that started intent.
            CameraHelper.getInstance(a).openCamera(a, 66);
        } else {
            CameraHelper.getInstance(a).openAlbum(a, 67);
        }
        ShadowActivity s = shadowOf(a);
        s.receiveResult(s.getNextStartedActivityForResult().intent, result, data);
    }

    static PushActivity push() {
        return start(PushActivity.class, new Intent().putExtra("pushUrl", PAGE));
    }

    static MyWebView pushView(PushActivity a) {
        // PushActivity wraps its MyWebView in a PullToRefreshWebView. Loads and clients belong to
        // the inner view, so the tests use that one.
        return ((PullToRefreshWebView) a.findViewById(R.id.webview)).getRefreshableView();
    }

    @Test
    public void pushClickNamingWebActivityOpensItAndItOpensPushActivityWithTheUrl() {
        Application app = RuntimeEnvironment.getApplication();
        UMessage msg = new UMessage();
        msg.activity = WebActivity.class.getName();
        msg.extra.put("pushUrl", PAGE);
        // The click is handled from the application context, so the started intent must carry
        // FLAG_ACTIVITY_NEW_TASK, which such a start needs.
        PushAgent.getInstance(app).handleNotificationClick(app, msg);
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), click.getComponent().getClassName());
        assertTrue((click.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // WebActivity, started with the click intent, forwards pushUrl to PushActivity.
        WebActivity a = start(WebActivity.class, click);
        assertEquals(PAGE, opened(a, PushActivity.class).getStringExtra("pushUrl"));
    }

    /** A load error shows the screen's error view; 刷新 reloads the page and hides it. */
    static void errorThenReload(Activity a, MyWebView web) {
        // The loop runs twice, so the reload count must read 1 and then 2. This shows that each
        // refresh reloads once and that the error view can return after being hidden.
        for (int i = 1; i <= 2; i++) {
            fail(web);
            assertTrue(showsText(a.getWindow().getDecorView(), "页面加载失败，请检查网络"));
            a.findViewById(R.id.btn_refresh).performClick();
            assertEquals(i, shadowOf(web).getReloadInvocations());
            assertFalse(showsText(a.getWindow().getDecorView(), "页面加载失败，请检查网络"));
        }
    }

    @Test
    public void errorAndRefreshOnWebAndPushPages() {
        WebActivity w = start(WebActivity.class, new Intent());
        errorThenReload(w, w.findViewById(R.id.webview));
        PushActivity p = push();
        errorThenReload(p, pushView(p));
    }

    @Test
    public void aPagesFileRequestOpensThePickerWhoseAlbumOrCancelAnswersThePage() {
        WebActivity w = start(WebActivity.class, new Intent());
        MyWebView web = w.findViewById(R.id.webview);
        // onShowFileChooser returns true and shows a PhotoPickDialog. Its btn_two starts an album
        // pick, and an OK result with a data Uri reaches the page as a one-element array.
        assertTrue(web.myChromeClient.onShowFileChooser(web, v -> got[0] = v, null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PhotoPickDialog && dialog.isShowing());
        dialog.findViewById(R.id.btn_two).performClick();
        Uri album = Uri.parse("content://media/external/images/media/5");
        ShadowActivity s = shadowOf(w);
        s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(album));
        assertArrayEquals(new Uri[] {album}, got[0]);

        PushActivity p = push();
        // The slot starts as Uri.EMPTY, so a null in it shows that the cancel delivered an answer.
        Uri[] one = {Uri.EMPTY};
        pushView(p).myChromeClient.openFileChooser(v -> one[0] = v);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertNull(one[0]);
        // Cancelling must also clear the static callback.
        assertNull(PushActivity.fileCallback);
    }

    @Test
    public void aNewWindowOpensOverThePageAndTheBackKeyHidesIt() {
        WebActivity a = start(WebActivity.class, new Intent());
        MyWebView web = a.findViewById(R.id.webview);
        // A new window is handed back through the WebViewTransport in the message. The client must
        // put its new view there and add it to rl_content.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web.myChromeClient.onCreateWindow(web, false, true, msg));
        MyWebView window = web.myChromeClient.newWebView;
        assertSame(window, transport.getWebView());
        assertSame(a.findViewById(R.id.rl_content), window.getParent());
        assertTrue(window.isShown());
        // The first back key hides the new window; only the second one reaches the exit prompt.
        back(a);
        assertEquals(View.GONE, window.getVisibility());
        back(a);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webActivityLoadsTheActionUrlOfANewIntent() {
        // The plain starting intent opens nothing. A later intent carrying actionurl is loaded
        // into the existing view.
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, new Intent()).setup();
        assertNull(nextStarted(c.get()));
        c.newIntent(new Intent().putExtra("actionurl", PAGE));
        assertEquals(PAGE, loaded(c.get().findViewById(R.id.webview)));
    }

    @Test
    public void webActivityBackGoesBackElseExitsOnTheSecondPress() throws Exception {
        WebActivity a = start(WebActivity.class, new Intent());
        MyWebView web = a.findViewById(R.id.webview);
        // Keys other than back are not consumed.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(web).setCanGoBack(true);
        back(a);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // When the view cannot go back, the first press only shows the exit prompt. A second press
        // after it finishes the activity.
        back(a);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        Thread.sleep(200);
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aDownloadNoAppCanOpenOnlySaysSo() {
        WebActivity a = start(WebActivity.class, new Intent());
        // checkActivities makes startActivity fail for intents that no activity resolves. The
        // download listener's intent for the x-none scheme therefore lands in the toast branch.
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf((WebView) a.findViewById(R.id.webview)).getDownloadListener()
                .onDownloadStart("x-none://file.bin", "", "", "application/x-none", 1);
        assertEquals("没有可以打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webActivityHandsCameraAndAlbumPicturesToThePage() {
        WebActivity a = start(WebActivity.class, new Intent());
        // The array callback receives the camera photo as the helper's photo Uri. The single-Uri
        // callback receives the album data Uri and is cleared afterwards.
        WebActivity.uploadCallbackArray = v -> got[0] = v;
        pick(a, true, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {CameraHelper.getInstance(a).getPhotoUri()}, got[0]);

        Uri album = Uri.parse("content://media/external/images/media/5");
        WebActivity.uploadCallback = v -> got[0] = new Uri[] {v};
        pick(a, false, Activity.RESULT_OK, new Intent().setData(album));
        assertArrayEquals(new Uri[] {album}, got[0]);
        assertNull(WebActivity.uploadCallback);
    }

    @Test
    public void cancelledPicksReachThePageAsNull() {
        WebActivity w = start(WebActivity.class, new Intent());
        // The slot is preset to an empty array, so a null proves the cancelled camera pick was
        // delivered.
        got[0] = new Uri[0];
        WebActivity.uploadCallbackArray = v -> got[0] = v;
        pick(w, true, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);

        PushActivity p = push();
        Uri[] one = {Uri.EMPTY};
        PushActivity.fileCallback = v -> one[0] = v;
        // For PushActivity, a cancelled album pick delivers null to the single callback and clears
        // it.
        pick(p, false, Activity.RESULT_CANCELED, null);
        assertNull(one[0]);
        assertNull(PushActivity.fileCallback);
    }

    @Test
    public void pushActivityLoadsThePushUrlAfterItsDelayAndShowsLoadingWhilePagesStart() {
        PushActivity a = push();
        MyWebView web = pushView(a);
        assertNull(loaded(web));
        // The push URL is loaded only after a posted delay, and 100 ms of looper time is enough to
        // release it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(PAGE, loaded(web));

        started(web, PAGE);
        assertTrue(loading(a));
        finished(web, PAGE);
        assertFalse(loading(a));
    }

    @Test
    public void pushActivityCannotBePulled() {
        PushActivity a = push();
        PullToRefreshWebView refresh = a.findViewById(R.id.webview);
        // A 250 px downward drag is sent as down, move and up. The state must stay RESET
        // throughout, and page starts must still show the loading text afterwards.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertEquals(PullToRefreshBase.State.RESET, refresh.getState());
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        assertEquals(PullToRefreshBase.State.RESET, refresh.getState());
        MyWebView web = pushView(a);
        started(web, PAGE);
        assertTrue(loading(a));
    }

    @Test
    public void pushActivityPicturesAndBack() {
        PushActivity a = push();
        // The array form, fileCallbacks, receives the helper's photo Uri after a camera pick.
        PushActivity.fileCallbacks = v -> got[0] = v;
        pick(a, true, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {CameraHelper.getInstance(a).getPhotoUri()}, got[0]);

        MyWebView web = pushView(a);
        shadowOf(web).setCanGoBack(true);
        back(a);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        back(a);
        assertTrue(a.isFinishing());
    }
}
