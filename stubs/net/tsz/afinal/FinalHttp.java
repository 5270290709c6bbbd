// A small stand-in for an outside HTTP library that no registry serves,
// written for this app's calls (see api/ApiClient): a POST client built on
// HttpURLConnection, working on a background thread, answering on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalHttp {

	private static final int TIMEOUT_MS = 15000;
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	// small shared pool of daemon threads
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "http-post");
					t.setDaemon(true);
					return t;
				}
			});

	public FinalHttp() {
	}

	/** POSTs params to url in the background; the body (T is String) or the failure goes to callback on the main thread. */
	public <T> void post(final String url, final AjaxParams params,
			final AjaxCallBack<T> callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		// The request goes straight to the pool and then to a single onSuccess or onFailure;
		// afinal's client also calls onStart on the callback before sending.
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				send(handler, url, params, callback);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> void send(Handler handler, String url, AjaxParams params,
			final AjaxCallBack<T> callback) {
		HttpURLConnection conn = null;
		int status = 0;
		try {
			String boundary = null;
			byte[] body;
			if (params != null && params.hasStreams()) {
				boundary = "----FormBoundary" + UUID.randomUUID().toString().replace("-", "");
				body = multipart(params.getParams(), boundary);
			} else {
				body = urlEncoded(params == null ? null : params.getParams());
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", boundary != null
					? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}
			status = conn.getResponseCode();
			if (status >= 200 && status < 300) {
				final String text = readText(conn.getInputStream());
				deliver(handler, new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onSuccess((T) text);
						}
					}
				});
			} else {
				String text = readText(conn.getErrorStream());
				String msg = text.length() > 0 ? text : conn.getResponseMessage();
				fail(handler, callback, new IOException("HTTP " + status), status, msg);
			}
		} catch (IOException e) {
			fail(handler, callback, e, status, e.getMessage());
		} catch (RuntimeException e) {
			// e.g. a malformed url
			fail(handler, callback, e, status, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static <T> void fail(Handler handler, final AjaxCallBack<T> callback,
			final Throwable t, final int errorNo, final String msg) {
		deliver(handler, new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onFailure(t, errorNo, msg);
				}
			}
		});
	}

	private static void deliver(Handler handler, Runnable r) {
		handler.post(r);
	}

	private static byte[] urlEncoded(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		return sb.toString().getBytes(UTF_8);
	}

	private static byte[] multipart(Map<String, Object> params, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String name = e.getKey().replace("\"", "%22");
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			if (e.getValue() instanceof InputStream) {
				head.append("Content-Disposition: form-data; name=\"").append(name)
						.append("\"; filename=\"file.jpg\"\r\n")
						.append("Content-Type: application/octet-stream\r\n")
						.append("Content-Transfer-Encoding: binary\r\n\r\n");
				out.write(head.toString().getBytes(UTF_8));
				copy((InputStream) e.getValue(), out);
			} else {
				head.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n")
						.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
				out.write(head.toString().getBytes(UTF_8));
				out.write(String.valueOf(e.getValue()).getBytes(UTF_8));
			}
			out.write("\r\n".getBytes(UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}

	private static String readText(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), UTF_8);
	}
}
