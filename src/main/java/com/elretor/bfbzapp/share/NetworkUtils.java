/*
 * Unrelated static helpers: a connectivity check, JPEG encoding of a bitmap, a digits-only test,
 * opening the dialler, and the uniquekey hex digest.
 */
package com.elretor.bfbzapp.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 网络与数据转换工具
 */
public class NetworkUtils {

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing system service and no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * 是否全为数字
	 */
	public static boolean isNumeric(String text) {
		// The empty string fails because + needs at least one digit; signs and decimal points fail
		// too.
		return text != null && text.matches("[0-9]+");
	}

	/**
	 * 打开拨号界面
	 */
	public static void dial(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		// NEW_TASK lets a context that is not an activity, such as the application, start the
		// dialler.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 支付页面的 uniquekey：MD5，小写十六进制
	 */
	public static String toUniqueKey(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps a negative byte to 0 through 255, and %02x pads it to two
				// digits, so -1 becomes ff and the 16-byte digest gives 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
