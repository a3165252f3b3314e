package com.velvevel.awing.campursarikoplo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Shared by the playlist tests: the feed server that the track arrays point at, and a way to run
 * a playlist manager as a screen starts it.
 */
class PlaylistTestSupport {
    static final String FEED_EPISODE_1 = "http://localhost:26270/episode1.wav";
    static final String FEED_EPISODE_2 = "http://localhost:26270/episode2.wav";
    static final String EXTRA = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.";

    /** Counted down when the feed is asked for. */
    final CountDownLatch feedRequested = new CountDownLatch(1);
    /** The feed is answered once this is counted down. */
    final CountDownLatch feedReleased = new CountDownLatch(1);
    /** The HTTP status that the feed is answered with. */
    int feedStatus = 200;
    HttpServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Serves the feed at localhost:26270/feed.xml: a channel with two episodes, the first with its
     * own author and date, the second with neither. Waits for the port
     * while another run holds it.
     */
    void startFeedServer(boolean answerAtOnce) throws Exception {
        if (answerAtOnce) {
            feedReleased.countDown();
        }
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 26270), 0);
            } catch (BindException e) {
                if (tries > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/feed.xml", exchange -> {
            feedRequested.countDown();
            try {
                feedReleased.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
                    + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                    + "<title>A podcast</title><itunes:author>The Podcasters</itunes:author>"
                    + item("Episode 1", "The first", FEED_EPISODE_1,
                            "<itunes:author>Ann</itunes:author><pubDate>Wed, 15 Jun 2005 19:00:00 GMT</pubDate>")
                    + item("Episode 2", "The second", FEED_EPISODE_2, "")
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(feedStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String item(String title, String description, String url, String more) {
        return "<item><title>" + title + "</title><description>" + description
                + "</description><enclosure url=\"" + url + "\" type=\"audio/wav\"/>" + more + "</item>";
    }

    void stopFeedServer() {
        feedReleased.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The manager's action for a screen, e.g. action(262698, "LOAD").
     */
    static Intent intent(int screen, String action) {
        return new Intent("com.velvevel.awing.campursarikoplo.Audio" + screen + ".PlaylistManager.action." + action);
    }

    /**
     * Starts the manager with the intent as startService does and waits until its worker is done.
     */
    static <T extends IntentService> T run(Class<T> manager, Intent intent) {
        T service = Robolectric.buildService(manager, intent).create().startCommand(0, 1).get();
        finishWork(service);
        return service;
    }

    /**
     * Waits until the manager's worker has handled every intent started so far.
     */
    static void finishWork(IntentService service) {
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
    }

    /**
     * The broadcasts sent so far: each action without the manager's prefix, and its STATUS extra.
     */
    static List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            String status = sent.getStringExtra(EXTRA + "STATUS");
            names.add(sent.getAction().replaceAll(".*broadcast\\.", "") + (status == null ? "" : " " + status));
        }
        return names;
    }

    static String lastBroadcast() {
        List<String> names = broadcasts();
        return names.get(names.size() - 1);
    }

    /**
     * The shell playlist a screen hands to EXPAND: its id, no tracks.
     */
    static Playlist shell(int screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
        builder.id = "Audio" + screen + "/playlist_744466_617121_" + screen;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        return builder.build();
    }

    /**
     * EXPAND as the screen sends it, with its four track arrays, saving to AudioNNN_playlist.json.
     */
    static Intent expand(int screen) {
        Intent intent = intent(screen, "EXPAND");
        for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            intent.putExtra(EXTRA + extra[0], arrayId(screen, extra[1]));
        }
        intent.putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    static int arrayId(int screen, String which) {
        return app().getResources().getIdentifier("Audio" + screen + "_track_" + which, "array", app().getPackageName());
    }
}
