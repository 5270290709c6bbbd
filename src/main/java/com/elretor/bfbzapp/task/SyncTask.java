/*
 * Binds the account as a push alias on a background thread through the push agent for the
 * application context, and returns the agent's result. LogoutTask removes the alias with the same
 * ALIAS_TYPE, so the two must keep matching.
 */
package com.elretor.bfbzapp.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.elretor.bfbzapp.AppApplication;
import com.umeng.message.PushAgent;

/**
 * 登录后把账号绑定为推送别名
 */
public class SyncTask extends AsyncTask<Void, Void, Boolean> {

	/** 推送别名类型 */
	public static final String ALIAS_TYPE = "account";

	private final String account;

	public SyncTask(String account) {
		this.account = account;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// 账号为空不绑定
		if (TextUtils.isEmpty(account)) {
			return false;
		}
		return PushAgent.getInstance(AppApplication.getAppContext())
				.addAlias(account, ALIAS_TYPE);
	}
}
