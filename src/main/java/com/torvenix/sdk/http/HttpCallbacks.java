/*
 * HttpClient tells a DownloadCallback apart by its type and writes the body to its file instead of
 * returning text.
 */
package com.torvenix.sdk.http;

/**
 * HTTP 回调
 */
public final class HttpCallbacks {

	public interface ResponseCallback {
		/** The body as a String, or for a DownloadCallback the saved File. */
		void onSuccess(Object result);

		/**
		 * code is the HTTP status of a non-2xx reply, or -1 when no status was read.
		 */
		void onFailure(int code, String msg);
	}

	/** Saves the body to dir/fileName. */
	public abstract static class DownloadCallback implements ResponseCallback {
		final String dir;
		final String fileName;

		public DownloadCallback(String dir, String fileName) {
			this.dir = dir;
			this.fileName = fileName;
		}
	}
}
