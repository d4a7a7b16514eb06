/*
 * Makes a plugin APK ready to load through DLPluginManager, keeps its copies in line with each
 * other, and reports errors to a remote endpoint. The cached copy in the app's files directory is
 * the one that gets loaded. It is seeded from the bundled asset when missing, replaced by a newer
 * downloaded or bundled copy, and mirrored to a copy on external storage. Loading runs in one of
 * two ways: loadPlugin first asks the server whether an update package exists, while
 * loadLocalPlugin loads the cached copy straight away. syncPluginVersions is the step that
 * promotes a downloaded hostTemp.apk into the cache. Results go to the caller's Callback: 1 when
 * the plugin loaded, -1 when it failed, and 0 when update details were stored in PluginUpdateInfo
 * instead.
 */
package com.torvenix.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.CarshReportEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.sdk.http.HttpCallbacks;
import com.torvenix.sdk.http.HttpClient;
import com.torvenix.sdk.http.HttpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 插件加载管理
 */
public final class PluginLoader {
	/**
	 * Set only by loadPluginApk: true after DLPluginManager returns a non-null result, and false
	 * after a null result; an exception leaves it unchanged.
	 */
	public static boolean pluginLoaded = false;//判断插件是否加载完成

	/**
	 * 服务器地址
	 */
	private static String baseUrl = (BMUser.BMID == 1) ? "https://api.platform-one.example/" : "https://api.platform-two.example/";

	//读写SD卡权限
	public static final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 *  加载即将服务器上校验插件版本号
	 * @param context
	 */
	public final void loadPlugin(final Context context, final Callback<Integer> callback){
		// The cached path is a fixed name, so every loader and syncPluginVersions agree on one
		// file. A missing file is first seeded from the bundled asset. If that copy fails,
		// copyAssets only reports and logs the error, and the later load reaches the callback with
		// -1. The log after checkPluginUpdate runs before the asynchronous check answers.
		String pluginPath = context.getFilesDir() + "/BmPlugin.apk";
		File pluginFile = new File(pluginPath);
		if(pluginFile.exists()){
			//检测插件版本
			checkPluginUpdate(context,pluginPath,pluginFile,callback);
			Log.i("com.torvenix.bm","插件加载成功_1");
		}else{
			copyAssets(context, "pluginpaysdk.apk", pluginPath);
			Log.i("com.torvenix.bm",pluginPath);
			//检测插件版本
			checkPluginUpdate(context,pluginPath,new File(pluginPath),callback);
			Log.i("com.torvenix.bm","插件加载成功_4");
		}
	}

	/**
	 * 设置服务器地址
	 * 1:设置测试服地址
	 * 2:设置正式服地址
	 * @param environment
	 */
	public static void setServerEnvironment(int environment){
		// Any value other than 1 or 2 leaves baseUrl unchanged. Option 2 repeats the same
		// BMUser.BMID choice that set the static initial value. Only requests built after this
		// call use the new base.
		if(environment == 1){
			baseUrl = "http://api.test.platform-two.example/";
		}else if(environment == 2){
			baseUrl = (BMUser.BMID == 1) ? "https://api.platform-one.example/" : "https://api.platform-two.example/";
		}
	}


