/*
 * Hosts a sliding side menu and a content area where six pages are swapped by hiding and showing
 * fragments. switchFragment creates each page the first time it is chosen and keeps it in a field,
 * so later switches reuse that instance. The starting page comes from the jump extra in onCreate
 * and later in onNewIntent. onCreate also registers the activity with ActivityStack, sets up the
 * menu fragment, enables push with a sync task, and pads the layout for a translucent status bar.
 * Results from started activities go to the fragment that owns the request code.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elretor.bfbzapp.ActivityStack;
import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.task.LogoutTask;
import com.elretor.bfbzapp.task.SyncTask;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.ui.releasead.AllAdFragment;
import com.elretor.bfbzapp.ui.releasead.HomeFragment;
import com.elretor.bfbzapp.ui.releasead.MenuFragment;
import com.elretor.bfbzapp.ui.releasead.MessageFragment;
import com.elretor.bfbzapp.ui.releasead.RecordFragment;
import com.elretor.bfbzapp.ui.releasead.RechargeFragment;
import com.elretor.bfbzapp.ui.releasead.ReleaseAdFragment;
import com.elretor.bfbzapp.widget.slidingmenu.SlidingMenu;
import com.elretor.bfbzapp.widget.slidingmenu.app.SlidingFragmentActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

/**
 * 侧滑栏，整体界面
 * 
 * 显示Fragment页面切换
 */
