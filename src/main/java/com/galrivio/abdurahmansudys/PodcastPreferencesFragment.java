package com.galrivio.abdurahmansudys;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that refreshes list preferences whenever a shared preference changes while the
 * fragment is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences

		.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a()
	{
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a.a(d_3, b());
		PreferenceManager preferenceManager = this.a;
		boolean changedPreferenceScreen = false;
		if (screen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = screen;
			changedPreferenceScreen = true;
		}

		if ((changedPreferenceScreen) && (screen != null))
		{
			b = true;
			if ((c) && (!e.hasMessages(1))) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// Must be found here, because onResume dereferences it without a null check.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (prefs != null) {
			// Paired with registration in onResume, so changes are only handled while the fragment
			// is visible.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	public void onResume() {
		super.onResume();
		// Refreshed on resume because changes made while paused reached no listener.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference preference = a(key);

		if (preference instanceof ListPreference) {
			// Keys without a ListPreference, including null results from a(key), fail instanceof
			// and are skipped.
			preference.a(((ListPreference)preference).f());
		}
	}
}
