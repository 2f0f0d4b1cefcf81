/*
 * Hosts the podcast settings screen. onCreate inflates the layout, puts a
 * PodcastPreferencesFragment into the podcast_pref_content container, and installs the toolbar as
 * the action bar with an up arrow that closes the screen. getDefaultPlayMode lets other code read
 * the play mode that the fragment's list preference stores in the default shared preferences.
 */
package com.galrivio.abdurahmansudys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		AdLoader.onActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reads the "DEFAULT_PLAY_MODE" key and falls back to STREAM when the key is absent. The
	 * stored text must be the exact name of a PlayMode constant, because valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	public static PlayMode getDefaultPlayMode(final Context context) {
		PlayMode mode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null) {
			mode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}

		return mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace swaps out any fragment already in the container, so the container never holds
		// two preference fragments at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new
				PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();

		// The title and up arrow are set only when an action bar exists, which here depends on the
		// toolbar having been found in the layout.
		if (actionBar != null) {
			/* Configure the action bar and set its title. */
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow finishes this activity, returning to whatever screen launched it. The
			// item is still passed on to the superclass afterwards.
			case android.R.id.home: {
				finish();
				break;
			}

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
