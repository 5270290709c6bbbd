/*
 * Turns a gallery pick result into a file path, then decodes that file at a bounded size.
 * getImagePath reads a file URI directly or asks the content resolver for the DATA column.
 * decodeBitmap first reads only the image bounds, then picks a power-of-two sample size and
 * decodes for real.
 */
package com.elretor.bfbzapp.share;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * 相册图片的路径与缩小解码
 */
public class BitmapDecoder {
	/** 解码后的最长边不超过此值 */
	private static final int MAX_SIZE = 800;

	/**
	 * 相册返回的图片文件路径，取不到时为 null
	 */
	public static String getImagePath(Context context, Intent data) {
		if (data == null || data.getData() == null) {
			return null;
		}
		Uri uri = data.getData();
		// A file URI already carries the path; only content URIs need the query.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 按比例缩小解码，路径为空或无法解码时为 null
	 */
	public static Bitmap decodeBitmap(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size until both sides fit: a 3000 by 2000 image gives 1500 by 1000 at
		// 2 and 750 by 500 at 4, so the sample size is 4.
		while (options.outWidth / sampleSize > MAX_SIZE
				|| options.outHeight / sampleSize > MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
