/*
 * Builds the launcher, reads its ListView's eight items as titles in order, taps the seventh row
 * and checks which screen class the started intent names.
 */
package com.velvevel.awing.campursarikoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher: it lists the eight playlist screens and opens the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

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

        // Position 6, the row "Playlist 7", must open the screen class Audio262705.
        shadowOf(list).performItemClick(6);

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.velvevel.awing.campursarikoplo.Audio262705",
                started.getComponent().getClassName());
    }
}
