/*
 * One shared, mutable instance, so whatever last wrote its public fields, such as a test setting
 * md5, is what every later reader sees.
 */
package com.torvenix.sdk;

/**
 * 插件更新信息
 */
public final class PluginUpdateInfo {
	private static final PluginUpdateInfo INSTANCE = new PluginUpdateInfo();

	public String packageUrl;
	public String md5;
	public int packageSize;
	public String updateContent;
	public int updateType;
	public String packageVersionName;

	public static PluginUpdateInfo getInstance() {
		return INSTANCE;
	}
}
