/*
 * Loads network images for ImageViews through a process-wide LRU memory cache and a pool of three
 * threads, both shared by all instances; only the main-thread handler belongs to each instance.
 * The caller sets the view's tag to the URL and calls loadBitmap, which returns a cached bitmap at
 * once. On a miss, the download runs in the background and its result is posted to the main
 * thread. A failed download is not cached, so the next call tries again.
 */
package com.elretor.bfbzapp.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：内存缓存，未缓存时在后台下载，下载完成后设置到 tag 仍为该地址的 ImageView
 */
public class ImageLoader {
	/**
	 * Capacity is counted in bytes, because sizeOf returns each bitmap's byte count; a 256 MB heap
	 * limit gives a 32 MB cache.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * 返回已缓存的图片；没有缓存时返回 null，并在后台加载
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String url) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = download(url);
				if (loaded == null) {
					return;
				}
				cache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The tag check drops the result when the view has since been bound to
						// another URL, as happens with a recycled row.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
		return null;
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
