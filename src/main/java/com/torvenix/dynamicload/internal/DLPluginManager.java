/*
 * Process-wide loader of plug-in APKs. getInstance builds the single manager on first use. Each
 * loadApk first checks that the file parses as a package archive, then creates a DexClassLoader
 * whose parent is the host's class loader and records it under the archive's package name.
 */
package com.torvenix.dynamicload.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * 插件管理: loads plug-in APKs and keeps them by package name.
 */
public final class DLPluginManager {
	private static DLPluginManager instance;

	private final Context context;
	private final Map<String, DexClassLoader> plugins = new HashMap<String, DexClassLoader>();

	private DLPluginManager(Context context) {
		// Keeping the application context means the singleton never holds the activity passed in;
		// later getInstance calls ignore their context.
		this.context = context.getApplicationContext();
	}

	public static synchronized DLPluginManager getInstance(Context context) {
		if (instance == null) {
			instance = new DLPluginManager(context);
		}
		return instance;
	}

	/**
	 * Loads the APK at apkPath; null when it is not an APK.
	 */
	public DexClassLoader loadApk(String apkPath) {
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info == null) {
			return null;
		}
		String optimizedDir = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		DexClassLoader loader = new DexClassLoader(apkPath, optimizedDir, null, context.getClassLoader());
		// Loading the same package again replaces its earlier loader in the map.
		plugins.put(info.packageName, loader);
		return loader;
	}
}
