/*
 * Checks how syncPluginVersions chooses what stays in BmPlugin.apk: the cached file, the bundled
 * asset, a finished download in hostTemp.apk, or a copy in external storage. It also checks when
 * the cache is copied back out to external storage. archiveInfo registers the version codes and
 * signatures the loader compares for each file.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class PluginSyncTest {
	private Application app;
	private File cache;
	private File external;
	private int successes;
	private final Callback<Boolean> callback = new Callback<Boolean>() {
		@Override
		public void onSuccess(Boolean done) {
			assertTrue(done);
			successes++;
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cache = new File(app.getFilesDir(), "BmPlugin.apk");
		external = new File(Environment.getExternalStorageDirectory(), "bmsdk/.bmsdk/Bm290Plugin.apk");
	}

	@After
	public void tearDown() {
		// BMID is static and decides the external file name, so it is reset to keep later tests on
		// the default.
		BMUser.BMID = 0;
	}

	private static void put(Path apk, File to) throws IOException {
		to.getParentFile().mkdirs();
		Files.copy(apk, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void assertSameFile(Path expected, File actual) throws IOException {
		assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual.toPath()));
	}

	private void sync() {
		int before = successes;
		PluginLoader.syncPluginVersions(app, callback);
		// The callback must have run once, with true, before syncPluginVersions returns.
		assertEquals(before + 1, successes);
	}

	/** What the host reports for the file: Robolectric reads no APK signatures. */
	private void archiveInfo(File file, int versionCode, String signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.torvenix.plugin";
		info.versionCode = versionCode;
		info.signatures = new Signature[] {new Signature(signature)};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
	}

	@Test
	public void newerBundledOrDownloadedPluginReplacesCache() throws IOException {
		Files.write(cache.toPath(), "old plug-in".getBytes());
		archiveInfo(cache, 0, "aa");
		sync();
		// Cache version 0 is below the bundled plug-in, so the bundled copy replaces it.
		assertSameFile(PluginLoaderTest.BUNDLED, cache);

		archiveInfo(cache, 1, "aa");
		put(PluginLoaderTest.PLUGIN_V2, new File(app.getFilesDir(), "hostTemp.apk"));
		sync();
		// With the cache now at version 1, the waiting hostTemp.apk replaces it and is deleted.
		assertSameFile(PluginLoaderTest.PLUGIN_V2, cache);
		assertFalse(new File(app.getFilesDir(), "hostTemp.apk").exists());
	}

	@Test
	public void cacheIsCopiedToExternalStorageWhenPermitted() throws IOException {
		put(PluginLoaderTest.PLUGIN_V2, cache);
		put(PluginLoaderTest.BUNDLED, external);
		File yyExternal = new File(external.getParentFile(), "YY290BmPlugin.apk");
		BMUser.BMID = 1;
		sync();
		// With BMID 1 the external copy is named YY290BmPlugin.apk, and without storage
		// permissions nothing is written there.
		assertFalse(yyExternal.exists());

		shadowOf(app).grantPermissions(PluginLoader.PERMISSIONS);
		sync();
		assertSameFile(PluginLoaderTest.PLUGIN_V2, yyExternal);

		BMUser.BMID = 0;
		sync();
		// Back on BMID 0, the cache overwrites the older Bm290Plugin.apk placed at the start.
		assertSameFile(PluginLoaderTest.PLUGIN_V2, external);
	}

	@Test
	public void newerExternalPluginEntersCacheOnlyWithSameSignatures() throws IOException {
		shadowOf(app).grantPermissions(PluginLoader.PERMISSIONS);
		put(PluginLoaderTest.BUNDLED, cache);
		put(PluginLoaderTest.PLUGIN_V2, external);
		archiveInfo(new File(app.getFilesDir(), "bmtemp.apk"), 1, "aa");
		archiveInfo(external, 2, "bb");
		sync();
		// The external plug-in, at version 2 above the 1 set for bmtemp.apk, is ignored while its
		// signature differs and copied in once it matches.
		assertSameFile(PluginLoaderTest.BUNDLED, cache);

		archiveInfo(external, 2, "aa");
		sync();
		assertSameFile(PluginLoaderTest.PLUGIN_V2, cache);
	}
}
