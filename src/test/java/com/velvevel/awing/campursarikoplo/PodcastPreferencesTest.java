/*
 * Checks the PodcastPreferences screen under Robolectric: the toolbar title, the DEFAULT_PLAY_MODE
 * list preference, and the up button. The list preference test reads the summary, then reads the
 * stored value back through getDefaultPlayMode. JUnit makes a new test instance for each method,
 * so every test gets a freshly set-up activity from the field initializers.
 */
package com.velvevel.awing.campursarikoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * setup() takes the activity through create, start and resume, so the fragment and toolbar
     * exist before any test runs.
     */
    private final ActivityController<PodcastPreferences> controller =
            Robolectric.buildActivity(PodcastPreferences.class).setup();
    private final PodcastPreferences activity = controller.get();

    @Test
    public void opensWithItsTitle() {
        assertEquals(activity.getString(R.string.options_menu_preferences),
                activity.toolbar.getTitle().toString());
    }

    @Test
    public void choosingAPlayModeStoresItAndShowsItsEntry() {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference preference = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice is made, the summary shows the Stream entry.
        assertEquals("Stream", preference.getSummary().toString());

        // The preference stores the enum's name, which getDefaultPlayMode turns back into a
        // PlayerType.
        preference.setValue(PlayerType.DOWNLOAD.name());

        assertEquals("Download, then play", preference.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upFinishesTheScreen() {
        // A menu item with android.R.id.home is what the toolbar's up button delivers.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
