/*
 * Shows the podcast preference screen and keeps each list preference's summary equal to its chosen
 * entry. onCreatePreferences loads the screen and finds the play-mode list; onResume sets its
 * summary and registers for shared-preference changes, and onPause unregisters, so updates arrive
 * only while the fragment is resumed.
 */
package com.mivorio.dev137436.app217465;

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
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Installs the preference screen and looks up the play mode preference.
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must name the same default preferences that onResume registered with, or the listener
        // would stay attached.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This relies on onCreatePreferences having already set playModePreference.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key not on this screen and the instanceof check skips
        // it, so only list preferences shown here get their summary refreshed.
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            listPref.setSummary(listPref.getEntry());
        }
    }
}
