/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar-based action bar with an
 * up button, plus a static lookup of the saved default play mode. Pressing home finishes the
 * activity, and each stop is reported to AdManager.
 */
package com.velvevel.awing.campursarikoplo;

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

    public static PlayerType getDefaultPlayMode(Context context) {

        PlayerType result = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            String defaultPlayMode = preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            // Falls back to STREAM when nothing is stored; valueOf throws IllegalArgumentException
            // if the stored text names no PlayerType constant.
            result = PlayerType.valueOf(defaultPlayMode);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // The fragment is replaced on every onCreate, including recreation after a configuration
        // change, so only one instance fills the container.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Replace the action bar with a toolbar view.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Only when the layout has a toolbar does it become the support action bar; otherwise
            // the theme's action bar, if any, is used.
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null ) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        if (actionBar != null ) {
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Finishes the activity when the home item is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return the result of the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // super still runs after finish, so the default handling sees the item too.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Passes this activity to AdManager each time it stops.
        AdManager.onActivityStopped(this);

    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
