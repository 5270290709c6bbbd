/*
 * Keeps live activities in opening order, oldest first, in one lazily created shared instance.
 * Activities register and unregister themselves, getTopActivity reads the newest entry, and
 * finishAll or exitApp empties the list and finishes each activity.
 */
package com.elretor.bfbzapp;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 活动栈：记录打开的页面，用于取得当前页面和退出程序
 */
public class ActivityStack {
	private static ActivityStack instance;
	private final LinkedList<Activity> activities = new LinkedList<Activity>();

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// Adding an activity that is already present keeps it at its first position, so it does
		// not become the top again.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 最后打开的页面，没有时为 null
	 */
	public Activity getTopActivity() {
		return activities.isEmpty() ? null : activities.getLast();
	}

	public void finishAll() {
		// The copy is cleared before the loop, so the loop never walks the list that
		// removeActivity changes.
		List<Activity> all = new ArrayList<Activity>(activities);
		activities.clear();
		for (Activity activity : all) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 退出程序：关闭所有页面
	 */
	public void exitApp() {
		finishAll();
	}
}
