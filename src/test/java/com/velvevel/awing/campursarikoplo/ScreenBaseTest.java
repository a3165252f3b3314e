package com.velvevel.awing.campursarikoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher, the screen base AndromoActivity (through a minimal screen), the playlist adapter
 * and the time format.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** A playlist screen as the real ones are made: the shared layout, a list of two tracks. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuBuilder {
        final List<String> calls = new ArrayList<>();
        RecyclerView recycler;

        @Override protected boolean isParentReachable() {
            return new AndromoActivity.ParentHelper().isReachable(this, "material");
        }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
            calls.add("swatch " + toolbarColor + " " + swatchColor);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio262698_activity_title);
            final Playlist playlist = new Playlist.PlaylistBuilder("Test/list", "list")
                    .addTracks(new String[] {"a.amr", "b.amr"}, new String[] {"First", "Second"},
                            new String[] {"", ""}, new String[] {"asset", "asset"})
                    .build();
            recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio262698));
        }

        @Override public void onTrackClick(int index) { calls.add("click " + index); }
        @Override public void onCreateTrackContextMenu(ContextMenu menu, int index) {
            calls.add("menu " + index);
        }
    }

    @Test
    public void launcherListsTheEightScreensAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) list.getAdapter().getItem(i);
        }
        assertArrayEquals(new String[] {"Playlist 1", "Playlist 2", "Playlist 3", "Playlist 4",
                "Playlist 5", "Playlist 6", "Playlist 7", "Playlist 8"}, titles);

        shadowOf(list).performItemClick(6);

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.velvevel.awing.campursarikoplo.Audio262705",
                started.getComponent().getClassName());
    }

    @Test
    public void screenShowsItsTitleAndUpLeadsToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("Playlist 1", screen.getSupportActionBar().getTitle().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(List.of("swatch -1 -1"), screen.calls);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void optionsMenuPreferencesItemOpensThePreferences() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(screen.getMenuInflater(), menu, false);
        MenuItem item = menu.findItem(R.id.preferences);
        assertEquals(screen.getString(R.string.options_menu_preferences), item.getTitle().toString());

        assertTrue(screen.onOptionsItemSelected(item));

        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistRowsShowTitlesAndPassTapsAndLongPressesOn() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View second = screen.recycler.getChildAt(1);
        assertEquals("Second", ((TextView) second.findViewById(R.id.title_text)).getText().toString());

        second.performClick();
        second.performLongClick();

        assertEquals(List.of("swatch -1 -1", "click 1", "menu 1"), screen.calls);
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }
}
