/*
 * Sends the login request through ApiClient and reports back through LoginCallback. A reply with
 * the success code and a result stores the user id, name and head image in ConfigPrefs before
 * onSuccess. Any other reply passes its own code to onFailure, and a failed request reports
 * CODE_REQUEST_FAILED.
 */
package com.elretor.bfbzapp.share;

import android.content.Context;

import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.entities.LoginEntity;

/**
 * 登录：成功时保存用户信息
 */
public class LoginApi {
	/** 登录成功的返回码 */
	public static final int CODE_SUCCESS = 2;
	/** 请求失败（网络或数据错误） */
	public static final int CODE_REQUEST_FAILED = -2;

	private static LoginApi instance;

	public static LoginApi getInstance(Context context) {
		if (instance == null) {
			instance = new LoginApi();
		}
		return instance;
	}

	public void login(String account, String pwd, final LoginCallback callback) {
		ApiClient.login(account, pwd, new ApiClient.ResultCallback<LoginEntity>() {
			@Override
			public void onSuccess(int requestCode, LoginEntity entity) {
				// A success code with a null result still counts as a failure, so onFailure
				// receives 2.
				if (entity.code == CODE_SUCCESS && entity.result != null) {
					ConfigPrefs.putString("user_id", entity.result.userid);
					ConfigPrefs.putString("user_name", entity.result.username);
					ConfigPrefs.putString("user_head", entity.result.headimage);
					callback.onSuccess();
				} else {
					callback.onFailure(entity.code);
				}
			}

			@Override
			public void onFailure(int requestCode) {
				callback.onFailure(CODE_REQUEST_FAILED);
			}
		}, 1000, LoginEntity.class);
	}

	public interface LoginCallback {
		void onSuccess();

		void onFailure(int code);
	}
}
