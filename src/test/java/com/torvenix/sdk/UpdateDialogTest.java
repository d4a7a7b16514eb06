/*
 * Shows UpdateDialog with the offer held in PluginUpdateInfo and checks what it displays. Confirm
 * and cancel each close the dialog and pass true or false to onResult.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
	private Activity activity;
	private Boolean result;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// PluginUpdateInfo is one shared instance, so each test sets these fields again before
		// showing the dialog.
		PluginUpdateInfo.getInstance().packageVersionName = "2.0.0";
		PluginUpdateInfo.getInstance().updateContent = "<p>New <b>plug-in</b></p>";
	}

	private UpdateDialog show() {
		UpdateDialog dialog = new UpdateDialog(activity, new Callback<Boolean>() {
			@Override
			public void onResult(Boolean confirmed) {
				result = confirmed;
			}
		});
		dialog.show();
		return dialog;
	}

	private static String text(UpdateDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsOfferedUpdateAndConfirmReportsTrue() {
		UpdateDialog dialog = show();
		assertEquals("V2.0.0", text(dialog, R.id.joke_host_version));
		// The version name gets a leading V, and the HTML markup is dropped from the content,
		// whose surrounding whitespace the test trims.
		assertEquals("New plug-in", text(dialog, R.id.joke_host_content).trim());
		// In the default portrait layout the title breaks onto two lines; landscapeTitleIsOneLine
		// checks the other orientation.
		assertTrue(text(dialog, R.id.joke_host_title).contains("\n"));

		dialog.findViewById(R.id.joke_host_confirm).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Boolean.TRUE, result);
	}

	@Test
	public void cancelReportsFalseAndMissingContentIsEmpty() {
		PluginUpdateInfo.getInstance().updateContent = null;
		UpdateDialog dialog = show();
		// A null content is shown as empty text.
		assertEquals("", text(dialog, R.id.joke_host_content));

		dialog.findViewById(R.id.joke_host_cacel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Boolean.FALSE, result);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeTitleIsOneLine() {
		assertFalse(text(show(), R.id.joke_host_title).contains("\n"));
	}
}
