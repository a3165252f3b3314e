/*
 * Checks the playlist rules under Robolectric. It covers moving to the next and previous track in
 * each repeat mode, and shuffling. It covers saving to and loading from a JSON file through
 * PlaylistLoader, carrying an AudioItem in a Parcel, filling feed episodes from the feed that
 * PlaylistTestSupport serves on port 26270, and telling which track arrays are expandable. Most
 * tests build their list with the playlist(int) helper, whose tracks are "file" entries on
 * localhost.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules that playing and saving rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:26270/" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1/list", "A list");
        // The titles are passed twice, once as titles and once as descriptions.
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist playlist = playlist(3);
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // Only ALL_TRACKS wraps around; in every other mode the index stays at the last or
            // first track.
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            playlist.repeatMode = mode;
            // Resetting to 1 for each mode makes every pass start from the same place, whatever
            // index the previous mode left.
            playlist.setCurrentIndex(1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(2, playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // For example, starting at 1, next gives 2, and a second next gives 0 with ALL_TRACKS
            // or stays at 2 otherwise.
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());

            playlist.setCurrentIndex(1);
            playlist.previous();
            assertEquals(0, playlist.getCurrentIndex());
            playlist.previous();
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist playlist = playlist(20);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();

        assertSame(current, playlist.getCurrentItem());
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        // Because each address is unique, 20 distinct addresses mean the shuffle lost and
        // duplicated no track.
        assertEquals(20, uris.size());
        // The current index must follow the current item to wherever the shuffle moved it.
        assertEquals(playlist.getCurrentIndex(), playlist.indexOfUri(current.uri));
    }

    @Test
    public void theSavedFileKeepsEveryField() throws Exception {
        Playlist playlist = playlist(2);
        for (Field field : Playlist.class.getFields()) {
            Object[] constants = field.getType().getEnumConstants();
            // Enum fields get their last constant and other fields get their own name as a String,
            // so each value differs from the builder's defaults; a public field of any other type
            // would make set throw.
            field.set(playlist, constants == null ? field.getName() : constants[constants.length - 1]);
        }
        AudioItem item = playlist.getItem(1);
        item.artist = "artist";
        item.album = "album";
        item.year = "2001";
        playlist.setCurrentIndex(1);
        // The file goes to the app's private files, where getFileStreamPath finds it below.
        new Playlist.PlaylistLoader(playlist).save(app(), "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), "list.json");
        Playlist loaded = loader.getPlaylist(app());

        assertFalse(loader.hasFailed());
        assertEquals(app().getFileStreamPath("list.json").lastModified(), loader.timestamp);
        for (Field field : Playlist.class.getFields()) {
            assertEquals(field.getName(), field.get(playlist), field.get(loaded));
        }
        assertEquals(1, loaded.getCurrentIndex());
        // The reloaded list must keep the tracks in the same order, not only the same set of
        // tracks.
        assertTrue(playlist.hasSameOrder(loaded));
        for (Field field : AudioItem.class.getFields()) {
            assertEquals(field.getName(), field.get(item), field.get(loaded.getItem(1)));
        }
    }

    @Test
    public void anItemTravelsInAParcel() throws Exception {
        AudioItem item = new AudioItem("title", "description", "http://localhost:26270/stream",
                AudioItem.TrackType.STREAM);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel has to be rewound before it is read, or the read would start past the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        for (Field field : AudioItem.class.getFields()) {
            assertEquals(field.getName(), field.get(item), field.get(copy));
        }
        assertTrue(copy.type.isLiveStream());
    }

    @Test
    public void feedEpisodesTakeArtistAlbumAndYearFromTheFeed() throws Exception {
        PlaylistTestSupport feed = new PlaylistTestSupport();
        // Passing true releases the feed latch at once, so the build below gets its answer without
        // waiting.
        feed.startFeedServer(true);
        try {
            // The one feed entry expands into its two episodes, at indexes 0 and 1.
            Playlist playlist = new Playlist.PlaylistBuilder("Audio1/list", "A list").addTracks(
                    new String[] {"http://localhost:26270/feed.xml"}, new String[] {""}, new String[] {""},
                    new String[] {"feed"}).build();
            AudioItem own = playlist.getItem(0);
            // Episode 1 has its own itunes:author and a pubDate in 2005; the album comes from the
            // channel title.
            assertEquals(Arrays.asList("Ann", "A podcast", "2005"), Arrays.asList(own.artist, own.album, own.year));
            AudioItem plain = playlist.getItem(1);
            // Episode 2 has neither, so it takes the channel's author and its year stays null.
            assertEquals(Arrays.asList("The Podcasters", "A podcast", null),
                    Arrays.asList(plain.artist, plain.album, plain.year));
        } finally {
            // Stopping the server also frees port 26270 for the next test that binds it.
            feed.stopFeedServer();
        }
    }

    @Test
    public void onlyAListWithAFeedIsExpandable() {
        assertTrue(Playlist.isExpandable(app(), R.array.Audio262698_track_types, R.array.Audio262698_track_files));
        assertFalse(Playlist.isExpandable(app(), R.array.Audio262699_track_types, R.array.Audio262699_track_files));
    }
}
