/*
 * Builds the sliding menu and wires its entries to the host MainActivity, which it casts to from
 * getActivity(). initView looks up every view through the activity, registers this fragment as the
 * one click listener and pads the menu below the status bar. initTitle fills the name and avatar
 * from ConfigPrefs. onClick either asks MainActivity to show another page by index or logs out,
 * and then toggles the menu. Logout wipes stored settings except three keys, then replaces the
 * activity with LoginActivity.
 */
package com.elretor.bfbzapp.ui.releasead;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.task.LogoutTask;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.ImageLoader;
import com.elretor.bfbzapp.ui.BaseFragment;
import com.elretor.bfbzapp.ui.activity.LoginActivity;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.widget.CircleImageView;

/**
 * 滑动菜单
 * 
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Public and assigned in initView; no method in this class reads it afterwards.
	 */
	public ImageView messageIcon;
	private CircleImageView avatarImage;
	private TextView nameText;
	private Button item1Button, item2Button, item3Button, item4Button,
			item5Button, logoutButton;
	private RelativeLayout item6Layout, menuLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.layout_menu;
	}

	@Override
	protected void initView() {
		// Views come from the activity's hierarchy, not a fragment root, so the menu layout must
		// already be attached to the activity when initView runs, or these casts and later
		// setOnClickListener calls get null.
		avatarImage = (CircleImageView) getActivity().findViewById(R.id.iv_photo);
		nameText = (TextView) getActivity().findViewById(R.id.tv_name);
		item1Button = (Button) getActivity().findViewById(R.id.btn_item1);
		item2Button = (Button) getActivity().findViewById(R.id.btn_item2);
		item3Button = (Button) getActivity().findViewById(R.id.btn_item3);
		item4Button = (Button) getActivity().findViewById(R.id.btn_item4);
		item5Button = (Button) getActivity().findViewById(R.id.btn_item5);
		logoutButton = (Button) getActivity().findViewById(R.id.btn_logout_sl);
		item6Layout = (RelativeLayout) getActivity().findViewById(R.id.layout_item6);
		messageIcon = (ImageView) getActivity().findViewById(
				R.id.iv_hava_message_slidingmenu);
		item1Button.setOnClickListener(this);
		item2Button.setOnClickListener(this);
		item3Button.setOnClickListener(this);
		item4Button.setOnClickListener(this);
		item5Button.setOnClickListener(this);
		item6Layout.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		// 设置view间距
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From KitKat on, the system dimension "status_bar_height" is read and used as top
			// padding on the menu root, so its first row starts below the status bar; older
			// versions keep the layout's own padding.
			int resourceId = getResources().getIdentifier(
					"status_bar_height", "dimen", "android");
			int statusBarHeight = getResources()
					.getDimensionPixelSize(resourceId);
			menuLayout = (RelativeLayout) getActivity()
					.findViewById(R.id.rl_siliding_menu);
			menuLayout.setPadding(0, statusBarHeight, 0, 0);
		}
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void onVisible() {
	}

	@Override
	protected void initTitle() {
		// 加载用户头像和姓名
		loadUserInfo();
	}

	@Override
	public void onClick(View v) {
		// Each entry maps to a fixed index passed to MainActivity.switchFragment, and the index
		// order does not follow the button order. toggleMenu after the switch runs for every case,
		// including logout and unknown ids.
		switch (v.getId()) {
		case R.id.btn_item1:
			((MainActivity) getActivity()).switchFragment(3);
			break;
		case R.id.btn_item2:
			((MainActivity) getActivity()).switchFragment(1);
			break;
		case R.id.btn_item3:
			((MainActivity) getActivity()).switchFragment(2);
			break;
		case R.id.btn_item4:
			((MainActivity) getActivity()).switchFragment(4);
			break;
		case R.id.layout_item6:
			((MainActivity) getActivity()).switchFragment(5);
			break;
		case R.id.btn_item5:
			((MainActivity) getActivity()).switchFragment(0);
			break;
		case R.id.btn_logout_sl: // 注销按钮
			logout();
			break;

		default:
			break;
		}
		((MainActivity) getActivity()).toggleMenu();
	}

	/* 注销按钮 */
	private void logout() {
		// The backed-up account, the remember-account flag and the first-run flag are read before
		// clear() so they survive logout; defaults are empty, true and true when a key was never
		// written.
		String accountBackup = ConfigPrefs.getString("account_bak", "");

		boolean isRemeberAccount = ConfigPrefs.getBoolean("is_remember_account", true);
		boolean isFirst = ConfigPrefs.getBoolean("isFirst", true);

		// The task is built with the backed-up account before prefs are cleared, so it still has a
		// value to work with.
		new LogoutTask(accountBackup).execute();

		// Everything else, including user_id, user_name and user_head, is removed; the three saved
		// values are written back right after.
		ConfigPrefs.clear();

		ConfigPrefs.putString("account_bak", accountBackup);
		ConfigPrefs.putBoolean("is_remember_account", isRemeberAccount);
		ConfigPrefs.putBoolean("isFirst", isFirst);

		// LoginActivity is started before this activity finishes, and playTransition runs last so
		// the animation applies to that switch.
		startActivity(new Intent(getActivity(), LoginActivity.class));
		getActivity().finish();
		playTransition();
	}

	/* 加载头像和名字 */
	private void loadUserInfo() {
		// 加载用户名
		String uName = ConfigPrefs.getString("user_name", "");
		// An empty stored name leaves whatever text the layout already shows.
		if (!TextUtils.isEmpty(uName)) {
			nameText.setText(uName);
		}
		String userHeadUrl = ConfigPrefs.getString("user_head", "");

		// A missing avatar URL only shows a toast; the view keeps its default image.
		if (TextUtils.isEmpty(userHeadUrl)) {
			showToast("获取头像失败");
		} else { // 加载头像图片
			// The URL is stored as the view's tag before loading; a bitmap returned directly by
			// loadBitmap is set at once, while a null result leaves the view untouched here.
			avatarImage.setTag(userHeadUrl);
			ImageLoader imageLoader = new ImageLoader(getActivity());
			Bitmap bitmap = imageLoader.loadBitmap(avatarImage, userHeadUrl);
			if (bitmap != null) {
				avatarImage.setImageBitmap(bitmap);
			}
		}
	}

}
