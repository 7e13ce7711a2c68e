/*
 * Settings screen: inflates a layout, places a PodcastPreferencesFragment in its content container
 * and sets the toolbar up as an action bar with an up button and a preferences title. The static
 * getPlayMode lets any caller read the stored default play mode without this activity running.
 */
package com.mivorio.dev137436.app217465;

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

    /**
     * Falls back to STREAM when no value is stored; a stored value must equal a PlayerType
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(context);
        if (options != null) {
            String stringPlayMode = options.getString("DEFAULT_PLAY_MODE", playMode.name());
            playMode = PlayerType.valueOf(stringPlayMode);
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Uses replace, so running onCreate again after a configuration change leaves one fragment
        // in the container rather than stacking a second.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up button closes this screen instead of navigating to a parent; the event still
            // goes on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }
}
