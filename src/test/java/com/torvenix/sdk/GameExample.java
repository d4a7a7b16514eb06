/*
 * Walks a game's start-up against a local PlatformServer. It syncs plug-in versions, asks for the
 * plug-in, and shows the update dialog when an update is offered. On confirm it downloads and
 * loads the new plug-in, then uploads a saved crash. done is set by whichever callback ends the
 * flow, and await polls it.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.widget.TextView;

import com.torvenix.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The example: what a game does with the SDK at start, against the stand-in platform server. Not a test: it
 * prints each step. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	private boolean done;

	@Test
	public void run() throws Exception {
		PlatformServer server = new PlatformServer(PluginLoaderTest.PLUGIN_V2, 2, "2.0.0");
		server.useAsProxy();
		// With environment 1, requests reach the local server; with 2, PluginLoaderTest shows that
		// none arrive.
		PluginLoader.setServerEnvironment(1);
		BMApi.setCpGameId(7001);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final PluginLoader loader = new PluginLoader();
		final Callback<Integer> loaded = new Callback<Integer>() {
			@Override
			public void onSuccess(Integer code) {
				System.out.println("plug-in loaded: " + code);
				done = true;
			}
		};

		PluginLoader.syncPluginVersions(activity, new Callback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				System.out.println("syncPluginVersions: " + result);
			}
		});
		loader.loadPlugin(activity, new Callback<Integer>() {
			@Override
			public void onSuccess(Integer code) {
				System.out.println("loadPlugin: " + code);
				// Only code 0, which the tests show comes with an offered update, leads to the
				// dialog; any other code ends the flow.
				if (code != 0) {
					done = true;
					return;
				}
				UpdateDialog dialog = new UpdateDialog(activity, new Callback<Boolean>() {
					@Override
					public void onResult(Boolean update) {
						System.out.println("update dialog: " + update);
						if (update) {
							// Confirm downloads the offered package and reports to loaded; cancel
							// loads the plug-in already on the device instead.
							loader.downloadPlugin(PluginUpdateInfo.getInstance().packageUrl, activity, loaded, true);
						} else {
							loader.loadLocalPlugin(activity, loaded);
						}
					}
				});
				dialog.show();
				for (int id : new int[] {R.id.joke_host_title, R.id.joke_host_version, R.id.joke_host_content}) {
					System.out.println("  " + ((TextView) dialog.findViewById(id)).getText().toString().trim());
				}
				// Clicking confirm in code lets the example run unattended, and the click reaches
				// onResult(true) above.
				dialog.findViewById(R.id.joke_host_confirm).performClick();
			}
		});
		// await also idles the main looper, where HttpClient posts its results; without that, none
		// of the callbacks above would run.
		PluginLoaderTest.await(() -> done);
		System.out.println("downloaded plug-in: " + new File(activity.getFilesDir(), "hostTemp.apk").length() + " bytes");

		PluginLoader.reportCrashLog(BMApi.getCpGameId());
		// The crash upload is not awaited, so the sleep gives it time before the server's counts
		// are printed.
		Thread.sleep(500);
		System.out.println("server received update checks: " + server.checks);
		System.out.println("server received exception reports: " + server.reports.size());
		server.stop();
	}
}
