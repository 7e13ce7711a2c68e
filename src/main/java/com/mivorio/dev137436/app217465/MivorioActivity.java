package com.mivorio.dev137436.app217465;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the Radio screens. onCreate sets the screen's content view through the no-argument
 * setContentView hook and installs the Toolbar; the screen then builds its own views. Up goes to
 * the first class named by getParentClassNamesArray, and the options menu gets the common
 * Preferences item.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private Toolbar toolbar;

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout, which holds the Toolbar under R.id.toolbar.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The screen's onCreate has run by now, so its controls exist. The Toolbar's background colour
     * is handed on as the swatch; -1 when it has none. The text colour is left to the screen (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(color, -1);
    }

    /**
     * Called once the Toolbar colours are known. color is the bar's background and textColor the
     * colour for text on it; -1 means no value.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Adds the items every screen shares after the screen's own menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferencesAsAction) {
        MenuItem preferences = menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        preferences.setShowAsAction(preferencesAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        } else if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached by Up.
     */
    public static class ActivityNavigator {

        public ActivityNavigator() {
        }

        /**
         * navigationStyle names the Up style of the screen ("material": the Toolbar's Up arrow).
         * The parent is reachable when the first of the screen's parent class names is an
         * activity of this app.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0 || parents[0] == null || parents[0].length() == 0) {
                return false;
            }
            Intent intent = new Intent().setClassName(activity, parents[0]);
            return intent.resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
