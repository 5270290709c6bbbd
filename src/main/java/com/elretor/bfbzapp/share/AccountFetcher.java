/*
 * Singleton that fetches the account balance and the leave-note count through ApiClient and passes
 * the results to callbacks supplied by the caller. Each load method reads the user id from
 * ConfigPrefs, stores the callback and sends a request tagged 1000 (balance) or 1001 (leave
 * notes). onSuccess and onFailure route the reply by that tag. Only the latest callback of each
 * kind is kept, so a second load before the first reply replaces the earlier callback.
 */
package com.elretor.bfbzapp.share;

import android.text.TextUtils;
import android.widget.Toast;

import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.entities.HomeInfo;
import com.elretor.bfbzapp.entities.LeaveNote;
import com.elretor.bfbzapp.entities.UPloadBase;

/**
 * 获取账户相关信息
 */
public class AccountFetcher implements ApiClient.ResultCallback {

	private static AccountFetcher instance;

	private BalanceCallback balanceCallback;
	private LeaveCallback leaveCallback;

	public static AccountFetcher getInstance() {
		if (instance == null) {
			instance = new AccountFetcher();
		}
		return instance;
	}

	private void showToast(String msg) {
		Toast.makeText(AppApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailure(int requestCode) {
		if (requestCode == 1000) {
			showToast("获取当前余额失败");
		} else if (requestCode == 1001) {
			showToast("获取留言失败");
		}
	}

	@Override
	public void onSuccess(int requestCode, Object result) {
		if (requestCode == 1000) {
			HomeInfo homeInfo = (HomeInfo) result;
			// An empty balance string is dropped, and the balance callback is not called at all.
			if (!TextUtils.isEmpty(homeInfo.item2)) {
				if (balanceCallback != null) {
					balanceCallback.onBalance(homeInfo.item2);
				}
			}
		} else if (requestCode == 1001) {
			LeaveNote leaveNote = (LeaveNote) result;
			// A positive count is passed as text, e.g. code 3 gives "3"; a count of 0 or less
			// gives "".
			if (leaveCallback != null && leaveNote.code > 0) {
				leaveCallback.onLeaveNote(String.valueOf(leaveNote.code));
			} else if (leaveCallback != null) {
				leaveCallback.onLeaveNote("");
			}
		}
	}

	public void loadLeaveNote(LeaveCallback leaveCallback) {
		int userid = ConfigPrefs.getUserId();
		// getUserId returns 0 when no id is stored, so with no logged-in user no request is sent.
		if (userid == 0) {
			showToast("获取留言失败");
			return;
		}
		this.leaveCallback = leaveCallback;
		ApiClient.getLeaveNotes(String.valueOf(userid), this, 1001, LeaveNote.class);
	}

	public void loadBalance(BalanceCallback balanceCallback) {
		int userid = ConfigPrefs.getUserId();
		if (userid == 0) {
			showToast("获取余额失败");
			return;
		}
		this.balanceCallback = balanceCallback;
		UPloadBase upload = new UPloadBase();
		upload.type = 38;
		upload.userid = userid;
		ApiClient.postHomeInfo(1000, HomeInfo.class, this, upload);
	}

	public interface BalanceCallback {
		void onBalance(String balance);
	}

	public interface LeaveCallback {
		void onLeaveNote(String count);
	}
}
