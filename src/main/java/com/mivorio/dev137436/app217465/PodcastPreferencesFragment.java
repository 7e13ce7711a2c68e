package com.mivorio.dev137436.app217465;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Installs the preference screen and looks up the play mode preference.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreenOld = this.a_4.a(this.d_3, this.a_4.c);
        PreferenceManager preferenceManagerOld = this.a_4;

        boolean result = false;
        if (preferenceScreenOld != preferenceManagerOld.c) {
            if (preferenceManagerOld.c != null) {
                preferenceManagerOld.c.l();
            }
            preferenceManagerOld.c = preferenceScreenOld;
            result = true;
        }

        if (result && preferenceScreenOld != null) {
            this.b = true;
            // The message is posted only if one isn't already queued, so repeated calls never
            // queue duplicates.
            if (this.c_3 && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast throws ClassCastException if the DEFAULT_PLAY_MODE entry is not a
        // ListPreference.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            // This pairs with the registration in onResume, so the listener is active only while
            // the screen is resumed.
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This relies on a() having already set playModePreference.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            // The listener is registered after the summary is refreshed, so changes made while
            // paused still show on return.
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference connectionPref = a(key);
        // Only ListPreference entries are handled. Other keys, and keys with no matching
        // preference, fail instanceof and are ignored.
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            listPref.a(listPref.f());
        }
    }
}
