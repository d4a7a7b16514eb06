/*
 * One lazily built instance shared by every request. Its cached pool runs each request on an idle
 * or new thread, and its handler is bound to the main looper no matter which thread first calls
 * getInstance.
 */
package com.torvenix.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What requests share: the worker threads and the main-looper handler.
 */
public final class HttpManager {
	private static HttpManager instance;

	final ExecutorService executor = Executors.newCachedThreadPool();
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized HttpManager getInstance() {
		if (instance == null) {
			instance = new HttpManager();
		}
		return instance;
	}
}
