/*
 * Opens the home screen under Robolectric and checks that its list has one row per entry of the
 * screen class array plus two more, and that tapping the first row after the screens starts a view
 * intent for this package's market details link.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsScreensAndOpensStoreLink() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int screens = home.getResources().getStringArray(R.array.home_screen_classes).length;
        assertEquals(screens + 2, list.getAdapter().getCount());

        // Position screens is the first row past the screen rows; with 15 classes it would be
        // position 15.
        list.performItemClick(null, screens, 0);
        Intent intent = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev137436.app217465"), intent.getData());
    }
}
