/*
 * Tints the status bar with the given colour on API 21 and above; on older versions the call does
 * nothing. The window must draw system bar backgrounds before setStatusBarColor has any effect.
 */
package com.elretor.bfbzapp.share;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 状态栏颜色
 */
public class StatusBarUtils {

	public static void setStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(color);
		}
	}
}
