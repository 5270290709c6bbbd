/*
 * Drives the two-step ad publishing flow under Robolectric against seeded server data. It covers
 * the publish tab of MainActivity, the product and site pickers that tab starts for a result, the
 * search screen those pickers start, the second step that takes two pictures and publishes, and
 * the finish screen. A picker is run by starting it with the starter's request intent and acting
 * in it; hand then passes its result code and intent back to the starter. Every click is followed
 * by draining the main looper, and anything loaded from the server is awaited with waitFor before
 * asserting. Stored balances are in hundredths: the seeded 5000 shows as 50.0, and a cost of 30
 * removes 3000.
 */
package com.elretor.bfbzapp.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.entities.AdReleaseFinishDown;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.ui.dialog.ChargeHintDialog;
import com.elretor.bfbzapp.ui.dialog.SelectDialog;
import com.elretor.bfbzapp.widget.refresh.PullToRefreshListView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Publishing an ad: step 1 with its product and site choice, step 2, the result screen. */
public class ReleaseAdTest extends AppTestBase {
    /**
     * Ids of the two lists on the site picker. box compares against SITES to choose which checkbox
     * id to look up in a row, so any other list id is treated as the industry list.
     */
    private static final int SITES = R.id.select_web_site_listview, INDUSTRIES = R.id.select_web_site_listview_industrys;

