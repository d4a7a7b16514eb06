/*
 * get and post build the query or form on the calling thread, then request runs on HttpManager's
 * pool. There it connects, rejects non-2xx replies, and reads the body into a String or, for a
 * DownloadCallback, into a file. The outcome is posted through HttpManager's handler, so callbacks
 * run on the main thread, not the worker.
 */
package com.torvenix.sdk.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET and form POST over HttpURLConnection, off the main thread; results reach the callback on the main looper.
 */
public final class HttpClient {

	public static void get(String url, Map<String, String> params, HttpCallbacks.ResponseCallback callback) {
		String query = encode(params);
		// With no parameters the URL is used unchanged; for example, {a: "1 2"} gives url?a=1+2,
		// because URLEncoder writes a space as '+'.
		request(query.isEmpty() ? url : url + "?" + query, null, callback);
	}

	public static void post(String url, Map<String, String> params, HttpCallbacks.ResponseCallback callback) {
		// A null map still gives an empty, non-null form, so the request is still sent as a POST
		// with an empty body.
		request(url, encode(params), callback);
	}

	private static void request(final String url, final String form, final HttpCallbacks.ResponseCallback callback) {
		final HttpManager manager = HttpManager.getInstance();
		manager.executor.execute(new Runnable() {
			@Override
			public void run() {
				// Stays -1 unless a status outside 2xx was received, which lets onFailure tell a
				// bad reply from a failed connection or read.
				int code = -1;
				Object result;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(60000);
					// A non-null form is what makes the request a POST; get passes null, so its
					// request keeps the default GET.
					if (form != null) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						try (OutputStream out = conn.getOutputStream()) {
							out.write(form.getBytes("UTF-8"));
						}
					}
					int status = conn.getResponseCode();
					if (status < 200 || status > 299) {
						code = status;
						// Throwing sends a non-2xx reply down the same failure path as a network
						// error, with the status already kept in code.
						throw new IOException("HTTP " + status);
					}
					InputStream in = conn.getInputStream();
					if (callback instanceof HttpCallbacks.DownloadCallback) {
						HttpCallbacks.DownloadCallback download = (HttpCallbacks.DownloadCallback) callback;
						File file = new File(download.dir, download.fileName);
						// copy closes both streams, so the file is complete and closed before the
						// File reaches onSuccess.
						copy(in, new FileOutputStream(file));
						result = file;
					} else {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						copy(in, body);
						result = body.toString("UTF-8");
					}
					conn.disconnect();
				} catch (final IOException e) {
					final int status = code;
					manager.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(status, e.toString());
						}
					});
					return;
				}
				final Object response = result;
				manager.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(response);
					}
				});
			}
		});
	}

	/**
	 * Try-with-resources on the two existing variables closes both streams, whether the copy
	 * finishes or fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (in; out) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}

	private static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// The separator goes before every pair but the first, so no trailing '&' is
					// left.
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
