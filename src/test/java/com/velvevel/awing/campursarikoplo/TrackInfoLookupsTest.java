/*
 * Exercises the lookups that fetch track details. HttpInfoTask is run against a status page served
 * by an in-process HttpServer on a free local port. AssetInfoTask and FileTrackInfoTask are run
 * against tags preset in Robolectric's metadata retriever shadow. Every answer lands in one list
 * in arrival order, because run waits for the background work and then idles the main looper so
 * posted callbacks arrive before the assertions. The handler reads the page body and status code
 * at request time, so a test sets them before each run.
 */
package com.velvevel.awing.campursarikoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stream-status lookup against a status page served here, and the tag lookups against tags
 * that the host's decoder (ShadowMediaMetadataRetriever) reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupsTest {
    /**
     * Created and started before each test and stopped after it, so no port or context leaks
     * between tests.
     */
    private HttpServer server;
    /**
     * Sent with every response; changing it mid-test affects only later requests.
     */
    private int pageStatus = 200;
    /**
     * Body served by the handler; it must be set before any request arrives.
     */
    private String page;
    /**
     * Holds StreamInfo, TrackInfo, null or "url code" strings, in the order they were delivered.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only this path exists, and other paths get the server's 404. A lookup given the /stream
        // address therefore gets data only by requesting /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the encoded byte count rather than the character count, so multi-byte
            // text is sent whole.
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs the lookup as a screen does and delivers its answer on the main thread. */
    @SafeVarargs
    private final <P> void run(TrackInfoLoader<P, ?> task, P... params) throws Exception {
        // get blocks until the background work ends and fails the test after 10 seconds instead of
        // hanging; task failures come back wrapped in ExecutionException.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // The callback is queued on the main thread, and idling runs it before the caller inspects
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HttpInfoTask statusTask() {
        return new HttpInfoTask(new HttpInfoTask.PlaylistCallback() {
            @Override
            public void onInfoLoaded(StreamInfo trackInfo) {
                answers.add(trackInfo);
            }

            @Override
            public void onError(String url, int code) {
                answers.add(url + " " + code);
            }
        });
    }

    @Test
    public void statusPageGivesListenersAndSong() throws Exception {
        // Comma-separated fields: current, status, peak, max, unique, bitrate, then the song. The
        // song itself holds a comma and an &amp; entity, so the lookup must keep all of the text
        // after the sixth comma and decode the entity.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Song, Live &amp; Loud</body></html>";
        run(statusTask(), streamUrl());

        assertEquals(1, answers.size());
        StreamInfo info = (StreamInfo) answers.get(0);
        // Traced from the page: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate.
        assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Band - Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void failuresGiveTheirCodesThenTheEmptyResult() throws Exception {
        // A page with no comma-separated status line is expected to give code -1.
        page = "<html><body>No status here</body></html>";
        run(statusTask(), streamUrl());
        // Same address, but the server now answers 404, which is expected as -3.
        pageStatus = 404;
        run(statusTask(), streamUrl());
        int closedPort;
        // Closing the socket frees the port, so a connection to it is refused, which is expected
        // as -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/stream";
        // Each failure is expected to report its code through onError and then deliver
        // StreamInfo.empty() through onInfoLoaded, six answers in all.
        run(statusTask(), unreachable);

        // -1 and -3 mean the address has no usable status page: the screens remember it
        assertEquals(List.of(streamUrl() + " -1", StreamInfo.empty(), streamUrl() + " -3", StreamInfo.empty(),
                unreachable + " -2", StreamInfo.empty()), answers);
    }

    @Test
    public void tagLookupsGiveArtistAlbumAndYearOrNull() throws Exception {
        // The single-method callback becomes a method reference, so null results are stored too.
        TrackInfoCallback callback = answers::add;
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio262698/tone.amr");
        // The shadow keys metadata by data source, so descriptor, offset and length come from the
        // same asset the task is given.
        DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // The year is keyed to this URL string in the shadow, and the expected answer takes it
        // from there.
        String url = "http://localhost:26270/track.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetInfoTask(callback), asset);
        run(new FileTrackInfoTask(callback), url);
        // No metadata is preset for this path, and the whole answer is expected to be null rather
        // than a TrackInfo of nulls.
        run(new FileTrackInfoTask(callback), "/sdcard/untagged.mp3");

        TrackInfo assetInfo = (TrackInfo) answers.get(0);
        // Keys never added read as null, so the asset has artist and album but no year.
        assertEquals("Band Album null", assetInfo.artist + " " + assetInfo.album + " " + assetInfo.year);
        TrackInfo urlInfo = (TrackInfo) answers.get(1);
        assertEquals("null null 1999", urlInfo.artist + " " + urlInfo.album + " " + urlInfo.year);
        assertNull(answers.get(2));
        assertEquals(3, answers.size());
    }
}
