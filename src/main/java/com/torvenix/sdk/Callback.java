/*
 * Both bodies are empty, so a result sent to a method the subclass did not override is silently
 * dropped.
 */
package com.torvenix.sdk;

/**
 * 回调: PluginLoader reports through onSuccess, UpdateDialog through onResult; override the one that is called.
 */
public abstract class Callback<T> {
	public void onSuccess(T result) {
	}

	public void onResult(T result) {
	}
}
