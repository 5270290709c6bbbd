/*
 * Static helpers an activity calls around navigation: one closes the soft keyboard for the focused
 * view, and two set the transition that runs right after startActivity or finish.
 */
package com.elretor.bfbzapp.share;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 页面切换动画和软键盘
 */
public class ActivityUtils {

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 打开新页面的动画
	 */
	public static void enterAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.fade_out);
	}

	/**
	 * 关闭页面的动画
	 */
	public static void exitAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.slide_out_right);
	}
}