	/**
	 * 复制assets中的文件或目录
	 * @param context
	 * @param assetDir
	 * @param dir
	 */
	private void copyAssets(Context context, String assetDir, String dir){
		// Recursive copy. An asset name whose listing is empty is treated as a single file and
		// streamed to dir. Otherwise dir is created and each child is copied under the same
		// relative name. Any exception is reported remotely and swallowed, so callers always
		// continue.
		try {

			String[] files = context.getAssets().list(assetDir);

			// 判断是否是文件
			if (files.length <= 0) {
				// FileOutputStream truncates an existing target, so a stale copy at dir is fully
				// replaced. Both streams close even if a read fails.
				try (InputStream is = context.getAssets().open(assetDir);
					 FileOutputStream fos = new FileOutputStream(new File(dir))) {
					byte[] buffer = new byte[1024];
					int count = 0;
					while ((count = is.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
					fos.flush();
				}
				Log.i("com.torvenix.bm","copyAssets_成功");
			}
			else { // 文件目录
				File dirFile = new File(dir);
				dirFile.mkdirs(); // 拷贝该目录下的所有文件
				for (String filename : files) {
					copyAssets(context, assetDir + "/" + filename, dir + "/" + filename);
				}
			}

		} catch (Exception e) {
			reportError(BMApi.getCpGameId(), "插件assets负责失败_" + e.toString());
			Log.i("com.torvenix.bm","copyAssets_失败:"+e.toString());
			e.printStackTrace();
		}
	}




	/**
	 * 根据pid获取进程名
	 *
	 * @param context
	 * @param pid
	 * @return
	 */
	public static String getProcessName(Context context, int pid) {
		// Returns null when the process list is unavailable or when no entry has this pid.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}


	/**
	 * 校验即将服务器上插件版本号
	 */
	private void checkPluginUpdate(final Context context,String path,final File pluginFile,
								   final Callback<Integer> callback){
		// The plugin's own versionCode is read from the archive without installing it and is sent
		// to the server as packageVersionCode. The SDK version string is fixed.
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path,PackageManager.GET_ACTIVITIES);
		// When the archive cannot be parsed, no server check is made and the file goes straight to
		// loadPluginApk.
		if(packageInfo != null) {
			String versionName = packageInfo.versionName;// 版本名
			int versionCode = packageInfo.versionCode;// 版本号
			Log.i("com.torvenix.bm", "versionName:" + versionName + "&&versionCode:" + versionCode);
			Map<String, String> httpParams = new HashMap<String, String>();
			httpParams.put("platformId", (BMUser.BMID == 1) ? "4" : "1");

			httpParams.put("productId", (BMUser.BMID == 1) ? "15" : "4");
			httpParams.put("appId", String.valueOf(BMApi.getCpGameId()));
			httpParams.put("versionType", "1");

			httpParams.put("statisticsNo", (BMUser.BMID == 1) ? "400" : "35");

			httpParams.put("terminal", "android");

			//SDK版本号
			httpParams.put("versionCode", "2.9.0");

			//插件版本号
			httpParams.put("packageVersionCode", String.valueOf(versionCode));
			// loadingDialog works as a guard. While a dialog from an earlier check is still set,
			// this call sends no request and calls no callback.
			if (loadingDialog == null) {
				showLoading(context, "加载中...请稍候");
				String url = baseUrl + "api/platform/v1/sdk-version/check-update-package";
				//检测服务器插件版本
				HttpClient.get(url, httpParams, new HttpCallbacks.ResponseCallback() {

					@Override
					public void onSuccess(Object result) {
						String res = (String) result;
						dismissLoading();
						Log.i("com.torvenix.bm", res);
						if (!TextUtils.isEmpty(res)) {
							try {
								// Every response other than a status of 1 with a content object
								// that holds packageUrl falls through to loading the local file.
								// That includes empty text, missing keys, other status values and
								// parse errors.
								JSONObject jsonObject = new JSONObject(res);
								if (jsonObject.has("status")) {
									int status = jsonObject.getInt("status");
									if (status == 1) {
										if (jsonObject.has("content")) {
											String content = jsonObject.getString("content");
											// content is read as a string and parsed again, so it
											// may arrive either as a nested object or as JSON
											// text.
											JSONObject json = new JSONObject(content);
											Log.i("com.torvenix.bm", json.toString());


											// The update fields are written into a shared
											// singleton. md5Matches later reads md5 from it, so
											// this response must be handled before
											// downloadPlugin's result is checked.
											PluginUpdateInfo info = PluginUpdateInfo.getInstance();


											if (json.has("packageUrl")) {
												info.packageUrl = json.getString("packageUrl");

												if (json.has("mD5")) {
													info.md5 = json.getString("mD5");
												}
												if (json.has("packageSize")) {
													info.packageSize = json.getInt("packageSize");
												}
												if (json.has("updateContent")) {
													info.updateContent = json.getString("updateContent");
												}
												if (json.has("updateType")) {
													info.updateType = json.getInt("updateType");
												}
												if (json.has("packageVersionName")) {
													info.packageVersionName = json.getString("packageVersionName");
												}
												// A 0 result means an update package was found. The
												// plugin is not loaded here, and the caller is
												// expected to follow up, for example with
												// downloadPlugin using info.packageUrl.
												if (callback != null) {
													callback.onSuccess(0);
												}
												Log.i("com.torvenix.bm", info.toString());
											}else{
												Log.i("com.torvenix.bm","插件加载9");
												//插件加载
												loadPluginApk(context, pluginFile, callback);
											}
										}else{
											Log.i("com.torvenix.bm","插件加载7");
											//插件加载
											loadPluginApk(context, pluginFile, callback);
										}
									}else{
										Log.i("com.torvenix.bm","插件加载6");
										//插件加载
										loadPluginApk(context, pluginFile, callback);
									}
								}else{
									Log.i("com.torvenix.bm","插件加载5");
									//插件加载
									loadPluginApk(context, pluginFile, callback);
								}
							}catch (Exception e){
								Log.i("com.torvenix.bm", "插件加载4：" + e.getMessage());
								//插件加载
								loadPluginApk(context, pluginFile, callback);

							}
						}else{
							Log.i("com.torvenix.bm","插件加载3");
							//插件加载
							loadPluginApk(context, pluginFile, callback);
						}

					}

					@Override
					public void onFailure(int errorCode, String errorMsg) {
						// Network failure never blocks startup; the existing local file is loaded
						// instead.
						dismissLoading();
						Log.i("com.torvenix.bm", "插件加载2:" + errorCode + "->" + errorMsg);
						//插件加载
						loadPluginApk(context, pluginFile, callback);

					}
				});
			}
		}else{
			Log.i("com.torvenix.bm","插件加载1");
			loadPluginApk(context, pluginFile, callback);
		}

	}

	/**
	 * 加载插件
	 *
	 * @param context
	 */
	private static void loadPluginApk(Context context, File pluginFile, Callback<Integer> callback){
		// The callback receives 1 only when DLPluginManager returns a non-null result. A null
		// result and a thrown exception both end as -1, and only the exception is reported
		// remotely.
		int result = 0;//加载失败:0;加载成功:1
		try{
			if (DLPluginManager.getInstance(context).loadApk(pluginFile.getAbsolutePath()) != null){
				//插件加载成功
				pluginLoaded = true;
				result = 1;
				Log.i("com.torvenix.bm", "插件加载成功_5");
				Log.i("com.torvenix.bm","用户插件加载成功^_^");
			}else{
				pluginLoaded = false;
				result = 0;
				Log.i("com.torvenix.bm","用户插件加载失败^_^");
			}

		}catch (Exception e){
			//插件加载错误
			result = 0;
			reportError(BMApi.getCpGameId(), "插件加载失败_" + e.getMessage() + "::" + e.toString());
			Log.i("com.torvenix.bm","插件加载失败_6：" + e.getMessage() + ":::" + e.toString());
		}
		// A null callback is allowed; loading still happens and only the notification is skipped.
		if(callback != null){
			if(result == 0){
				//插件加载失败
				callback.onSuccess(-1);
			}else{
				//插件加载成功
				callback.onSuccess(1);
			}
		}
	}


	/**
	 * 启用本地插件
	 */
	public final void loadLocalPlugin(final Context context, final Callback<Integer> callback){
		// Same seeding as loadPlugin, but without the server check, so the callback only ever
		// receives 1 or -1.
		String pluginPath = context.getFilesDir() + "/BmPlugin.apk";
		File pluginFile = new File(pluginPath);
		if(pluginFile.exists()){
			//插件加载
			Log.i("com.torvenix.bm","插件加载9");
			loadPluginApk(context, pluginFile, callback);
		}else{
			Log.i("com.torvenix.bm","插件加载10");
			copyAssets(context, "pluginpaysdk.apk", pluginPath);
			//插件加载
			loadPluginApk(context, pluginFile, callback);
		}
	}






	/**
	 * 下载整包
	 *
	 * @param url
	 * @param context
	 * @param callback
	 * @param showDialog
	 */
	public final void downloadPlugin(String url, final Context context, final Callback<Integer> callback, final boolean showDialog) {
		// With showDialog false the download runs silently. Its result is then used only while
		// BMApi.httpAndDownloadApkTime is below BMApi.maxHttpAndDownloadApkTime.
		if(showDialog){
			showLoading(context, "正在下载中...，请耐心等待1-3分钟时间...");
		}
		// The callback is built with the files directory and the name hostTemp.apk. That is the
		// same file syncPluginVersions later checks for, and promotes into the cache when it has a
		// higher versionCode.
		HttpCallbacks.DownloadCallback downloadCallback = new HttpCallbacks.DownloadCallback(context.getFilesDir().getAbsolutePath(), "hostTemp.apk") {

			@Override
			public void onSuccess(Object result) {
				File file = (File) result;
				// A file whose digest differs from PluginUpdateInfo.md5 is deleted and treated as
				// a failed download. If no md5 was stored, every download fails this check.
				if(file != null && !md5Matches(file)){
					//与服务器MD5不一致的插件不加载也不保留
					file.delete();
					file = null;
				}
				if(showDialog){
					dismissLoading();
				}
				Log.i("com.torvenix.bm", "下载成功：" + BMApi.httpAndDownloadApkTime + "&&" + showDialog);
				// When neither condition holds, nothing is loaded and no callback is made. A
				// verified file stays as hostTemp.apk for the next syncPluginVersions.
				if(showDialog || (BMApi.httpAndDownloadApkTime < BMApi.maxHttpAndDownloadApkTime)){
					if(file != null) {
						Log.i("com.torvenix.bm", "下载成功..." + file.length());
						//插件加载
						loadPluginApk(context, file, callback);
					}else{
						Log.i("com.torvenix.bm", "下载失败...");
						// The fallback matches loadLocalPlugin: use the cached plugin, seeding it
						// from assets first when it is absent.
						String pluginPath = context.getFilesDir() + "/BmPlugin.apk";
						File pluginFile = new File(pluginPath);
						if(pluginFile.exists()){
							//插件加载
							loadPluginApk(context, pluginFile, callback);
						} else {
							copyAssets(context, "pluginpaysdk.apk", pluginPath);
							//插件加载
							loadPluginApk(context, pluginFile, callback);
						}
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				if(showDialog){
					dismissLoading();
				}
				Log.i("com.torvenix.bm", "下载失败：" + BMApi.httpAndDownloadApkTime + "&&" + showDialog);
				// Same gate and fallback as a rejected download, so a failed download still leads
				// to a load attempt unless the gate is closed.
				if(showDialog || (BMApi.httpAndDownloadApkTime < BMApi.maxHttpAndDownloadApkTime)){
					Log.i("com.torvenix.bm", "下载失败：" + errorCode + "&&" + errorMsg);
					String pluginPath = context.getFilesDir() + "/BmPlugin.apk";
					File pluginFile = new File(pluginPath);
					if(pluginFile.exists()){
						//插件加载
						loadPluginApk(context, pluginFile, callback);
					} else {
						copyAssets(context, "pluginpaysdk.apk", pluginPath);
						//插件加载
						loadPluginApk(context, pluginFile, callback);
					}
				}
			}
		};
		HttpManager.getInstance();
		HttpClient.get(url, null, downloadCallback);
	}

	/**
	 * Holds the one dialog shown by showLoading. It is non-null only between showLoading and
	 * dismissLoading, which also makes it the in-progress flag read by checkPluginUpdate.
	 */
	protected AlertDialog loadingDialog;

	/**
	 * 显示加载框
	 *
	 * @param msg
	 */
	private void showLoading(Context context, String msg) {
		// An empty or null message is replaced by a default. A second call while a dialog exists
		// is ignored, even if its message differs.
		if (TextUtils.isEmpty(msg))
			msg = "载入中，请稍候...";
		// The dialog can be dismissed neither by touch nor by back, so it stays until
		// dismissLoading runs.
		if (loadingDialog == null) {
			loadingDialog = DialogUtil.createLoadingDialog(context, msg);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	/**
	 * 销毁加载框
	 */
	protected final void dismissLoading() {
		// The field is cleared even when the dialog was not showing, so the next showLoading
		// always builds a fresh dialog.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}


	/**
	 * 同步插件版本
	 *
	 * @param callback
	 */
	public static void syncPluginVersions(Context context, Callback<Boolean> callback){
		// Runs synchronously on the caller's thread. callback must be non-null because it is
		// called without a check, and it always receives true, even when a step failed and was
		// only logged.
		String pluginPath = context.getFilesDir() + "/BmPlugin.apk";
		File pluginFile = new File(pluginPath);
		//当前插件存在版本对比：缓存
		if(pluginFile.exists()){
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo cacheInfo = pm.getPackageArchiveInfo(pluginFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

				Log.i("com.torvenix.bm","获取中");
				// bmtemp.apk is an extracted copy of the bundled asset, needed because version and
				// signature data can only be read from a file path.
				File tempFile = new File(context.getFilesDir() + "/bmtemp.apk"); //assets插件临时文件
				File hostTempFile = new File(context.getFilesDir() + "/hostTemp.apk"); //下载的插件文件
				try (InputStream is = context.getAssets().open("pluginpaysdk.apk");
					 FileOutputStream fos = new FileOutputStream(tempFile )) {
					byte[] buffer = new byte[1024];
					int count = 0;
					while ((count = is.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
					fos.flush();
				}
				PackageInfo assetsInfo = pm.getPackageArchiveInfo(tempFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				// Priority order: a newer bundled asset wins first, then a newer downloaded
				// hostTemp.apk. For example, cache 5 with asset 7 copies the asset over the cache
				// and deletes bmtemp.apk. Cache 7 with asset 5 and hostTemp 8 promotes hostTemp
				// and deletes it.
				if(cacheInfo != null) {
					int versionCode = cacheInfo.versionCode;// 插件版本号
					int assetsCode = assetsInfo.versionCode;// assets插件版本号
					Log.i("com.torvenix.bm","assets:"+assetsCode+":::versionCode:"+versionCode);
					// When assetsCode is not greater, bmtemp.apk is kept. It later serves as the
					// signature reference for an external copy.
					if(assetsCode > versionCode){
						boolean result = copyFile(tempFile.getAbsolutePath(),pluginFile.getAbsolutePath());
						tempFile.delete();
						Log.i("com.torvenix.bm","copy:"+result);
					}else{
						// A hostTemp.apk that is not newer than the cache, or cannot be parsed, is
						// left where it is.
						if(hostTempFile.exists()){
							PackageInfo hostTempInfo = pm.getPackageArchiveInfo(hostTempFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
							if(hostTempInfo != null && hostTempInfo.versionCode > versionCode){// 下载插件版本号
								boolean result = copyFile(hostTempFile.getAbsolutePath(),pluginFile.getAbsolutePath());
								hostTempFile.delete();
								Log.i("com.torvenix.bm","Hostcopy:"+result);
							}
						}
					}

				}

				// Below Android M hasPermissions always returns true, so external storage is used
				// there without a runtime check.
				if(hasPermissions(context,PERMISSIONS)){
					Log.i("com.torvenix.bm","权限检测sdk");
					//存在读写权限
					PackageInfo newCacheInfo = pm.getPackageArchiveInfo(pluginFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
					if(newCacheInfo != null){
						//获取本地插件sd卡路径
						String localApkSubPath = (BMUser.BMID == 1) ? "/bmsdk/.bmsdk/YY290BmPlugin.apk" : "/bmsdk/.bmsdk/Bm290Plugin.apk";
						// The external file name depends on BMUser.BMID, so the two BMID settings
						// never share one external copy.
						String localApkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + localApkSubPath;
						File localApk = new File(localApkPath);
						if(localApk.exists()){
							//获取插件版本号
							PackageInfo localInfo = pm.getPackageArchiveInfo(localApk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
							if(localInfo != null) {
								int sdVersionCode = localInfo.versionCode;// 本地插件版本号
								int versionCode = newCacheInfo.versionCode;// 缓存插件版本号
								// The newer side overwrites the older one, and equal versions copy
								// nothing. External 9 against cache 7 copies inward only when the
								// signatures match the reference.
								if(versionCode > sdVersionCode){
									//缓存->本地
									boolean result = copyFile(pluginFile.getAbsolutePath(),localApk.getAbsolutePath());
									Log.i("com.torvenix.bm","缓存->本地1:"+result);
								}else if(sdVersionCode > versionCode){
									//本地->缓存
									String referencePath = tempFile.exists() ? tempFile.getAbsolutePath() : pluginFile.getAbsolutePath();
									if (hasSameSignatures(pm, localApk.getAbsolutePath(), referencePath)) {
										boolean result = copyFile(localApk.getAbsolutePath(),pluginFile.getAbsolutePath());
										Log.i("com.torvenix.bm","本地->缓存1:"+result);
									} else {
										Log.i("com.torvenix.bm","本地->缓存1:signature mismatch");
									}
								}
							}

						}else{
							// No external copy yet, so the directory is created and the current
							// cache is written out as the first copy.
							String localDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bmsdk" + File.separator + ".bmsdk";
							File localDir = new File(localDirPath);
							if (!localDir.exists()) {
								localDir.mkdirs();
							}

							boolean result = copyFile(pluginFile.getAbsolutePath(), localApkPath);
							Log.i("com.torvenix.bm", "sdcopy:" + result);
						}

					}
				}


			} catch (Exception e1) {
				Log.i("com.torvenix.bm","检测版本失败..."+e1.getMessage());
			}
		}else{
			// With no cached plugin, only the external copy and the bundled asset are compared.
			// The cache file is written only when the external copy is newer and its signature
			// matches the asset.
			if(hasPermissions(context,PERMISSIONS)){
				Log.i("com.torvenix.bm","权限检测sdk");
				//存在读写权限
				String localApkSubPath = (BMUser.BMID == 1) ? "/bmsdk/.bmsdk/YY290BmPlugin.apk" : "/bmsdk/.bmsdk/Bm290Plugin.apk";
				String localApkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + localApkSubPath;
				File localApk = new File(localApkPath);
				// When no external copy exists, nothing is created here. The later loaders seed
				// the cache from assets instead.
				if(localApk.exists()){

					try {
						PackageManager pm = context.getPackageManager();
						PackageInfo localInfo = pm.getPackageArchiveInfo(localApk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

						Log.i("com.torvenix.bm", "获取中");
						File tempFile = new File(context.getFilesDir() + "/bmtemp.apk"); //assets插件临时文件
						try (InputStream is = context.getAssets().open("pluginpaysdk.apk");
							 FileOutputStream fos = new FileOutputStream(tempFile)) {
							byte[] buffer = new byte[1024];
							int count = 0;
							while ((count = is.read(buffer)) != -1) {
								fos.write(buffer, 0, count);
							}
							fos.flush();
						}
						PackageInfo assetsInfo = pm.getPackageArchiveInfo(tempFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
						// Either archive failing to parse skips the comparison. Exceptions in this
						// branch are swallowed without logging.
						if (localInfo != null && assetsInfo != null) {
							int versionCode = localInfo.versionCode;// 本地版本号
							int assetsCode = assetsInfo.versionCode;// assets插件版本号
							// The asset is newer here, so it overwrites the external copy. The
							// cache stays absent.
							if(versionCode > assetsCode){
								//本地->缓存
								if (hasSameSignatures(pm, localApk.getAbsolutePath(), tempFile.getAbsolutePath())) {
									boolean result = copyFile(localApk.getAbsolutePath(),pluginPath);
									Log.i("com.torvenix.bm","本地->缓存:"+result);
								} else {
									Log.i("com.torvenix.bm","本地->缓存:signature mismatch");
								}
							}else if(versionCode < assetsCode){
								//缓存->本地
								boolean result = copyFile(tempFile.getAbsolutePath(),localApk.getAbsolutePath());
								Log.i("com.torvenix.bm","缓存->本地:"+result);
							}

						}
					} catch (Exception e) {
					}

				}
			}
		}
		// Called whether or not any copy took place.
		callback.onSuccess(true);
	}


	/**
	 * True only when both archives parse, both carry at least one signature, and their signature
	 * sets are equal. Order and duplicates are ignored, so a missing file or an unsigned archive
	 * gives false.
	 */
	private static boolean hasSameSignatures(PackageManager pm, String apkPath, String referencePath) {
		PackageInfo apkInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		PackageInfo referenceInfo = pm.getPackageArchiveInfo(referencePath, PackageManager.GET_SIGNATURES);
		if (apkInfo == null || referenceInfo == null || apkInfo.signatures == null || referenceInfo.signatures == null
				|| apkInfo.signatures.length == 0 || referenceInfo.signatures.length == 0) {
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(apkInfo.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(referenceInfo.signatures)));
	}

	/**
	 * Any read or digest error gives false, which downloadPlugin treats like a mismatch.
	 */
	private static boolean md5Matches(File file) {
		try (InputStream is = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			// BigInteger drops leading zero bytes, and %032x pads the value back to 32 hex digits.
			// A digest that starts with 0x0a then still prints as "0a…". The match ignores case,
			// and a null stored md5 never matches.
			return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(PluginUpdateInfo.getInstance().md5);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns false without touching the target when the source is missing, is not a regular file,
	 * or is unreadable. I/O errors also return false, possibly after the target has been
	 * truncated.
	 */
	private static boolean copyFile(String oldPath, String newPath) {
		try {
			File oldFile = new File(oldPath);
			if (!oldFile.exists()) {
				Log.e("--Method--", "copyFile:  oldFile not exist.");
				return false;
			} else if (!oldFile.isFile()) {
				Log.e("--Method--", "copyFile:  oldFile not file.");
				return false;
			} else if (!oldFile.canRead()) {
				Log.e("--Method--", "copyFile:  oldFile cannot read.");
				return false;
			}

			// The target is overwritten, not appended, and its parent directory must already
			// exist.
			try (FileInputStream fileInputStream = new FileInputStream(oldFile);
				 FileOutputStream fileOutputStream = new FileOutputStream(newPath)) {
				byte[] buffer = new byte[1024];
				int byteRead;
				while (-1 != (byteRead = fileInputStream.read(buffer))) {
					fileOutputStream.write(buffer, 0, byteRead);
				}
				fileOutputStream.flush();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}



	/**
	 * 判断是否有SD卡读写权限
	 * @param context
	 * @param permissions
	 * @return
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		// Runtime checks apply only from Android M. Every listed permission must be granted, and
		// an empty list yields true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String p : permissions)
				if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
					return false;
		}
		return true;
	}





	/**
	 * 上传异常日志
	 *
	 * @param gameId
	 */
	public static void reportCrashLog(final int gameId) {
		// Reads a crash report stored by MyCrashHandler and posts it without waiting. A null
		// report or a gameId of 0 sends nothing.
		try {
			MyCrashHandler crashHandler = MyCrashHandler.getInstance(gameId);
			final CarshReportEntity report = crashHandler.deSerialization();
			if (report == null || report.getGameId() == 0) return;
			String url = baseUrl + "api/temporary/v1/exception/report";
			Map<String, String> params = new HashMap<>();

			//source[string] 异常来源(game:游戏；sdk:sdk;)
			if (!report.getLogInfo().contains("com.torvenix") && (report.getErrorCode() != 1 && report.getErrorCode() != 2)) {
				// "game" is chosen only when the log lacks the com.torvenix prefix and errorCode
				// is neither 1 nor 2. Any other case is labelled "sdk".
				params.put("source", "game");
			} else {
				params.put("source", "sdk");
			}
			//deviceModel[string]设备型号
			params.put("deviceModel", report.getDeviceModel());

			//deviceSystem[string]设备系统
			params.put("deviceSystem", report.getDeviceSystem());

			//terminalType[int]运行环境
			params.put("terminalType", String.valueOf(report.getTerminalType()));


			//userId[string]用户ID
			params.put("userId", String.valueOf(report.getUserId()));

			//gameId[string]游戏id
			params.put("gameId", String.valueOf(report.getGameId()));

			//version[string]游戏版本
			params.put("version", report.getVersion());

			//versionCode[string]游戏版本号
			params.put("versionCode", report.getVersionCode());

			//edition[string]版本序号
			params.put("edition", String.valueOf(report.getEdition()));

			//errorCode[int]异常类型
			params.put("errorCode", String.valueOf(report.getErrorCode()));

			//logInfo[string]日志信息
			params.put("logInfo", report.getLogInfo());

			//platformId[int]平台ID
			params.put("platformId", (BMUser.BMID == 1) ? "4" : String.valueOf(report.getPlatformId()));

			//productId[int]产品ID
			params.put("productId", (BMUser.BMID == 1) ? "15" : String.valueOf(report.getProductId()));

			//statisticsNo[int]渠道ID
			params.put("statisticsNo", (BMUser.BMID == 1) ? "400" : report.getStatisticsNo());

			//terminal[int]运行环境(android、ios)
			params.put("terminal", report.getTerminal());

			// The result is only logged, and the stored report is not cleared here.
			HttpClient.post(url, params, new HttpCallbacks.ResponseCallback() {
				@Override
				public void onSuccess(Object result) {
					Log.i("com.torvenix.bm", "异常日志上传成功");
				}

				@Override
				public void onFailure(int code, String errorMsg) {
					Log.i("com.torvenix.bm", "code:" + code + ":::" + errorMsg);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds a report from device Build fields and fixed SDK values, with userId -1 and errorCode
	 * 1, and posts it to the same endpoint as reportCrashLog. It is called from copyAssets and
	 * loadPluginApk, and the source is "sdk" on both branches.
	 */
	private static void reportError(int gameId,String logInfo){
			String url = baseUrl + "api/temporary/v1/exception/report";
			Map<String, String> params = new HashMap<>();
			//source[string] 异常来源(game:游戏；sdk:sdk;)
			if (!logInfo.contains("com.torvenix")) {
				params.put("source", "sdk");
			} else {
				params.put("source", "sdk");
			}
			//deviceModel[string]设备型号
			params.put("deviceModel", Build.BRAND + "_" + Build.MODEL);

			//deviceSystem[string]设备系统
			params.put("deviceSystem", Build.VERSION.RELEASE);

			//terminalType[int]运行环境
			params.put("terminalType", "1");


			//userId[string]用户ID
			params.put("userId", String.valueOf(-1));

			//gameId[string]游戏id
			params.put("gameId", String.valueOf(gameId));

			//version[string]SDK版本
			params.put("version", "2.9.0");

			//versionCode[string]SDK版本号
			params.put("versionCode", "290000");

			//edition[string]版本序号
			params.put("edition", "0");

			//errorCode[int]异常类型
			params.put("errorCode", "1");

			//logInfo[string]日志信息
			params.put("logInfo", logInfo);

			//platformId[int]平台ID
			params.put("platformId", (BMUser.BMID == 1) ? "4" : "1");

			//productId[int]产品ID
			params.put("productId", (BMUser.BMID == 1) ? "15" : "4");

			//statisticsNo[int]渠道ID
			params.put("statisticsNo", (BMUser.BMID == 1) ? "400" : "35");

			//terminal[int]运行环境(android、ios)
			params.put("terminal", "android");

			// Fire-and-forget: failures are only logged, so reporting never changes the loading
			// flow.
			HttpClient.post(url, params, new HttpCallbacks.ResponseCallback() {
				@Override
				public void onSuccess(Object result) {
					Log.i("com.torvenix.bm", "parent异常日志上传成功");
				}

				@Override
				public void onFailure(int code, String errorMsg) {
					Log.i("com.torvenix.bm", "parent->code:" + code + ":::" + errorMsg);
				}
			});
	}
}
