/*
 * Chooses the first screen at launch. On first start it shows the user guide; if a login is
 * remembered it logs in automatically; otherwise it opens the login screen after two seconds. The
 * routes to login and main forward a "message" jump extra that this activity received. autoLogin
 * sends the backed-up account and password from ConfigPrefs. On success it posts MSG_GO_MAIN; on
 * failure it runs a LogoutTask for that account, opens login and clears isLogined.
 */
package com.elretor.bfbzapp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.ActivityStack;
import com.elretor.bfbzapp.task.LogoutTask;
import com.elretor.bfbzapp.share.ActivityUtils;
import com.elretor.bfbzapp.share.LoginApi;
import com.elretor.bfbzapp.share.ConfigPrefs;

public class SplashActivity extends Activity {
	private String jumpTarget = null;
	private boolean isLogined;

	private final int MSG_GO_LOGIN = 1;
	private final int MSG_GO_MAIN = 2;
	/**
	 * Created during construction on the main thread, so messages, including the one posted from
	 * the login success callback, are handled on the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (MSG_GO_LOGIN == what) {
				goToLogin();
			}else if (MSG_GO_MAIN == what) {
				goToMain();
			}
		};
	};

	private void goToLogin() {
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		if (!TextUtils.isEmpty(jumpTarget)) {
			if (jumpTarget.equals("message")) {
				intent.putExtra("jump", "message");
			}
		}
		startActivity(intent);
		finish();
		ActivityUtils.exitAnimation(SplashActivity.this);
	}

	/**
	 * Also sets isLogined to true, so the next launch goes through autoLogin.
	 */
	private void goToMain() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		if (!TextUtils.isEmpty(jumpTarget)) {
			if (jumpTarget.equals("message")) {
				intent.putExtra("jump", "message");
			}
		}
		startActivity(intent);
		finish();
		ActivityUtils.exitAnimation(SplashActivity.this);
		ConfigPrefs.putBoolean("isLogined", true);
	}

	protected void initData() {
		jumpTarget = this.getIntent().getStringExtra("jump");
		isLogined = ConfigPrefs.getBoolean("isLogined", false);
		// isFirst defaults to true, so the guide shows until UserGuideActivity clears it.
		if (ConfigPrefs.getBoolean("isFirst", true)) {
			// 首次启动先看引导页
			startActivity(new Intent(this, UserGuideActivity.class));
			finish();
		} else if(isLogined){
			autoLogin();
		}else{
			handler.sendEmptyMessageDelayed(MSG_GO_LOGIN, 2000);
		}
	}

	/**
	 * 自动登录
	 */

	private void autoLogin()  {
		String user = ConfigPrefs.getString("account_bak", "");
		String pwd = ConfigPrefs.getString("password_bak", "");
		// If either backup credential is missing, no login is attempted and isLogined is left as
		// it is.
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
			LoginApi.getInstance(SplashActivity.this).login(user,
					pwd, new LoginApi.LoginCallback() {
				@Override
				public void onSuccess() {
					//这里返回主页面
					handler.sendEmptyMessage(MSG_GO_MAIN);
				}

				@Override
				public void onFailure(int errorCode) {
					//这里返回登录页面
					String user = ConfigPrefs.getString(
							"account_bak", "");
					LogoutTask logoutTask = new LogoutTask(user);
					logoutTask.execute();
					goToLogin();
					ConfigPrefs.putBoolean("isLogined",
							false);
				}
			});
		}else{
			goToLogin();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//添加到活动栈
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_splash);
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}
}
