/*
 * Shows the preferences defined in the podcast_preferences XML and keeps each list preference's
 * summary equal to its selected entry. The change listener is registered on the default shared
 * preferences in onResume and removed in onPause, so summaries only follow changes while the
 * fragment is in the foreground.
 */
package com.galrivio.abdurahmansudys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
		// The key must match the one getDefaultPlayMode reads, or the summary and the stored play
		// mode drift apart.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	public void onResume() {
		super.onResume();
		// The summary is refreshed on resume because changes made while paused are not heard.
		// getEntry is dereferenced, so this requires a stored value that matches one of the
		// entries.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Runs once per changed key while registered. The summary shows the entry label, not the
	 * stored value.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference preference = findPreference(key);

		if (preference instanceof ListPreference) {
			// Keys without a ListPreference, including null results from findPreference(key), fail instanceof
			// and are skipped.
			preference.setSummary(((ListPreference)preference).getEntry());
		}
	}
}
