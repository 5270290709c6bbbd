/*
 * Starts the camera or the gallery for a result and remembers where the camera was told to write
 * its photo. openCamera names a new timestamped file in the app's external files directory, or in
 * internal storage when that is unavailable, and stores the file's URI. Because one shared
 * instance holds that URI, getPhotoUri returns the file from the most recent openCamera call.
 */
package com.elretor.bfbzapp.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照与相册：拍照的图片写入自己保存的文件
 */
public class CameraHelper {
	private static CameraHelper instance;
	private final Context context;
	private Uri photoUri;

	private CameraHelper(Context context) {
		// Holds the application context, so the long-lived shared instance does not keep the first
		// caller's activity.
		this.context = context.getApplicationContext();
	}

	public static CameraHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CameraHelper(context);
		}
		return instance;
	}

	public void openCamera(Activity activity, int requestCode) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
		photoUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		activity.startActivityForResult(intent, requestCode);
	}

	public void openAlbum(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 最近一次拍照的图片地址
	 */
	public Uri getPhotoUri() {
		return photoUri;
	}
}
