/*
 * Static wrapper over the private "config" SharedPreferences file. Each method opens the file on
 * first use through the application context and keeps it in prefs. Each write commits
 * synchronously before returning.
 */
package com.elretor.bfbzapp.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elretor.bfbzapp.AppApplication;

/**
 * 配置信息访问类
 */
public class ConfigPrefs {

	private static SharedPreferences prefs;
	
	public static void clear(){
		if (prefs == null) {
			prefs = AppApplication.getAppContext().getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		prefs.edit().clear().commit();
	}
	
	public static void putString(String key,String value){
		if (prefs == null) {
			prefs = AppApplication.getAppContext().getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		prefs.edit().putString(key, value).commit();
	}

	public static void putBoolean(String key, boolean value) {
		if (prefs == null) {
			prefs = AppApplication.getAppContext().getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		prefs.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * 获取userid
	 */
	public static int getUserId() {
		// The user id is stored as a string under "user_id". A missing or empty value maps to 0,
		// which callers treat as no user. A stored value that is not numeric makes parseInt throw
		// NumberFormatException.
		String uid = ConfigPrefs.getString("user_id", "");
		if (!TextUtils.isEmpty(uid)) {
			return Integer.parseInt(uid);
		}
		return 0;
	}
	
    public static String getString(String key, String defValue) {
		if (prefs == null) {
			prefs = AppApplication.getAppContext().getSharedPreferences("config", Context.MODE_PRIVATE);
		}		
		return prefs.getString(key, defValue);
	}
	
	public static boolean getBoolean(String key, boolean defValue) {
		if (prefs == null) {
			prefs = AppApplication.getAppContext().getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		return prefs.getBoolean(key, defValue);
	}

}