    /**
     * Seeds 16 biscuit products in category 1 and two clothing products in category 2, so the
     * product list has one full page of 15 and a second page of 3. It also seeds four sites whose
     * costs of 20, 20, 10 and 15 are set against a balance of 50.0.
     */
    @Before
    public void signIn() throws Exception {
        StringBuilder products = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            products.append("{\"id\":" + i + ",\"name\":\"饼干" + i + "\",\"categoryId\":1,\"pic\":\"product.png\"},");
        }
        seed("{\"users\":[{\"id\":7,\"name\":\"demo\",\"password\":\"p\",\"balance\":5000}],"
                + "\"productCategories\":[{\"id\":1,\"name\":\"食品\"},{\"id\":2,\"name\":\"服装\"}],\"products\":["
                + products + "{\"id\":17,\"name\":\"衬衫\",\"categoryId\":2},{\"id\":18,\"name\":\"长裤\",\"categoryId\":2}],"
                + "\"industries\":[{\"id\":1,\"name\":\"新闻\"},{\"id\":2,\"name\":\"购物\"}],"
                + "\"sites\":[{\"id\":3,\"name\":\"甲站\",\"industryId\":1,\"cost\":20},"
                + "{\"id\":5,\"name\":\"乙站\",\"industryId\":1,\"cost\":20},"
                + "{\"id\":6,\"name\":\"丙站\",\"industryId\":2,\"cost\":10},"
                + "{\"id\":8,\"name\":\"丁站\",\"industryId\":2,\"cost\":15}]}");
        // Marks user 7, the seeded account, as signed in before any screen starts.
        ConfigPrefs.putString("user_id", "7");
        ConfigPrefs.putString("user_name", "demo");
    }

    /**
     * Runs every task queued on the main looper so that posted UI work finishes before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks and then drains the looper, so effects posted by the click handler are visible to the
     * caller.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Takes the next activity started for a result off the shadow's queue, so two calls see two
     * different starts. It returns null when none is left.
     */
    private static IntentForResult forResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void hand(Activity to, IntentForResult req, Activity from) {
        // The original request intent carries the request code, so the starter sees the same code
        // it used, e.g. 1000 for products.
        shadowOf(to).receiveResult(req.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** The checkbox of the shown site or industry row that holds the name. */
    private static CheckBox box(Activity a, int list, String name) {
        // Drains first so the adapter's rows are laid out. Only attached children are scanned, so
        // a row outside the shown area is reported as missing.
        idle();
        ListView lv = (ListView) a.findViewById(list);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (showsText(lv.getChildAt(i), name)) {
                return (CheckBox) lv.getChildAt(i).findViewById(list == SITES
                        ? R.id.cb_select_web_site_list : R.id.cb_select_web_industry_list);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void check(Activity a, int list, String name) {
        box(a, list, name).performClick();
        idle();
    }

    private static SelectWebSiteActivity sites(Intent intent) throws Exception {
        SelectWebSiteActivity s = start(SelectWebSiteActivity.class, intent);
        // Waits until both the last site 丁站 and the balance 50.0 are on screen, because the tests
        // compare chosen costs with that balance.
        waitFor(() -> showsText(s.findViewById(SITES), "丁站") && text(s, R.id.balance_tv).equals("50.0"));
        return s;
    }

    private static ListView products(SelectProductActivity p) {
        return ((PullToRefreshListView) p.findViewById(R.id.lv_select_product)).getRefreshableView();
    }

    /**
     * Returns -1 until an adapter exists, and otherwise the count less one row that is not a
     * product. That gives 15 for the first page, and position 2 selects 饼干2.
     */
    private static int rows(SelectProductActivity p) {
        // the adapter is set when the first page arrives
        return products(p).getAdapter() == null ? -1 : products(p).getAdapter().getCount() - 1;
    }

    /** Opens the search screen's filter dialog (once its labels are there) and picks a row. */
    private static void pick(SearchActivity q, int index) throws Exception {
        // Clicking is retried on each poll, because a click before the labels load opens no
        // SelectDialog.
        waitFor(() -> {
            q.findViewById(R.id.ll_one_search).performClick();
            return ShadowDialog.getLatestDialog() instanceof SelectDialog;
        });
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).performItemClick(null, index, index);
        idle();
    }

    private static MainActivity publishScreen() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Index 3 shows the publish form holding btn_next_issue; draining attaches it before use.
        main.switchFragment(3);
        idle();
        return main;
    }

    /**
     * Clicks next and checks which missing field the step names. The toasts come in a fixed order:
     * product, site, title, description.
     */
    private static void next(MainActivity main, String toast) {
        click(main, R.id.btn_next_issue);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStepNamesWhatIsMissingThenHandsAllToSecondStep() throws Exception {
        MainActivity main = publishScreen();
        // With nothing filled in, next names the product first, and the site row refuses to open
        // until a product is chosen.
        next(main, "请选择产品");
        click(main, R.id.rl_web_site_issue);
        assertEquals("请先选择产品", ShadowToast.getTextOfLatestToast());
        click(main, R.id.rl_product_issue);
        IntentForResult req = forResult(main);
        // Products are requested with code 1000 and sites with 1001, and hand reuses the same
        // intent to return each result under its code.
        assertEquals(1000, req.requestCode);
        SelectProductActivity product = start(SelectProductActivity.class, req.intent);
        // Waits for the first page of 15 products, then picks position 2, which is 饼干2 because
        // position 0 is not a product row.
        waitFor(() -> rows(product) == 15);
        products(product).performItemClick(null, 2, 2);
        hand(main, req, product);
        assertEquals("饼干2", text(main, R.id.tv_product_issue));
        ImageView pic = (ImageView) main.findViewById(R.id.iv_product_issue);
        // The product picture loads asynchronously, so it is awaited before going on.
        waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);
        next(main, "请选择网站");

        click(main, R.id.rl_web_site_issue);
        req = forResult(main);
        assertEquals(1001, req.requestCode);
        SelectWebSiteActivity site = sites(req.intent);
        // 甲站 costs 20 and 丙站 costs 10, giving the total 30 and the ids 3,6 expected below.
        check(site, SITES, "甲站");
        check(site, SITES, "丙站");
        click(site, R.id.select_web_site_sure_btn);
        hand(main, req, site);
        next(main, "请输入广告标题");
        type(main, R.id.et_title_issue, "新品");
        next(main, "请输入广告描述");
        type(main, R.id.et_describe_issue, "好吃");
        // Toggling auto-publish makes isautoissue 1 in the extras.
        click(main, R.id.tb_auto_issue);
        // The pickers started earlier stay in the started-activity queue; clearing it makes
        // nextStarted return the second step.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.btn_next_issue);
        Intent next = nextStarted(main);
        assertEquals(ReleaseAdSecondStepActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3,6 2 饼干2 新品 好吃 1 30", String.join(" ", next.getStringExtra("webID"),
                next.getStringExtra("productid"), next.getStringExtra("productName"), next.getStringExtra("title"),
                next.getStringExtra("describe"), "" + next.getIntExtra("isautoissue", 0),
                "" + next.getIntExtra("issue_need_money", 0)));
    }

    @Test
    public void productListPagesAndSearchesByCategoryAndKeyword() throws Exception {
        SelectProductActivity p = start(SelectProductActivity.class, new Intent());
        PullToRefreshListView pull = (PullToRefreshListView) p.findViewById(R.id.lv_select_product);
        // The first page holds 15 of the 18 seeded products.
        waitFor(() -> rows(p) == 15);
        // Child 1 is the first product row; its picture is awaited until it is decoded as a bitmap
        // 16 pixels wide.
        ImageView pic = (ImageView) products(p).getChildAt(1).findViewById(R.id.product_list_iv);
        waitFor(() -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 16);
        // Pulling up appends the second page of 3, for 18 in all. setRefreshing reloads from the
        // first page, dropping back to 15, and a second pull-up appends again.
        p.onPullUpToRefresh(pull);
        waitFor(() -> rows(p) == 18);
        pull.setRefreshing();
        waitFor(() -> rows(p) == 15);
        p.onPullUpToRefresh(pull);
        waitFor(() -> rows(p) == 18);

        click(p, R.id.iv_title_search);
        IntentForResult req = forResult(p);
        // The picker tells the search screen through search_flag that it came from product
        // selection.
        assertEquals("select_product", req.intent.getStringExtra("search_flag"));
        SearchActivity q = start(SearchActivity.class, req.intent);
        // Filter index 1 picks the second category, 服装. Keyword 衫 then matches only 衬衫, since 长裤
        // does not contain it, giving one row.
        pick(q, 1);
        assertEquals("服装", text(q, R.id.tv_one_down));
        type(q, R.id.et_search_keyword, "衫");
        click(q, R.id.btn_search);
        hand(p, req, q);
        waitFor(() -> rows(p) == 1);
        assertEquals("搜索结果", text(p, R.id.tv_title_middle));
        assertTrue(showsText(pull, "衬衫"));

        // The left title button leaves the search results and reloads the full first page under
        // the normal title.
        click(p, R.id.iv_title_left);
        waitFor(() -> rows(p) == 15);
        assertEquals("选择产品", text(p, R.id.tv_title_middle));
    }

    @Test
    public void sitesChosenByIndustryAndSearchAreReturnedWithTheirCost() throws Exception {
        // Category 1 is passed as the product's category, yet all four sites are listed, since
        // sites waits for 丁站.
        SelectWebSiteActivity s = sites(new Intent().putExtra("productCategory", "1"));
        // Checking the industry 新闻 on the industry tab checks its sites 甲站 and 乙站, which the site
        // tab then shows as checked.
        click(s, R.id.trade_rb);
        check(s, INDUSTRIES, "新闻");
        click(s, R.id.web_site_rb);
        assertTrue(box(s, SITES, "乙站").isChecked());

        click(s, R.id.iv_title_search);
        IntentForResult req = forResult(s);
        SearchActivity q = start(SearchActivity.class, req.intent);
        // Filter index 1 plus keyword 丙 narrows the site list to 丙站 alone.
        pick(q, 1);
        type(q, R.id.et_search_keyword, "丙");
        click(q, R.id.btn_search);
        hand(s, req, q);
        waitFor(() -> showsText(s.findViewById(SITES), "丙站") && !showsText(s.findViewById(SITES), "丁站"));
        assertEquals("搜索结果", text(s, R.id.tv_title_middle));
        assertFalse(((CheckBox) s.findViewById(R.id.select_web_site_all_cb)).isChecked());
        // Checking 丙站 adds to the choices made before the search. The result therefore holds 甲站,
        // 乙站 and 丙站, costing 20 + 20 + 10 = 50, exactly the balance.
        check(s, SITES, "丙站");
        click(s, R.id.select_web_site_sure_btn);
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(3, ((List<?>) result.getSerializableExtra("listData")).size());
        assertEquals(50, result.getIntExtra("issue_need_money", 0));
    }

    /**
     * Asserts that the latest dialog is a showing recharge hint, then dismisses it. A later call
     * therefore fails unless a new refusal shows a new hint.
     */
    private static void dismissHint() {
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof ChargeHintDialog && hint.isShowing());
        hint.dismiss();
    }

    @Test
    public void checksPastTheBalanceShowTheRechargeHint() throws Exception {
        SelectWebSiteActivity s = sites(new Intent().putExtra("productCategory", "1"));
        // Confirming with nothing chosen is refused with a toast.
        click(s, R.id.select_web_site_sure_btn);
        assertEquals("请先选择网站", ShadowToast.getTextOfLatestToast());
        // 甲站 and 乙站 make 40. Adding 丁站 at 15 would make 55, more than the balance of 50, so its
        // box is left unchecked and the recharge hint opens.
        check(s, SITES, "甲站");
        check(s, SITES, "乙站");
        check(s, SITES, "丁站");
        assertFalse(box(s, SITES, "丁站").isChecked());
        dismissHint();
        // Select-all would cost 65 and is refused the same way.
        click(s, R.id.select_web_site_all_cb);
        assertFalse(((CheckBox) s.findViewById(R.id.select_web_site_all_cb)).isChecked());
        dismissHint();
        // The industry 购物 would add 丙站 and 丁站, 25 more, for 65 again. It stays unchecked, and the
        // hint's charge row opens RechargeActivity.
        click(s, R.id.trade_rb);
        check(s, INDUSTRIES, "购物");
        assertFalse(box(s, INDUSTRIES, "购物").isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_charge_dialog).performClick();
        assertEquals(RechargeActivity.class.getName(), nextStartedClass(s));
        // The refused choices leave the accepted 40 intact.
        click(s, R.id.select_web_site_sure_btn);
        assertEquals(40, shadowOf(s).getResultIntent().getIntExtra("issue_need_money", 0));
    }

    /**
     * Starts the second step with the extras the first step produces for 甲站 and 丙站, with need as
     * the total cost.
     */
    private static ReleaseAdSecondStepActivity stepTwo(int need) {
        return start(ReleaseAdSecondStepActivity.class, new Intent().putExtra("webID", "3,6")
                .putExtra("productid", "2").putExtra("productName", "饼干2").putExtra("title", "新品")
                .putExtra("describe", "好吃").putExtra("isautoissue", 1).putExtra("issue_need_money", need));
    }

    /**
     * Writes a 40 by 20 PNG at f, creating its parent folders first.
     */
    private static void writeImage(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Picks the square picture from the album, then the rectangle one with the camera and crop. */
    private static void pickBoth(ReleaseAdSecondStepActivity a) throws Exception {
        // Publishing stays disabled until both pictures are set; one alone does not enable it.
        assertFalse(a.findViewById(R.id.btn_issue).isEnabled());
        click(a, R.id.iv_issue_square);
        // btn_two in the chooser dialog opens the album; the reply carries the file's Uri as its
        // data.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_two).performClick();
        IntentForResult req = forResult(a);
        File album = new File(a.getFilesDir(), "album.png");
        writeImage(album);
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        assertFalse(a.findViewById(R.id.btn_issue).isEnabled());

        click(a, R.id.iv_issue_rectangle);
        // btn_one opens the camera; this first camera reply is cancelled with no data.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_one).performClick();
        shadowOf(a).receiveResult(forResult(a).intent, Activity.RESULT_CANCELED, null);
        assertNull(forResult(a)); // a cancelled photo starts no crop
        click(a, R.id.iv_issue_rectangle);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_one).performClick();
        req = forResult(a);
        // The camera writes to the Uri given in EXTRA_OUTPUT, so a picture is written at that path
        // before the OK reply.
        writeImage(new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent());
        // An OK photo starts a crop request with aspectX 300, and the crop's OK reply completes
        // the rectangle picture.
        req = forResult(a);
        assertEquals("com.android.camera.action.CROP", req.intent.getAction());
        assertEquals(300, req.intent.getIntExtra("aspectX", 0));
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent());
        // Clears the picker starts so that the publishing tests' nextStarted sees only what
        // publishing starts.
        shadowOf(a).clearNextStartedActivities();
        assertTrue(a.findViewById(R.id.btn_issue).isEnabled());
    }

    @Test
    public void secondStepUploadsBothPicturesAndPublishes() throws Exception {
        ReleaseAdSecondStepActivity a = stepTwo(30);
        pickBoth(a);
        click(a, R.id.btn_issue);
        // Publishing runs asynchronously, so the start of the finish screen is awaited.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent fin = nextStarted(a);
        assertEquals(ReleaseAdFinishActivity.class.getName(), fin.getComponent().getClassName());
        // The finish screen gets one result entry per chosen site, two here.
        assertEquals(2, ((AdReleaseFinishDown) fin.getSerializableExtra("adRelease")).result.size());
        // A cost of 30 taken from 5000 hundredths leaves 2000. Sites 3 and 6 each get one entry
        // under issues with first argument 1.
        assertEquals(Long.valueOf(2000), server.balance(7));
        assertEquals(1, server.issues(1, 3));
        assertEquals(1, server.issues(1, 6));
    }

    @Test
    public void uploadErrorAndShortBalancePublishNothing() throws Exception {
        // A cost of 60 exceeds the balance of 50.
        ReleaseAdSecondStepActivity a = stepTwo(60);
        pickBoth(a);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the upload fails at once with a toast; the saved network info is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, R.id.btn_issue);
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, the balance check refuses and opens the recharge hint. The stored
        // balance stays 5000, issues returns -1 and no screen starts.
        click(a, R.id.btn_issue);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChargeHintDialog);
        assertEquals(Long.valueOf(5000), server.balance(7));
        assertEquals(-1, server.issues(1, 3));
        assertNull(nextStarted(a));
    }

    @Test
    public void finishListsTheSitesAndLeadsToPublishOrHome() throws Exception {
        // One result row: item2 is the time text shown and item3 the site name.
        AdReleaseFinishDown down = new Gson().fromJson("{\"result\":[{\"item1\":\"3\",\"item2\":\"08:00-20:00\","
                + "\"item3\":\"甲站\"}]}", AdReleaseFinishDown.class);
        ReleaseAdFinishActivity f = start(ReleaseAdFinishActivity.class, new Intent().putExtra("adRelease", down));
        View list = f.findViewById(R.id.lv_release_finish);
        assertTrue(showsText(list, "甲站") && showsText(list, "08:00-20:00"));
        click(f, R.id.btn_continue_release);
        // The continue button's intent is delivered to a freshly built MainActivity as a new
        // intent, which then shows the publish form.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(nextStarted(f));
        idle();
        assertTrue(main.get().findViewById(R.id.btn_next_issue).isShown());
        // Both the home button and the back key start a screen with jump set to home.
        click(f, R.id.btn_go_home);
        assertEquals("home", nextStarted(f).getStringExtra("jump"));
        f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("home", nextStarted(f).getStringExtra("jump"));
    }
}
