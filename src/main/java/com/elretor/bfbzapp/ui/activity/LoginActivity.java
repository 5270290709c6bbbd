/*
 * Takes an account and password, checks them locally and for network access, and then calls
 * LoginApi. On success it stores the credentials and the login state in ConfigPrefs and opens
 * MainActivity. Two text watchers enable the login button only while both trimmed fields are
 * non-empty, and they show or hide each field's clear button. The remember-account box and the
 * stored account are restored when the screen starts. A first back press opens a one-second window
 * in which a second press exits the whole app through ActivityStack.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elretor.bfbzapp.ActivityStack;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.LoginApi;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.ui.BaseActivity;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText accountInput, passwordInput;// 账号，密码输入框
	private CheckBox rememberAccountCheck, eyeCheck;// 记住账号，是否查看密码
	private Button loginButton;// 登陆按钮
	private ImageButton clearAccountButton, clearPasswordButton;// 删除按钮
	/**
	 * True for about one second after the first back press; a background thread in onKeyDown sets
	 * it and clears it.
	 */
	private boolean exitPending;
	private boolean rememberAccount;

	/**
	 * Read from the intent's jump extra; only the value message is passed on to MainActivity.
	 */
	private String jumpTarget = null;// 登录后的跳转目标

	/**
	 * 登录
	 */
	private void login() {
		// Both fields are trimmed, so input made only of spaces counts as empty and stops here
		// with a toast.
		final String account = accountInput.getText().toString().trim();

		if (TextUtils.isEmpty(account)) {
			showToast("账号为空!");
			return;
		}
		final String password = passwordInput.getText().toString().trim();

		if (TextUtils.isEmpty(password)) {
			showToast("密码为空!");
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showToast("网络未连接!");
			return;
		}
		// The button stays unclickable until a callback returns, so repeated taps can't start a
		// second login while one is pending.
		loginButton.setClickable(false);

		showLoading();
		LoginApi.getInstance(this).login(account, password, new LoginApi.LoginCallback() {

			@Override
			public void onSuccess() {
				showToast("登录成功");
				loginButton.setClickable(true);
				// account_bak is the same key MainActivity reads for its sync and logout tasks.
				ConfigPrefs.putString("account_bak", account);
				ConfigPrefs.putString("password_bak", password);
				ConfigPrefs.putBoolean("isLogined", true);
				goMain();
				hideLoading();
			}

			@Override
			public void onFailure(int code) {
				loginButton.setClickable(true);
				hideLoading();
				// Maps the server code to a message: -1, 0, 1 and 3 each have their own text, and
				// any other code, such as 2, gets the generic failure toast.
				if (code == -1) {
					showToast("参数错误");
				} else if (code == 0) {
					showToast("账户或密码输入不正确");
				} else if (code == 1) {
					showToast("用户已关闭");
				} else if (code == 3) {
					showToast("请使用示例企业账号登录");
				} else {
					showToast("登录失败");
				}
			}
		});
	}

	/**
	 * 页面跳转
	 */
	private void goMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// Passes jump=message on only when this screen was itself opened with jump=message; any
		// other target opens MainActivity on its default page.
		if (!TextUtils.isEmpty(jumpTarget) && jumpTarget.equals("message")) {
			intent.putExtra("jump", "message");
		}
		startActivity(intent);
		hideKeyboard();
		finish();
	}

	/**
	 * 获取布局
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	/**
	 * 初始化布局控件属性
	 */
	@Override
	protected void initView() {
		accountInput = (EditText) findViewById(R.id.et_account);
		passwordInput = (EditText) findViewById(R.id.et_pwd);
		rememberAccountCheck = (CheckBox) findViewById(R.id.cb_remember_account);
		loginButton = (Button) findViewById(R.id.btn_login);
		clearAccountButton = (ImageButton) findViewById(R.id.ib_delete_account);
		clearPasswordButton = (ImageButton) findViewById(R.id.ib_delete_pwd);
		eyeCheck = (CheckBox) findViewById(R.id.cb_eye);
	}

	/**
	 * 事件监听初始化
	 */
	@Override
	protected void initData() {
		loginButton.setOnClickListener(this);
		clearAccountButton.setOnClickListener(this);
		clearPasswordButton.setOnClickListener(this);
		findViewById(R.id.tv_agreement).setOnClickListener(this);

		accountInput.addTextChangedListener(new AccountTextWatcher());
		passwordInput.addTextChangedListener(new PasswordTextWatcher());

		/* 点击“记住账号”监听 */
		rememberAccountCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Stores the box's state; unchecking it also wipes the stored account, so
						// the account field is not filled in next time.
						ConfigPrefs.putBoolean("is_remember_account",
								rememberAccountCheck.isChecked());
						if (!rememberAccountCheck.isChecked()) {
							ConfigPrefs.putString("account_bak","");
						}
					}
				});
		/* 点击“是否查看密码”监听 */
		eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it again.
				if (eyeCheck.isChecked()) {
					passwordInput
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					passwordInput
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});
	}

	/**
	 * 读取跳转目标并恢复记住的账号
	 */
	@Override
	protected void initListener() {
		jumpTarget = getIntent().getStringExtra("jump");

		// Remembering defaults to true when no preference has ever been stored, so on first run
		// the box is checked and the stored account, empty by default, is filled in.
		rememberAccount = ConfigPrefs.getBoolean("is_remember_account", true);
		if (rememberAccount) {
			rememberAccountCheck.setChecked(true);
			String account = ConfigPrefs.getString("account_bak", "");
			accountInput.setText(account);

		}
	}

	/**
	 * 初始化登录按钮状态
	 */
	@Override
	protected void initTitle() {
		// 初始化时，因为是获取输入框里面的内容，默认没有输入内容，所以我们在刚进入LoginActivity时，为了防止用户使用无效登录，
		// 将刚进来的时候，登录按钮设为false，默认为禁用状态
		loginButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* 清除账号按钮监听 */
		case R.id.ib_delete_account:
			accountInput.setText("");
			break;
		/* 清除密码按钮监听 */
		case R.id.ib_delete_pwd:
			passwordInput.setText("");
			break;
		/* 登录按钮监听 */
		case R.id.btn_login:
			login();
			break;
		/* 用户协议 */
		case R.id.tv_agreement:
			startActivity(new Intent(this, AgreementActivity.class));
			break;
		}
	}

	/**
	 * 账号内容变化时的监听
	 */
	private class AccountTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			/* 重置账号字体颜色 */
			accountInput.setTextColor(getResources().getColor(
					R.color.text_black1));
			String account = accountInput.getText().toString().trim();
			String pwd = passwordInput.getText().toString().trim();
			// An empty account disables login and hides its clear button. A non-empty account
			// enables login only if the password is also non-empty, so account a with a blank
			// password leaves the button off.
			if (TextUtils.isEmpty(account)) {
				/* 0字符 */
				clearAccountButton.setVisibility(View.INVISIBLE);
				loginButton.setEnabled(false);
			} else {
				/* 非0字符 */
				clearAccountButton.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(pwd))
					loginButton.setEnabled(true);
			}
			// Every change, including clearing the field, is written to account_bak whatever the
			// state of the remember-account box.
			ConfigPrefs.putString("account_bak",	account);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	/**
	 * 密码文字变化的监听
	 */
	private class PasswordTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			/* 重置密码字体颜色 */
			passwordInput.setTextColor(getResources().getColor(
					R.color.text_black1));
			String account = accountInput.getText().toString().trim();
			String pwd = passwordInput.getText().toString().trim();
			// Mirrors the account watcher: the password decides its own clear button, and login is
			// enabled only when both fields have text; the password is not saved here.
			if (TextUtils.isEmpty(pwd)) {
				/* 0字符 */
				clearPasswordButton.setVisibility(View.INVISIBLE);
				loginButton.setEnabled(false);
			} else {
				/* 非0字符 */
				clearPasswordButton.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(account))
					loginButton.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	/**
	 * 按二次返回键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat events from a held key are ignored, so only separate presses count toward the
		// double press.
		if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)) {
			if (exitPending)
				ActivityStack.getInstance().exitApp();
			else {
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
		}
		// A back key is always reported as handled, so the base class never receives it; other
		// keys go to the base class.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
