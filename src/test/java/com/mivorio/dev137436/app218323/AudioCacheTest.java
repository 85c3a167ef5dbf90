/*
 * Robolectric tests for the audio cache. AudioCacheService tracks cache state per address and
 * starts FileDownloader, AudioCacheSaver and AudioCacheLoader as services, which report results
 * through broadcasts named under the package prefix. A local JDK HttpServer on a free port serves
 * audio, an HTML page, a 404 and a slow download that stalls until it is released. The started
 * services do not run on their own: runStartedServices parcels each recorded intent and calls
 * onHandleIntent synchronously, so most tests are complete before their assertions run.
 * cancelStopsRunningDownload uses the downloader's own worker thread instead.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The trailing dot lets action and extra names be appended directly.
     */
    private static final String P = "com.mivorio.dev137436.app218323.";
    /**
     * Body of every audio response; only its length of 20000 bytes matters, checked against the
     * file size and the progress count.
     */
    private static final byte[] TONE = new byte[20000];

    /**
     * slowStarted opens once /slow has flushed its first 4096 bytes; slowRelease lets that handler
     * send the rest, and tearDown also opens it so a stalled handler thread can end.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cache refuses downloads unless external storage reads as mounted;
        // missingParametersAreRefused changes this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/missing")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/plain");
                    // -1 sends no body; the downloader must report the 404 status itself.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/page")) {
                    // Sent with status 200 and an HTML content type, so only the content-type
                    // check can refuse it.
                    byte[] page = "<html><body>Not audio</body></html>".getBytes();
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, TONE.length);
                    OutputStream body = exchange.getResponseBody();
                    // The slow path writes 4096 bytes, signals, then waits up to 5 s; the wait's
                    // result is ignored, so a timeout simply continues.
                    if (path.startsWith("/slow")) {
                        body.write(TONE, 0, 4096);
                        body.flush();
                        slowStarted.countDown();
                        slowRelease.await(5, TimeUnit.SECONDS);
                    }
                    // /slow resumes at offset 4096 and sends 15904 more bytes; every other path
                    // sends all 20000 bytes in one write.
                    body.write(TONE, path.startsWith("/slow") ? 4096 : 0, path.startsWith("/slow") ? TONE.length - 4096 : TONE.length);
                }
            } catch (Exception e) {
                // the client went away (cancelled download)
            } finally {
                // Closing in finally ends the exchange even when a write fails because the client
                // cancelled.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Service under test; the services it starts only land in the shadow's queue.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Frees a handler that may still be waiting, then stops the server without delay.
        slowRelease.countDown();
        server.stop(0);
    }

    private static Intent action(String action) {
        // Explicit intent to AudioCacheService whose action is the prefix plus, for example,
        // "AudioCache.action.DOWNLOAD".
        return new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /**
     * Always uses start id 1; tests that need distinct ids call onStartCommand directly.
     */
    private void start(AudioCacheService service, Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** Runs the services started so far the way the system would (intents parcelled), then delivers broadcasts. */
    private List<String> runStartedServices() throws Exception {
        List<String> ran = new ArrayList<>();
        // Runs main-thread work that is already posted before reading the queue, and again after
        // each service so its broadcasts and any newly started services are picked up.
        ShadowLooper.idleMainLooper();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            // A round trip through a Parcel fails on extras that could not survive a real service
            // start.
            Parcel parcel = Parcel.obtain();
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Unparcelled extras need the app's class loader to rebuild the app's own types.
            intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
            String name = intent.getComponent().getClassName();
            // Records simple class names in start order, for example "AudioCacheSaver".
            ran.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Any other component is taken to be FileDownloader.
                Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            }
        }
        return ran;
    }

    /**
     * Returns the latest broadcast with this action, or null; the shadow keeps every broadcast
     * sent during the test.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper on each round so work posted from
     * other threads is delivered.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs a whole download synchronously and returns where the cache puts the file, whether or
     * not the download succeeded.
     */
    private String download(String uri) throws Exception {
        start(cache, action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadLandsInCacheDirectory() throws Exception {
        String uri = base + "/music/tone.mp3";
        String path = download(uri);

        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertEquals(TONE.length, new File(path).length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertEquals(path, lastBroadcast(P + "AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        Intent done = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        Intent progress = lastBroadcast(P + "FileDownloader.broadcast.PROGRESS");
        // The last progress report equals the full length.
        assertEquals(TONE.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
    }

    @Test
    public void cachedItemAnswersAlreadyInCache() throws Exception {
        String uri = base + "/tone.mp3";
        String path = download(uri);

        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true), 0, 2);
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(app).getNextStartedService());
        Intent answer = lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, answer.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(answer.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = base + "/page.mp3";
        String path = download(uri);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertEquals("Unacceptable content-type.", lastBroadcast(P + "FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void httpErrorIsReported() throws Exception {
        String uri = base + "/missing.mp3";
        String path = download(uri);

        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        String message = lastBroadcast(P + "FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("404"));
        assertNull(lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1); // queued to the downloader's own worker thread
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        File file = new File(cache.getFilePath(uri));
        // Waits until bytes are on disk and the cache reports DOWNLOADING, so the cancel hits a
        // download that is running.
        await(() -> file.length() > 0 && cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // cancelDownload starts the downloader again; delivered with start id 2, it queues behind
        // the stalled request.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        slowRelease.countDown();
        await(() -> shadowOf(downloader).getStopSelfId() == 2); // both intents handled
        ShadowLooper.idleMainLooper(); // the worker's last broadcast

        // A cancelled download leaves no file, a CANCELLED state and no ERROR broadcast.
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertNull(lastBroadcast(P + "FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = base + "/tone.mp3";
        String path = download(uri);

        cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        await(() -> lastBroadcast(P + "AudioCache.broadcast.DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
        assertEquals(path, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteOfMissingOrUndeletableFile() throws Exception {
        String uri = base + "/tone.mp3";
        File file = new File(download(uri));
        assertTrue(file.delete());

        cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        ShadowLooper.idleMainLooper();
        assertFalse(cache.isCached(uri));
        assertNull(lastBroadcast(P + "AudioCache.broadcast.DELETED"));

        // a path that cannot be deleted (a folder with a file in it)
        cache.setCompleted(uri, true);
        // The file is gone, so mkdirs creates the path as a directory holding another directory,
        // which File.delete cannot remove.
        assertTrue(new File(file, "inside").mkdirs());
        cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 3);
        await(() -> lastBroadcast(P + "AudioCache.broadcast.ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                lastBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void missingParametersAreRefused() throws Exception {
        cache.onStartCommand(action("DOWNLOAD"), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "/tone.mp3"), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // Only FROM_URI is set; the target extra is missing.
        Intent noTarget = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/tone.mp3");
        Robolectric.buildIntentService(FileDownloader.class, noTarget).create().get().onHandleIntent(noTarget);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_invalid_parameters),
                lastBroadcast(P + "FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNull(lastBroadcast(P + "FileDownloader.broadcast.DOWNLOADING"));
    }

    @Test
    public void saveAndLoadKeepTheIndex() throws Exception {
        String uri = base + "/tone.mp3";
        String path = download(uri);

        start(cache, action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
        assertEquals("test_cache.dat", lastBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("test_cache.dat").length() > 0);

        // A second instance starts empty, which shows that its data came from the file.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(other.contains(uri));
        start(other, action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));

        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.LOADED"));
        assertTrue(other.isCached(uri));
        assertEquals(path, other.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(uri));
    }

    @Test
    public void switchCacheSavesCurrentIndexFirst() throws Exception {
        cache.switchCache("a.dat");
        // With no current index, the first switch only loads.
        assertEquals(List.of("AudioCacheLoader"), runStartedServices());
        String uri = base + "/tone.mp3";
        download(uri);

        cache.switchCache("b.dat");
        assertEquals(List.of("AudioCacheSaver", "AudioCacheLoader"), runStartedServices());
        assertFalse(cache.contains(uri));
        assertEquals("b.dat", lastBroadcast(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));

        cache.switchCache("a.dat");
        assertEquals(List.of("AudioCacheSaver", "AudioCacheLoader"), runStartedServices());
        assertTrue(cache.isCached(uri));
        assertTrue(app.getFileStreamPath("b.dat").exists());
    }

    @Test
    public void unreadableIndexIsAnError() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE.
        try (OutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        start(cache, action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad.dat"));
        assertNotNull(lastBroadcast(P + "AudioCacheLoader.broadcast.ERROR"));
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.ERROR"));
        assertNull(lastBroadcast(P + "AudioCache.broadcast.LOADED"));
    }
}
