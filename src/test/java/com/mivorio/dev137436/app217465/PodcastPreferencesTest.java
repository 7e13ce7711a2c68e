/*
 * Opens the podcast preferences screen under Robolectric, picks a different default play mode
 * through its list dialog, and checks both the stored value and the summary shown. A second test
 * checks that the toolbar's up button finishes the screen.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private static PodcastPreferences open() {
        return Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    }

    @Test
    public void choosingAPlayModeStoresItAndShowsItsEntry() {
        PodcastPreferences screen = open();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing chosen yet, the mode is STREAM, and its entry text is the summary.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.performClick();
        // Idling the main looper lets the choice dialog show before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1, the second entry, stores DOWNLOAD.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
        assertEquals("Download, then play", playMode.getSummary().toString());
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        View up = null;
        // The up button is taken as an ImageButton child of the Toolbar; if there are several, the
        // last one is used.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        // Throws NullPointerException if no ImageButton was found.
        up.performClick();
        assertTrue(screen.isFinishing());
    }
}
