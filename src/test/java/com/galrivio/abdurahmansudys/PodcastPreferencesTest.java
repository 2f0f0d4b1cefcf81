/*
 * Checks the podcast preferences screen. The default play mode starts as STREAM with summary
 * Stream; choosing DOWNLOAD through the list preference changes both the stored mode and the
 * summary; and the toolbar's home item finishes the activity.
 */
package com.galrivio.abdurahmansudys;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void choosesThePlayModeShowsItAndCloses() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences activity = controller.get();
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertTrue(activity.findViewById(R.id.toolbar).getParent() instanceof ScrimInsetsLinearLayout);

		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());

		// What choosing an entry in the list does.
		if (playMode.callChangeListener("DOWNLOAD")) {
			playMode.setValue("DOWNLOAD");
		}
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Download", playMode.getSummary().toString());

		// A RoboMenuItem with android.R.id.home stands for the toolbar's up button.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}
}
