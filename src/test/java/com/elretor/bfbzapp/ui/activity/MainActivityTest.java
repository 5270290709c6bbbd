/*
 * Covers MainActivity's home page, side menu, back-key exit and new-intent jumps, plus
 * notification clicks, the default crash handler, the agreement page and the guide button.
 * seedJson builds the server data, signIn writes the preferences a signed-in user leaves, and
 * openMain keeps the ActivityController so tests can deliver new intents. Screens are told apart
 * by which title-bar button is shown, and notification clicks go through PushAgent on the
 * application context and come back as the intent the application started.
 */
package com.elretor.bfbzapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.widget.MyWebView;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One push agent for the application, whose alias set shows whether the signed-in account is
     * bound.
     */
    private final PushAgent push = PushAgent.getInstance(app);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** User 7 (balance in hundredths) with the given ads and unread messages. */
    private static String seedJson(long balance, String ads, int unread) {
        StringBuilder messages = new StringBuilder();
        for (int i = 1; i <= unread; i++) {
            // Every message has state "0", and ids run from 1 to unread.
            messages.append(i > 1 ? "," : "").append("{\"id\":").append(i)
                    .append(",\"userid\":7,\"title\":\"t\",\"createdate\":\"today\",\"state\":\"0\"}");
        }
        return "{\"users\":[{\"id\":7,\"name\":\"acme\",\"password\":\"pw1\",\"headImage\":\"head.png\",\"balance\":" + balance
                + "}],\"sites\":[{\"id\":3,\"name\":\"S3\",\"industryId\":1},{\"id\":4,\"name\":\"S4\",\"industryId\":1}],"
                + "\"ads\":[" + ads + "],\"messages\":[" + messages + "]}";
    }

    /**
     * Ad 1 is issued 2 times on S3 and 3 times on S4, ad 2 once on S3, which the home page totals
     * to 6.
     */
    private static final String TWO_ADS = "{\"id\":1,\"userid\":7,\"title\":\"A\",\"sites\":[{\"siteId\":3,"
            + "\"issues\":2},{\"siteId\":4,\"issues\":3}]},{\"id\":2,\"userid\":7,\"title\":\"B\","
            + "\"sites\":[{\"siteId\":3,\"issues\":1}]}";

    private void signIn() {
        ConfigPrefs.putString("user_id", "7");
        ConfigPrefs.putString("user_name", "Acme Co");
        // Assumes the base URL ends in webservice/, so the avatar URL points at the copied
        // head.png.
        ConfigPrefs.putString("user_head", server.baseUrl().replace("webservice/", "files/head.png"));
        ConfigPrefs.putString("account_bak", "acme");
        ConfigPrefs.putBoolean("isLogined", true);
    }

    private void openMain(String json) throws Exception {
        seed(json);
        signIn();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = controller.get();
        // The home load is done once the balance leaves "0" or the no-ad layout shows; a seed with
        // zero balance and some ads would never meet this.
        waitFor(() -> !text(R.id.tv_balance).equals("0") || shown(R.id.rl_no_ad));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main.findViewById(id).isShown();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsAdsBalanceTotalsAndUnread() throws Exception {
        // 123450 hundredths show as "1234.5".
        openMain(seedJson(123450, TWO_ADS, 3));
        assertTrue(shown(R.id.rl_1));
        assertFalse(shown(R.id.rl_no_ad));
        assertEquals("2", text(R.id.tv_ad));
        assertEquals("2", ConfigPrefs.getString("issue_ad_count", ""));
        assertEquals(main.getResources().getColor(R.color.blue),
                ((ColorDrawable) main.findViewById(R.id.ll_top).getBackground()).getColor());
        assertEquals("1234.5", text(R.id.tv_balance));
        assertEquals("2", text(R.id.tv_consumption));
        assertEquals("6", text(R.id.tv_show));
        waitFor(() -> shown(R.id.rl_message));
        assertEquals("3", text(R.id.tv_message_count));
        assertEquals(View.VISIBLE,
                main.findViewById(R.id.iv_hava_message_slidingmenu).getVisibility());
    }

    @Test
    public void homeWithoutAdsBalanceAndOver99Unread() throws Exception {
        // More than 99 unread show as "99+", and with no ads issue_ad_count stays empty.
        openMain(seedJson(0, "", 120));
        assertTrue(shown(R.id.rl_no_ad));
        assertFalse(shown(R.id.rl_1));
        assertEquals(main.getResources().getColor(R.color.home_gray),
                ((ColorDrawable) main.findViewById(R.id.ll_top).getBackground()).getColor());
        assertEquals("", ConfigPrefs.getString("issue_ad_count", ""));
        assertEquals("0", text(R.id.tv_balance));
        waitFor(() -> shown(R.id.rl_message));
        assertEquals("99+", text(R.id.tv_message_count));
    }

    @Test
    public void menuOpensEachScreenClosesAndHiddenScreensReload() throws Exception {
        openMain(seedJson(100, TWO_ADS, 2));
        waitFor(() -> shown(R.id.rl_message));
        // btn_item5 is visible only while the side menu is open.
        assertFalse(shown(R.id.btn_item5));
        click(R.id.btn_left_title_home);
        assertTrue(shown(R.id.btn_item5));
        main.toggleMenu();
        assertFalse(shown(R.id.btn_item5));
        // Each pair is a menu item and the title-bar button of the screen it opens; after each,
        // the home title and the open menu must both be gone.
        int[][] items = {{R.id.btn_item2, R.id.btn_left_slidingmenu_}, {R.id.btn_item3, R.id.btn_left_title_record},
                {R.id.btn_item1, R.id.btn_left_title_issue}, {R.id.btn_item4, R.id.btn_left_title_charge},
                {R.id.layout_item6, R.id.ib_back}};
        for (int[] item : items) {
            main.toggleMenu();
            click(item[0]);
            waitFor(() -> shown(item[1]));
            assertFalse(shown(R.id.btn_left_title_home));
            assertFalse(shown(R.id.btn_item5));
        }
        // Reseeded with 500 and no unread so the return home is seen to reload: "5.0" and the
        // message badge gone.
        seed(seedJson(500, TWO_ADS, 0));
        main.toggleMenu();
        click(R.id.btn_item5);
        assertTrue(shown(R.id.btn_left_title_home));
        assertFalse(shown(R.id.ib_back));
        waitFor(() -> text(R.id.tv_balance).equals("5.0") && !shown(R.id.rl_message));
        assertEquals(View.GONE, main.findViewById(R.id.iv_hava_message_slidingmenu).getVisibility());
    }

    @Test
    public void homeButtons() throws Exception {
        openMain(seedJson(100, TWO_ADS, 0));
        click(R.id.btn_charge_h);
        Intent recharge = nextStarted(main);
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        // Recharge learns through jump that it was opened from home.
        assertEquals("home", recharge.getStringExtra("jump"));
        click(R.id.btn_all_ad);
        waitFor(() -> shown(R.id.btn_left_slidingmenu_));
        click(R.id.btn_left_slidingmenu_);
        assertTrue(shown(R.id.btn_left_title_home));
        assertFalse(shown(R.id.btn_item5));
        click(R.id.rl_release);
        assertTrue(shown(R.id.btn_left_title_issue));
        click(R.id.btn_left_title_issue);
        assertTrue(shown(R.id.btn_left_title_home));
        assertFalse(shown(R.id.btn_item5));
    }

    @Test
    public void newIntentJumps() throws Exception {
        openMain(seedJson(100, "", 0));
        String[] jumps = {"issue", "recharge", "message", "home"};
        int[] screens = {R.id.btn_left_title_issue, R.id.btn_left_title_charge, R.id.ib_back,
                R.id.btn_left_title_home};
        for (int i = 0; i < jumps.length; i++) {
            // Each new intent's jump switches main to its screen, identified by the matching
            // button in screens.
            controller.newIntent(new Intent().putExtra("jump", jumps[i]));
            waitFor(() -> true);
            assertTrue(jumps[i], shown(screens[i]));
        }
    }

    @Test
    public void backTwiceWithinASecondExitsAndUnbinds() throws Exception {
        openMain(seedJson(100, "", 0));
        waitFor(() -> push.getAliases().contains("acme"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The first press only shows the toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // 1300 ms later the second press counts as a first press again, since more than a second
        // has passed.
        Thread.sleep(1300);
        ShadowToast.reset();
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 100 ms after that, the third press finishes main and the alias is then removed.
        Thread.sleep(100);
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
        waitFor(() -> !push.getAliases().contains("acme"));
    }

    @Test
    public void menuShowsTheUserAndLogsOut() throws Exception {
        openMain(seedJson(100, "", 0));
        assertEquals("Acme Co", text(R.id.tv_name));
        ImageView avatar = main.findViewById(R.id.iv_photo);
        // The avatar is loaded from the user_head URL, so the wait is for its decoded picture of
        // width 16.
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
        waitFor(() -> push.getAliases().contains("acme"));
        // Set before logout to see that logout keeps it false and leaves account_bak in place.
        ConfigPrefs.putBoolean("is_remember_account", false);
        main.toggleMenu();
        click(R.id.btn_logout_sl);
        assertEquals(LoginActivity.class.getName(), nextStartedClass(main));
        assertTrue(main.isFinishing());
        assertEquals("", ConfigPrefs.getString("user_id", ""));
        assertFalse(ConfigPrefs.getBoolean("isLogined", false));
        assertEquals("acme", ConfigPrefs.getString("account_bak", ""));
        assertFalse(ConfigPrefs.getBoolean("is_remember_account", true));
        waitFor(() -> !push.getAliases().contains("acme"));
    }

    @Test
    public void afterLogoutTheNextStartOpensLoginNotTheGuide() throws Exception {
        openMain(seedJson(100, "", 0));
        ConfigPrefs.putBoolean("isFirst", false);
        main.toggleMenu();
        click(R.id.btn_logout_sl);
        // Drains the LoginActivity intent from logout, so the check below sees only what the
        // splash starts.
        nextStarted(main);
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Two seconds of looper time covers the splash screen's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), nextStartedClass(splash));
    }

    private Intent click(UMessage msg) {
        push.handleNotificationClick(app, msg);
        // null when the click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, String jump, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(jump, intent.getStringExtra("jump"));
    }

    @Test
    public void notificationClickWithMainOpenShowsMessages() throws Exception {
        openMain(seedJson(100, "", 0));
        // With main open the click starts nothing, and main switches to the message screen
        // instead.
        assertNull(click(new UMessage()));
        waitFor(() -> shown(R.id.ib_back));
        ConfigPrefs.putBoolean("isLogined", false);
        // Once signed out, the same click goes through SplashActivity with jump "message".
        assertOpens(SplashActivity.class, "message", click(new UMessage()));
    }

    @Test
    public void notificationClickBranches() {
        UMessage open = new UMessage();
        open.extra.put("open_message", "ok");
        // With no activity open, an open_message click goes to SplashActivity while signed out.
        assertOpens(SplashActivity.class, "message", click(open));
        Activity other = start(AgreementActivity.class, new Intent());
        // With another activity open, a plain click starts nothing.
        assertNull(click(new UMessage()));
        assertOpens(SplashActivity.class, "message", click(open));
        ConfigPrefs.putBoolean("isLogined", true);
        // Signed in, the click opens MainActivity directly; a message with custom content does
        // too.
        assertOpens(MainActivity.class, "message", click(open));
        UMessage custom = new UMessage();
        custom.custom = "go";
        assertOpens(MainActivity.class, "message", click(custom));

        // The default handler shows a toast and finishes the activity that is still open.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException());
        assertEquals("程序出错了", ShadowToast.getTextOfLatestToast());
        assertTrue(other.isFinishing());
    }

    @Test
    public void agreementShowsItsPageAndBackCloses() throws Exception {
        AgreementActivity agreement = start(AgreementActivity.class, new Intent());
        MyWebView web = agreement.findViewById(R.id.webview);
        assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());
        // read returns -1 for an empty stream, so a positive first byte shows the asset has
        // content.
        assertTrue(app.getAssets().open("agreement.html").read() > 0);
        agreement.findViewById(R.id.btn_back).performClick();
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void guideButtonWhenSignedInOpensMain() {
        // Signed in, the guide's start button skips login and opens MainActivity.
        ConfigPrefs.putBoolean("isLogined", true);
        UserGuideActivity guide = start(UserGuideActivity.class, new Intent());
        guide.findViewById(R.id.btn_guide_start).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedClass(guide));
    }
}
