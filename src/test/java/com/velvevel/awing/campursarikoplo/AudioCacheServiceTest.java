/*
 * Tests AudioCacheService's download, delete and cache-file commands end to end against a local
 * HTTP server. Each test sends a command through the service's Robolectric controller. The test
 * thread then runs by hand the intent services the command starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader). The outcome is read from the broadcasts the registered
 * receiver collects in received, and from the service's own state; waitFor idles the main looper
 * between checks so queued broadcasts get delivered.
 */
package com.velvevel.awing.campursarikoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action, broadcast and extra names.
     */
    private static final String P = "com.velvevel.awing.campursarikoplo.";
    /**
     * 20000 zero bytes served as the track; the slow path sends the first byte and holds back the
     * other 19999.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Holds a slow response after its first byte; the cancel test counts it down, and tearDown
     * does so again so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, true));
        // A normal-sized answer, but typed text/html, which the download must reject.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry the default category are still caught.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Takes the service from the binder's serviceRef, so the test calls the instance that
        // handles the commands.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a slow response still waiting can finish its
        // handler.
        release.countDown();
        server.stop(0);
    }

    private void respond(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        // Records the Accept header of every request in order, so tests can check what the
        // downloader asked for.
        acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        exchange.getResponseHeaders().set("Content-Type", type);
        // Announces the full 20000 bytes even on the slow path, so the client expects the rest
        // after the first byte.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body, 0, slow ? 1 : body.length);
        out.flush();
        if (slow) {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body, 1, body.length - 1);
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        // Builds, for example, the action P + AudioCache.action.DOWNLOAD with the extra P +
        // extra.FROM_URI, and delivers it as start id 1.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
    }

    /** Runs the service that AudioCacheService started last, as the system would, and returns its intent. */
    private <T extends IntentService> Intent run(Class<T> type) {
        // Takes the next recorded service start in the order the starts were made; the
        // saver-then-loader checks below rely on that order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on this thread, so the work is done by the time run
        // returns.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        return intent;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries 10 ms apart, about ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the next AudioCache broadcast of this action and takes it off the list. */
    private Intent await(String action) throws InterruptedException {
        waitFor(() -> received.stream().anyMatch(intent -> intent.getAction().endsWith(".broadcast." + action)));
        Intent intent = received.stream().filter(i -> i.getAction().endsWith(".broadcast." + action)).findFirst().get();
        // Removing the match makes a later await of the same action wait for a new broadcast
        // instead of finding this one again.
        received.remove(intent);
        return intent;
    }

    private String download(String url) throws InterruptedException {
        start("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);
        return await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    private String[] cacheFiles() {
        return new File(service.getCacheDirectory()).list();
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The first request's Accept header shows that the downloader asks for audio.
        assertEquals("audio/*", acceptHeaders.get(0));
        assertTrue(service.getItem(url).downloaded);
        assertEquals(CacheItem.CACHE_STATE.DOWNLOADED, service.getStatus(url));

        start("DOWNLOAD", "FROM_URI", url);
        // A second command for the same address answers from the cache with the same path.
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No downloader is started the second time.
        assertNull(shadowOf(app).getNextStartedService());
        // After a cache hit the status reads READY, not DOWNLOADED.
        assertEquals(CacheItem.CACHE_STATE.READY, service.getStatus(url));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        String url = url("/page.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);

        Intent error = await("ERROR");
        // The error message names the address, and the FILE extra carries it too.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(url));
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CACHE_STATE.ERROR, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);

        // No intent service is run here; the DELETED broadcast comes from the service's own
        // handling of the command.
        start("DELETE", "FROM_URI", url);

        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        // Deleting returns the status to READY.
        assertEquals(CacheItem.CACHE_STATE.READY, service.getStatus(url));
    }

    @Test
    public void cancellingARunningDownloadEndsCancelledAndLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        // Taken by hand instead of through run(), because the slow download blocks and must run on
        // a thread of its own.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The controller would run the download on this thread; the service's worker runs it here.
        new Thread(() -> downloader.onHandleIntent(request)).start();
        // Waits until the download reports it is running, so the cancel lands in the middle of it.
        await("DOWNLOADING");

        service.cancelDownload(url);
        // cancelDownload starts a service of its own; that intent goes to the busy downloader as
        // start id 2, the way a second start reaches it while the first is still being handled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server send the remaining bytes so the blocked download can return.
        release.countDown();

        waitFor(() -> service.getStatus(url) == CacheItem.CACHE_STATE.CANCELLED);
        assertEquals(0, cacheFiles().length);
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheMapBack() throws Exception {
        String url = url("/track.mp3");
        service.setProgress(url, 42);
        // Progress 42 and PAUSED are the values the saved file must bring back.
        service.setStatus(url, CacheItem.CACHE_STATE.PAUSED);
        start("SAVE_CACHE", "FILENAME", "saved.dat");
        run(AudioCacheSaver.class);
        await("SAVED");
        // Changed after saving, so reading 42 again proves the load replaced what the map held.
        service.setProgress(url, 7);

        start("LOAD_CACHE", "FILENAME", "saved.dat");
        run(AudioCacheLoader.class);

        assertEquals("saved.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(42, service.getItem(url).progress);
        assertEquals(CacheItem.CACHE_STATE.PAUSED, service.getStatus(url));
    }

    @Test
    public void requestCacheFileSavesTheCurrentMapBeforeItLoadsAnother() throws Exception {
        String url = url("/track.mp3");
        // With no file in use yet, the first request starts a loader, as run() checks.
        service.requestCacheFile("a.dat");
        run(AudioCacheLoader.class);
        await("LOADED");
        service.setProgress(url, 42);

        // Switching files saves the current map under a.dat first, then loads b.dat, which does
        // not hold this address.
        service.requestCacheFile("b.dat");
        assertEquals("a.dat", run(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
        await("SAVED");
        assertEquals("b.dat", run(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        await("LOADED");
        assertFalse(service.contains(url));

        // Back to a.dat: the saver runs first, then the loader brings back the progress 42 stored
        // earlier.
        service.requestCacheFile("a.dat");
        run(AudioCacheSaver.class);
        await("SAVED");
        run(AudioCacheLoader.class);
        await("LOADED");
        assertEquals(42, service.getItem(url).progress);
    }

    @Test
    public void anUnreadableCacheFileEndsInError() throws Exception {
        // A short byte sequence written to the app's files under that name; the loader cannot read
        // it as a cache map.
        Files.write(app.getFileStreamPath("broken.dat").toPath(), new byte[] {0, 0, 0, 1, 0, 9});

        start("LOAD_CACHE", "FILENAME", "broken.dat");
        run(AudioCacheLoader.class);

        // An unreadable cache file still ends in an ERROR broadcast, and the test also checks its
        // FILE extra.
        assertEquals("", await("ERROR").getStringExtra(P + "extra.FILE"));
    }
}
