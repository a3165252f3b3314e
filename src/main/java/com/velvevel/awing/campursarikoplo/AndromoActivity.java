package com.velvevel.awing.campursarikoplo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView(), makes the layout's
 * R.id.toolbar the action bar when isToolbarEnabled(), with Up to the parent screen that
 * getParentClassNamesArray() names when isParentReachable(). The options menu gets an item that
 * opens PodcastPreferences.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached by Up.
     */
    public static class ParentHelper {

        /**
         * True when the design is "material", the one whose toolbar carries the Up arrow, and
         * the activity names a parent screen that the app registers.
         */
        public boolean isReachable(AndromoActivity activity, String design) {
            return "material".equals(design) && activity.getParentIntent() != null;
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen shows the detail of one item; the playlist screens do not.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the screen colours the window itself; the playlist screens do not.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the screens Up may lead to, tried in order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called with the colours taken from the toolbar's image; -1 for each where none is made.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int swatchColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // No swatch is made from an image here.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /**
     * Adds the item that opens the preferences, shown as an action when asAction is set and in
     * the overflow menu otherwise.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean asAction) {
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences)
                .setShowAsAction(asAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An intent for the first parent screen that the app registers, or null.
     */
    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            final Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }
}
