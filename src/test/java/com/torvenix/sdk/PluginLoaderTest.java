/*
 * Runs PluginLoader against a local PlatformServer that offers PLUGIN_V2 at version code 2. The
 * tests cover checks that match or miss the offer, downloads that are loaded or rejected, fallback
 * to the bundled plug-in, corrupt caches, and crash and failure reports. Every test starts with a
 * fresh server set as the JVM proxy, environment 1 and game id 7001. callback records each result
 * code in order, so tests assert on the whole sequence.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
	/**
	 * Inputs read from target: the newer plug-in the server serves and the bundled asset. Copies
	 * in the files directory are compared with them byte for byte.
	 */
	static final Path PLUGIN_V2 = Paths.get("target/plugin-v2.apk");
	static final Path BUNDLED = Paths.get("target/assets/pluginpaysdk.apk");

	private PlatformServer server;
	private Activity activity;
	private final List<Integer> codes = new ArrayList<>();
	private final Callback<Integer> callback = new Callback<Integer>() {
		@Override
		public void onSuccess(Integer code) {
			codes.add(code);
		}
	};

	@Before
	public void setUp() throws IOException {
		server = new PlatformServer(PLUGIN_V2, 2, "2.0.0");
		server.useAsProxy();
		PluginLoader.setServerEnvironment(1);
		BMApi.setCpGameId(7001);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls every 10 ms for up to 10 s and fails on timeout. Each pass idles the main looper so
	 * that callbacks HttpClient posted there actually run.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private File file(String name) {
		return new File(activity.getFilesDir(), name);
	}

	@Test
	public void loadPluginOffersNewerPluginAndDownloadLoadsIt() throws Exception {
		PluginLoader loader = new PluginLoader();
		loader.loadPlugin(activity, callback);
		AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Code 0 comes with the offer: the bundled plug-in has already been copied to BmPlugin.apk
		// and the loading dialog has closed.
		await(() -> !codes.isEmpty());
		assertEquals(List.of(0), codes);
		assertFalse(loading.isShowing());
		assertArrayEquals(Files.readAllBytes(BUNDLED), Files.readAllBytes(file("BmPlugin.apk").toPath()));

		Map<String, String> check = server.checks.get(0);
		assertEquals("7001", check.get("appId"));
		// The check carries the bundled plug-in's version, 1, which is below the server's 2, so
		// the server fills in the offer read below.
		assertEquals("1", check.get("packageVersionCode"));
		assertEquals("1", check.get("platformId"));
		PluginUpdateInfo info = PluginUpdateInfo.getInstance();
		assertEquals("2.0.0", info.packageVersionName);
		assertEquals(Files.size(PLUGIN_V2), info.packageSize);
		assertEquals(32, info.md5.length());

		loader.downloadPlugin(info.packageUrl, activity, callback, true);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		await(() -> codes.size() == 2);
		// The download adds code 1; hostTemp.apk then holds exactly the served bytes and the
		// plug-in counts as loaded.
		assertEquals(List.of(0, 1), codes);
		assertArrayEquals(Files.readAllBytes(PLUGIN_V2), Files.readAllBytes(file("hostTemp.apk").toPath()));
		assertTrue(PluginLoader.pluginLoaded);
	}

	@Test
	public void loadPluginWithoutOfferLoadsCachedPlugin() throws Exception {
		// With version 2 already cached, the check sends 2, the server offers nothing, and the
		// cached plug-in loads with code 1.
		Files.copy(PLUGIN_V2, file("BmPlugin.apk").toPath());
		new PluginLoader().loadPlugin(activity, callback);
		await(() -> !codes.isEmpty());
		assertEquals(List.of(1), codes);
		assertEquals("2", server.checks.get(0).get("packageVersionCode"));
	}

	@Test
	public void serverFailuresAndMismatchedDownloadsFallBackToLocalPlugin() throws Exception {
		// The unknown path gets a 404; a code is still reported, no partial download is kept, and
		// the bundled copy stays in place.
		new PluginLoader().downloadPlugin("http://api.test.platform-two.example/unknown.apk", activity, callback, false);
		await(() -> !codes.isEmpty());
		assertFalse(file("hostTemp.apk").exists());
		assertTrue(file("BmPlugin.apk").exists());

		// A download that doesn't match the offered MD5 is neither loaded nor kept.
		PluginUpdateInfo.getInstance().md5 = "00000000000000000000000000000000";
		new PluginLoader().downloadPlugin("http://api.test.platform-two.example/files/plugin.apk", activity, callback, false);
		await(() -> codes.size() == 2);
		assertFalse(file("hostTemp.apk").exists());

		// With the server gone the check itself fails, yet loadPlugin still ends with the local
		// plug-in and code 1.
		server.stop();
		new PluginLoader().loadPlugin(activity, callback);
		await(() -> codes.size() == 3);
		assertEquals(List.of(1, 1, 1), codes);
	}

	@Test
	public void productionServerIsNotTheTestHost() throws Exception {
		// Environment 2 sends the check elsewhere, so the server records none and the local
		// plug-in is used.
		PluginLoader.setServerEnvironment(2);
		new PluginLoader().loadPlugin(activity, callback);
		await(() -> !codes.isEmpty());
		assertEquals(List.of(1), codes);
		assertTrue(server.checks.isEmpty());
	}

	@Test
	public void loadLocalPluginCopiesBundledPluginAndRejectsCorruptCache() throws Exception {
		new PluginLoader().loadLocalPlugin(activity, callback);
		assertArrayEquals(Files.readAllBytes(BUNDLED), Files.readAllBytes(file("BmPlugin.apk").toPath()));

		// Non-APK bytes in the cache make the next load report -1 and leave pluginLoaded false.
		Files.write(file("BmPlugin.apk").toPath(), "not an apk".getBytes());
		new PluginLoader().loadLocalPlugin(activity, callback);
		assertEquals(List.of(1, -1), codes);
		assertFalse(PluginLoader.pluginLoaded);
	}

	@Test
	public void failedAssetCopyIsReported() throws Exception {
		// A dangling link: the plug-in is absent, and the copy cannot write through it.
		Files.createSymbolicLink(file("BmPlugin.apk").toPath(), Paths.get("/nonexistent/BmPlugin.apk"));
		new PluginLoader().loadLocalPlugin(activity, callback);
		// The copy failure reports -1 at once; the report with errorCode 1 and the game id reaches
		// the server afterwards.
		assertEquals(List.of(-1), codes);
		await(() -> !server.reports.isEmpty());
		Map<String, String> report = server.reports.get(0);
		assertEquals("sdk", report.get("source"));
		assertEquals("1", report.get("errorCode"));
		assertEquals("7001", report.get("gameId"));
		assertTrue(report.get("logInfo").startsWith("插件assets负责失败_"));
	}

	@Test
	public void savedCrashIsReportedOnce() throws Exception {
		PluginLoader.reportCrashLog(7001);
		MyCrashHandler handler = MyCrashHandler.getInstance(7001);
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

		Throwable gameCrash = new IllegalStateException("game crash");
		gameCrash.setStackTrace(new StackTraceElement[] {new StackTraceElement("org.game.Main", "update", "Main.java", 12)});
		handler.uncaughtException(Thread.currentThread(), gameCrash);
		// The saved game crash is uploaded once with source game; the call after it finds no file
		// and sends nothing.
		PluginLoader.reportCrashLog(7001);
		await(() -> server.reports.size() == 1);
		PluginLoader.reportCrashLog(7001);

		// Unlike the first crash, whose trace was set to a game class, this one keeps this test's
		// own trace and is reported with source sdk. The sleep then shows that no third report
		// follows.
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("sdk crash"));
		PluginLoader.reportCrashLog(7001);
		await(() -> server.reports.size() == 2);
		Thread.sleep(300);
		assertEquals(2, server.reports.size());

		Map<String, String> game = server.reports.get(0);
		assertEquals("game", game.get("source"));
		assertEquals("7001", game.get("gameId"));
		assertEquals("3", game.get("errorCode"));
		assertTrue(game.get("logInfo").contains("game crash"));
		assertEquals("android", game.get("terminal"));
		assertEquals("sdk", server.reports.get(1).get("source"));
	}

	@Test
	public void getProcessNameFindsOwnProcessOnly() {
		// Only the current pid maps to a process name; any other pid gives null.
		assertEquals(activity.getApplicationInfo().processName, PluginLoader.getProcessName(activity, Process.myPid()));
		assertNull(PluginLoader.getProcessName(activity, Process.myPid() + 1));
	}
}
