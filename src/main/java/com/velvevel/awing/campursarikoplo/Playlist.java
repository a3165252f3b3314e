package com.velvevel.awing.campursarikoplo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, the play and repeat modes, and the header
 * fields that the playlist managers carry over when they rebuild a list. Screens build one with
 * PlaylistBuilder; the managers expand, save and load one with PlaylistBuilder and PlaylistLoader.
 */
public class Playlist extends PlaylistHeader {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the current index moves on.
     */
    public enum AdvanceReason {
        MANUAL,
        /** The player finished the current track. */
        AUTOMATIC
    }

    /**
     * The life of a builder's or loader's work: not started, running, finished.
     */
    private enum TaskState {
        PENDING,
        RUNNING,
        FINISHED
    }

    /**
     * The assets folder of the bundled tracks: the part of the id before its first '/'.
     */
    public String folder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the track arrays hold a podcast feed entry, so that the list must be expanded by
     * the playlist manager rather than built on the spot.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        final String[] types = context.getResources().getStringArray(typesArray);
        final String[] files = context.getResources().getStringArray(filesArray);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.FEED && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.TrackType trackType(String name) {
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    /**
     * Called before a screen compares its list with the player's; nothing needs preparing.
     */
    static void prepareCompare() {
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The item at the index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, however its tracks or order changed since: the ids match.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track.
     */
    public boolean isIdentical(Playlist other) {
        return other == this
                || isSamePlaylist(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /**
     * Moves to the next track, for the reason given. When a track ends, ONE_TRACK keeps it
     * current. Past the last one only ALL_TRACKS goes back to the first; the index stays on the
     * last otherwise.
     */
    public void next(AdvanceReason reason) {
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the previous track. Before the first one only ALL_TRACKS goes round to the last;
     * the index stays on the first otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new place.
     */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year));
        }
        return new JSONObject().put("items", array).put("currentIndex", currentIndex)
                .put("id", id).put("title", title).put("ownerClassName", ownerClassName)
                .put("source", name(source)).put("playMode", name(playMode))
                .put("repeatMode", name(repeatMode)).put("folder", folder)
                .put("playbackState", name(playbackState)).put("description", description)
                .put("author", author).put("artwork", artwork).put("category", category)
                .put("info", info).put("version", version).put("type", type)
                .put("urlPrefix", urlPrefix).put("fileExtension", fileExtension)
                .put("titleFormat", titleFormat).put("extraFlags", extraFlags)
                .put("dataSource", dataSource).put("storageDir", storageDir)
                .put("cacheDir", cacheDir).put("extra", extra);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        final JSONArray array = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final AudioItem item = new AudioItem(string(object, "title"), string(object, "description"),
                    string(object, "uri"), AudioItem.TrackType.valueOf(object.getString("type")));
            item.artist = string(object, "artist");
            item.album = string(object, "album");
            item.year = string(object, "year");
            items.add(item);
        }
        final Playlist playlist = new Playlist(items);
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.id = string(json, "id");
        playlist.title = string(json, "title");
        playlist.ownerClassName = string(json, "ownerClassName");
        playlist.source = value(PlaylistSource.class, json, "source");
        playlist.playMode = value(PlayMode.class, json, "playMode");
        playlist.repeatMode = value(RepeatMode.class, json, "repeatMode");
        playlist.folder = string(json, "folder");
        playlist.playbackState = value(AudioService.PlaybackState.class, json, "playbackState");
        playlist.description = string(json, "description");
        playlist.author = string(json, "author");
        playlist.artwork = string(json, "artwork");
        playlist.category = string(json, "category");
        playlist.info = string(json, "info");
        playlist.version = string(json, "version");
        playlist.type = string(json, "type");
        playlist.urlPrefix = string(json, "urlPrefix");
        playlist.fileExtension = string(json, "fileExtension");
        playlist.titleFormat = string(json, "titleFormat");
        playlist.extraFlags = string(json, "extraFlags");
        playlist.dataSource = string(json, "dataSource");
        playlist.storageDir = string(json, "storageDir");
        playlist.cacheDir = string(json, "cacheDir");
        playlist.extra = string(json, "extra");
        return playlist;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    private static <E extends Enum<E>> E value(Class<E> type, JSONObject json, String key) throws JSONException {
        return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
    }

    /**
     * The string under the key, or null where the key is absent (a null field is not written).
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

    /**
     * Builds a playlist: the screens from their four track arrays, the playlist managers from the
     * same arrays read as strings. An entry of the podcast-feed type stands for the feed's
     * episodes, which are fetched over HTTP while the tracks are added, so the managers add them
     * on their worker thread; cancel() stops that from another thread.
     */
    public static class PlaylistBuilder extends PlaylistHeader {
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final Pattern YEAR = Pattern.compile("\\d{4}");
        private final List<AudioItem> items = new ArrayList<>();
        private volatile TaskState state = TaskState.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * A builder for a screen, which sets the id and the other fields itself.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesArray, int titlesArray,
                int descriptionsArray, int typesArray) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArray), resources.getStringArray(titlesArray),
                    resources.getStringArray(descriptionsArray), resources.getStringArray(typesArray));
        }

        /**
         * Adds one track per entry of the parallel arrays; a feed entry adds the feed's episodes.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = TaskState.RUNNING;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                final AudioItem.TrackType trackType = trackType(types[i]);
                if (trackType == AudioItem.TrackType.FEED) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], trackType));
                }
            }
            return this;
        }

        /**
         * Each RSS item with an enclosure becomes a downloadable track: the enclosure's URL, the
         * item's title and description, its itunes:author (else the channel's) as artist, the
         * channel's title as album and the year of its pubDate as year. A feed that cannot be
         * fetched or read fails the build.
         */
        private void addFeed(String address) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                String itemAuthor = null;
                String pubDate = null;
                String channelTitle = null;
                String channelAuthor = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    final String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        itemTitle = itemDescription = enclosure = itemAuthor = pubDate = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && channelTitle == null && "title".equals(tag)) {
                        channelTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "author".equals(tag)
                            && ITUNES_NAMESPACE.equals(parser.getNamespace())) {
                        if (inItem) {
                            itemAuthor = parser.nextText();
                        } else {
                            channelAuthor = parser.nextText();
                        }
                    } else if (event == XmlPullParser.START_TAG && inItem && "pubDate".equals(tag)) {
                        pubDate = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            final AudioItem item = new AudioItem(itemTitle, itemDescription, enclosure, AudioItem.TrackType.FILE);
                            item.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                            item.album = channelTitle;
                            // An RFC 822 date, e.g. "Wed, 15 Jun 2005 19:00:00 GMT": its first four digits in a row are the year
                            final Matcher year = pubDate == null ? null : YEAR.matcher(pubDate);
                            item.year = year != null && year.find() ? year.group() : null;
                            items.add(item);
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The playlist, or null when the build was cancelled or a feed failed. A SHUFFLE play mode
         * shuffles the tracks.
         */
        public Playlist build() {
            state = TaskState.FINISHED;
            if (cancelled || failed) {
                return null;
            }
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.copyHeader(this);
            playlist.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder, and loads one back with the
     * time the file was saved.
     */
    public static class PlaylistLoader {

        public enum LoadCancelMode {
            CANCEL
        }

        /**
         * Set from another thread to stop a load.
         */
        public volatile LoadCancelMode cancelMode;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private volatile TaskState state = TaskState.PENDING;
        private Playlist loaded;
        private boolean failed;

        /**
         * A loader, for load.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * A saver of the playlist, for save.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a playlist leaves hasFailed true.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = TaskState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    loaded = fromJson(new JSONObject(out.toString("UTF-8")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                state = TaskState.FINISHED;
            }
        }

        /**
         * The playlist that load read, or null.
         */
        public Playlist getPlaylist(Context context) {
            return loaded;
        }

        public void save(Context context, String filename) throws IOException {
            state = TaskState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = TaskState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return cancelMode == LoadCancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }
    }
}
