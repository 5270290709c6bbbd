/*
 * Runs on a background thread and removes the account's push alias using the application context.
 * It uses the same alias type SyncTask binds with, so it undoes that binding, and returns the push
 * agent's result.
 */
package com.elretor.bfbzapp.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.elretor.bfbzapp.AppApplication;
import com.umeng.message.PushAgent;

/**
 * 注销时解除账号的推送别名
 */
public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

	private final String account;

	public LogoutTask(String account) {
		this.account = account;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// 账号为空不解绑
		if (TextUtils.isEmpty(account)) {
			return false;
		}
		return PushAgent.getInstance(AppApplication.getAppContext())
				.removeAlias(account, SyncTask.ALIAS_TYPE);
	}
}