public class MainActivity extends SlidingFragmentActivity implements
		AccountFetcher.LeaveCallback {
	private SlidingMenu slidingMenu;
	private MenuFragment menuFragment;
	private FragmentManager fragmentManager;
	private PushAgent pushAgent;

	private Fragment homeFragment;// 首页
	private Fragment allAdFragment;// 所有广告
	private Fragment recordFragment;// 投放记录
	private Fragment releaseAdFragment;// 发布广告
	private Fragment rechargeFragment;// 充值
	private Fragment messageFragment;// 消息

	private RelativeLayout rootLayout;

	/**
	 * Used only at creation; onNewIntent reads its own local copy of the extra.
	 */
	private String jumpTarget = null;
	/**
	 * True for about one second after the first back press; a background thread toggles it.
	 */
	private boolean exitPending = false;

	/**
	 * 隐藏fragment
	 * 
	 * @param transaction
	 */
	private void hideAllFragments(FragmentTransaction transaction) {
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (allAdFragment != null) {
			transaction.hide(allAdFragment);
		}
		if (recordFragment != null) {
			transaction.hide(recordFragment);
		}
		if (releaseAdFragment != null) {
			transaction.hide(releaseAdFragment);
		}
		if (rechargeFragment != null) {
			transaction.hide(rechargeFragment);
		}
		if (messageFragment != null) {
			transaction.hide(messageFragment);
		}
		// Every switch resets the root background to blue; callers can change it afterwards
		// through setRootBackground.
		setRootBackground(R.color.blue);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// Must run before switchFragment, because switching uses the fragment manager and
		// recolours rootLayout, and both are assigned here.
		fragmentManager = getSupportFragmentManager();
		rootLayout = (RelativeLayout) findViewById(R.id.rl_main_parent);
		/* 判断是否直接进入消息 */
		jumpTarget = getIntent().getStringExtra("jump");
		// Only jump=message opens on the message page (5); anything else, including no extra,
		// opens the home page (0).
		if (!TextUtils.isEmpty(jumpTarget) && jumpTarget.equals("message")) {
			switchFragment(5);
		} else {
			switchFragment(0);
		}
	}

	/**
	 * Toast弹出信息
	 * 
	 * @param msg
	 *            弹出的文本信息
	 */
	private void showToast(String msg) {
		Toast.makeText(AppApplication.getAppContext(), msg, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * 友盟推送注册初始化
	 */
	private void initPush() {
		pushAgent = PushAgent.getInstance(this);
		pushAgent.enable();
		UmengRegistrar.getRegistrationId(this);
		// Sync runs with the last stored account, which is empty if none was ever saved.
		String account = ConfigPrefs.getString("account_bak", "");
		new SyncTask(account).execute();
	}

	/**
	 * 状态栏初始化
	 */
	private void initStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// Looks up the platform's status bar height so the root layout can be pushed down by
			// exactly that much under the translucent bar.
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			int statusBarHeight = getResources()
					.getDimensionPixelSize(resourceId);

			rootLayout.setPadding(0, statusBarHeight, 0, 0);
		}
	}

	/**
	 * 初始化侧滑栏
	 * 
	 * 往SlidingMenu中的FrameLayout容器添加个Fragment(menuFragment)
	 */
	private void initSlidingMenu() {
		menuFragment = new MenuFragment();
		slidingMenu = getSlidingMenu();
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowDrawable(R.mipmap.body_leftshadow);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);

		// Places the menu fragment in the fl_menu container under the tag MENU.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_menu,
				menuFragment, "MENU").commit();
	}

	public void toggleMenu() {
		slidingMenu.toggle();
	}

	/**
	 * gragment切换
	 * 
	 * @param position
	 *            侧滑栏列表显示位置
	 */
	public void switchFragment(int position) {
		// Positions are 0 home, 1 all ads, 2 records, 3 release ad, 4 recharge and 5 messages; any
		// other value hides every page and shows none. Calling switchFragment(4) twice creates the
		// recharge fragment once, then shows that same instance and marks it user-visible.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideAllFragments(transaction);
		switch (position) {
		case 0:// 首页
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				transaction.add(R.id.fl_content, homeFragment);
			} else {
				transaction.show(homeFragment);
				homeFragment.setUserVisibleHint(true);
			}
			break;
		case 1:// 所有广告
			if (allAdFragment == null) {
				allAdFragment = new AllAdFragment();
				transaction.add(R.id.fl_content, allAdFragment);
			} else {
				transaction.show(allAdFragment);
				allAdFragment.setUserVisibleHint(true);
			}
			break;
		case 2:// 投放记录
			if (recordFragment == null) {
				recordFragment = new RecordFragment();
				transaction.add(R.id.fl_content, recordFragment);
			} else {
				transaction.show(recordFragment);
				recordFragment.setUserVisibleHint(true);
			}
			break;
		case 3:// 发布广告
			if (releaseAdFragment == null) {
				releaseAdFragment = new ReleaseAdFragment();
				transaction.add(R.id.fl_content, releaseAdFragment);
			} else {
				transaction.show(releaseAdFragment);
				releaseAdFragment.setUserVisibleHint(true);
			}
			break;
		case 4:// 充值
			if (rechargeFragment == null) {
				rechargeFragment = new RechargeFragment();
				transaction.add(R.id.fl_content, rechargeFragment);
			} else {
				transaction.show(rechargeFragment);
				rechargeFragment.setUserVisibleHint(true);
			}
			break;
		case 5:// 消息
			if (messageFragment == null) {
				messageFragment = new MessageFragment();
				transaction.add(R.id.fl_content, messageFragment);
			} else {
				transaction.show(messageFragment);
				messageFragment.setUserVisibleHint(true);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	/**
	 * 获取当前未读消息数并处理处理红点显示问题
	 */
	@Override
	public void onLeaveNote(String leavenote) {
		// A value of 3 shows the badge, while 0 or an empty string hides it; a non-numeric string
		// makes Integer.parseInt throw NumberFormatException.
		if (!TextUtils.isEmpty(leavenote) && Integer.parseInt(leavenote) > 0) {
			setBadgeVisible(true);
		} else {
			setBadgeVisible(false);
		}
	}

	/**
	 * 设置侧滑栏消息右上角红点显示
	 * 
	 * @param visible
	 *            是否显示红点标志
	 */
	public void setBadgeVisible(boolean visible) {
		// Does nothing until the menu fragment's messageIcon view exists; it needs menuFragment,
		// so it can't be called before initSlidingMenu.
		if (menuFragment.messageIcon != null) {
			if (visible) {
				menuFragment.messageIcon.setVisibility(View.VISIBLE);
			} else {
				menuFragment.messageIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 设置根背景布局颜色
	 * 
	 * @param res
	 *            要设置的颜色
	 */
	public void setRootBackground(int res) {
		rootLayout.setBackgroundColor(getResources().getColor(res));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes each result on only if the owning fragment has been created: 2000 and 2001 go to
		// all ads, 3000 to records, and the two ReleaseAdFragment codes to the release page.
		if (allAdFragment != null
				&& (requestCode == 2000 || requestCode == 2001)) {
			allAdFragment.onActivityResult(requestCode, resultCode, intent);
		}
		if (recordFragment != null && requestCode == 3000) {
			recordFragment.onActivityResult(requestCode, resultCode, intent);
		}
		if (releaseAdFragment != null
				&& (requestCode == ReleaseAdFragment.REQUEST_WEB_SITE || requestCode == ReleaseAdFragment.REQUEST_PRODUCT)) {
			releaseAdFragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both layouts are set before the init steps below, which look up views and containers
		// from them.
		setBehindContentView(R.layout.layout_slidingmenu);
		setContentView(R.layout.activity_main);

		// Paired with removeActivity in onDestroy.
		ActivityStack.getInstance().addActivity(this);

		// Order matters: initView sets rootLayout, which initStatusBar pads, and initSlidingMenu
		// creates menuFragment, which setBadgeVisible needs.
		initView();
		initSlidingMenu();
		initPush();
		initStatusBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * 点击两次返回键，退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// A second press within the one-second window runs LogoutTask with the stored account
			// and then exits the app; the first press only shows a toast and opens the window.
			if (exitPending) {
				String account = ConfigPrefs.getString("account_bak", "");
				new LogoutTask(account).execute();
				ActivityStack.getInstance().exitApp();
			} else {
				showToast("再按一次退出程序");
				new Thread(new Runnable() {
					public void run() {
						try {
							exitPending = true;
							Thread.sleep(1000);
							exitPending = false;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			// A back event with repeat count 0 is always consumed; repeated back events and other
			// keys go to the base class.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 根据新Intent中的跳转参数切换页面
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String jumpTarget = intent.getStringExtra("jump");
		// Maps home to 0, issue to 3, recharge to 4 and message to 5; no extra goes to home, while
		// an unknown non-empty value keeps the current page.
		if (!TextUtils.isEmpty(jumpTarget)) {
			if (jumpTarget.equals("home")) {
				switchFragment(0);
			} else if (jumpTarget.equals("issue")) {
				switchFragment(3);
			} else if (jumpTarget.equals("message")) {
				switchFragment(5);
			} else if (jumpTarget.equals("recharge")) {
				switchFragment(4);
			}
		} else {
			switchFragment(0);
		}
	}

}
