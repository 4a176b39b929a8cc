/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a 100000-byte
 * audio body, a small HTML page, a 404 for any path containing "missing" and, for "slow" paths,
 * half a body followed by a pause. Start requests go through onStartCommand, then the main looper
 * is idled. The services the service asks Android to start are queued by Robolectric and run one
 * by one in runStartedServices, which stands in for Android. Each local broadcast of the service's
 * own actions is recorded in order, so the tests check the first or last action as well as item
 * states, files on disk and the cache files kept in app storage.
 */
package com.rennelin.jamesadamftidgitaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * setUp fills it with i mod 256 so that a download which drops or reorders bytes fails the
     * byte-for-byte comparison.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The slow response waits on this latch for up to 5 seconds before sending its second half;
     * only the cancel test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which address() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // A 404 still sends a full body, so the failure must come from the status code and not
            // from an empty reply.
            int code = path.contains("missing") ? 404 : 200;
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is fixed in advance, so a client can tell a body cut short from one that
            // is complete.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For slow audio half is 50000; otherwise it is 0 and the single write below sends
                // the whole body.
                int half = path.contains("slow") ? body.length / 2 : 0;
                if (half > 0) {
                    // Half the file, then the rest once the test releases it
                    out.write(body, 0, half);
                    out.flush();
                    // The result of await is ignored, so after 5 seconds the rest is sent even if
                    // the latch was never released.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Only the service's own actions are recorded; FileDownloader's progress action is caught
        // by a separate receiver in the first test.
        for (String action : new String[]{AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category also match;
        // broadcasts with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // FileDeleteTask's background work runs at once; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // create() runs onCreate only; each test then either sends start requests or calls the
        // object returned by bound().
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String address(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    // What a bound caller gets
    @SuppressWarnings("unchecked")
    private AudioCacheService bound() {
        // onBind is expected to return a ServiceBinder, hence the unchecked cast.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        // The idle delivers work the service posted to the main looper, such as its broadcasts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Android's part: each service that was asked for is created and handed its intent, in order
    @SuppressWarnings("unchecked")
    private int runStartedServices() throws ClassNotFoundException {
        int count = 0;
        // The queue is read again on every pass, so a service started while an earlier one runs is
        // also run; the count tells a test whether a save or download was started at all.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs the work on the test thread, then destroy runs onDestroy, and the
            // idle delivers the results it posted.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            idle();
        }
        return count;
    }

    // Downloads song.mp3 through ACTION_DOWNLOAD and returns its address
    private String downloadSong() throws ClassNotFoundException {
        String song = address("song.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);
        runStartedServices();
        return song;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static AudioCacheMap readCacheFile(String name) throws IOException {
        // Uses the service's own limit as capacity so that reading a saved file drops nothing.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadFetchesTheAddressIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String song = address("song.mp3");
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, song);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // No idle here, so the foreground notification can be checked before the download has run.
        service.onStartCommand(intent, 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Each progress broadcast has updated the notification when it reaches a later receiver
        List<Integer> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the progress value the notification holds at the moment each progress
                // broadcast arrives.
                progress.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progressFilter);

        // Exactly one service, the downloader, was started.
        assertEquals(1, runStartedServices());

        // For this 100000-byte body progress is reported twice: at 65536 bytes and at the full
        // length.
        assertEquals(Arrays.asList(65536, AUDIO.length), progress);

        String path = service.getFilePath(song);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADING));
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(service.isFileCached(song));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(song).state);
        // The autoplay PendingIntent goes out as an ordinary app broadcast, not through the local
        // broadcast manager.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once the download ends.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anAddressAlreadyCachedIsNotDownloadedAgain() throws Exception {
        String song = downloadSong();
        broadcasts.clear();

        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);

        // A cached address gets an ALREADY_IN_CACHE broadcast, no downloader and no foreground
        // notification.
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsLeaveTheItemInErrorWithNoFile() throws Exception {
        // The port is bound and then closed, so connecting to it is refused; the loop then covers
        // a 404 and a body of the wrong content type.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3";
        closed.close();
        for (String address : new String[]{unreachable, address("missing.mp3"), address("page.html")}) {
            broadcasts.clear();
            start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, address);
            runStartedServices();

            // Each assertion names the address, so a failure shows which of the three cases broke.
            assertEquals(address, CacheItem.DownloadState.ERROR, service.getItem(address).state);
            assertTrue(address, actions().contains(AudioCacheService.BROADCAST_ERROR));
            // No partial file may be left at the path the item was given.
            assertFalse(address, new File(service.getFilePath(address)).exists());
            assertFalse(address, service.isFileCached(address));
        }
    }

    @Test
    public void aDownloaderDestroyedMidwayCancelsAndLeavesNoFile() throws Exception {
        String song = address("slow.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);
        // The request is taken from the queue without running it, so the downloader can run on a
        // thread of its own.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The server blocks partway through the body, so the download runs on a worker while the
        // test thread destroys the downloader.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File file = new File(service.getFilePath(song));
        // Polls for up to 5 seconds, 500 steps of 10 ms, until the first half has reached the
        // file.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(10);
        }

        // The downloader is destroyed while blocked, then the latch is released so the worker
        // resumes its read and finds itself cancelled before the body ends.
        downloader.onDestroy();
        release.countDown();
        worker.join(5000);
        // Delivers the cancel results the worker posted to the main looper.
        idle();

        assertEquals(CacheItem.DownloadState.CANCELLED, service.getItem(song).state);
        assertFalse(file.exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String song = downloadSong();
        File file = new File(service.getFilePath(song));

        // The override in setUp runs the delete at once, and the idle inside start delivers its
        // result.
        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, song);

        assertFalse(file.exists());
        assertEquals(AudioCacheService.BROADCAST_DELETED, broadcasts.get(broadcasts.size() - 1).getAction());
        // After the delete the address is still tracked, in READY, but no longer cached.
        assertEquals(CacheItem.DownloadState.READY, service.getItem(song).state);
        assertFalse(service.isFileCached(song));
    }

    @Test
    public void saveWritesTheCacheFileOnlyWhenAskedOrChanged() throws Exception {
        Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE);
        onlyIfChanged.putExtra(AudioCacheService.EXTRA_FILENAME, "saved-cache");
        onlyIfChanged.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // Nothing has changed since the service was created, so a save that is only wanted on
        // change starts no service.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertEquals(0, runStartedServices());

        // A state change through the bound service marks the cache as changed, so the same request
        // now starts one writer.
        bound().setItemState("http://example.invalid/a.mp3", CacheItem.DownloadState.QUEUED);
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertEquals(1, runStartedServices());

        assertEquals(AudioCacheService.BROADCAST_SAVED, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(CacheItem.DownloadState.QUEUED,
                readCacheFile("saved-cache").getItem("http://example.invalid/a.mp3").state);
    }

    @Test
    public void loadRegistersTheCacheFileOrReportsAnError() throws Exception {
        // The cache file is written straight into the app's private files, as the service would
        // have saved it.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setDownloaded("http://example.invalid/a.mp3", true);
        try (OutputStream out = app.openFileOutput("loaded-cache", Context.MODE_PRIVATE)) {
            saved.writeTo(out);
        }
        try (OutputStream out = app.openFileOutput("broken-cache", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }

        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "loaded-cache");
        runStartedServices();
        // getCache looks up a loaded cache by its file name.
        assertTrue(AudioCacheService.getCache("loaded-cache").isCached("http://example.invalid/a.mp3"));

        // A missing file and unreadable contents both send ERROR first and register no cache under
        // that name.
        for (String name : new String[]{"missing-cache", "broken-cache"}) {
            broadcasts.clear();
            start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, name);
            runStartedServices();
            assertEquals(name, AudioCacheService.BROADCAST_ERROR, broadcasts.get(0).getAction());
            assertNull(name, AudioCacheService.getCache(name));
        }
    }

    @Test
    public void switchingCachesLoadsTheFileAndMergesTheOldCurrentCache() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setDownloaded("http://example.invalid/saved.mp3", true);
        try (OutputStream out = app.openFileOutput("next-cache", Context.MODE_PRIVATE)) {
            saved.writeTo(out);
        }
        AudioCacheService bound = bound();
        bound.setItemState("http://example.invalid/old.mp3", CacheItem.DownloadState.QUEUED);

        // After the switch the old current cache's item is still tracked, which is the merge the
        // test name refers to.
        bound.setCurrentCache("next-cache", true);
        runStartedServices();

        assertTrue(actions().contains(AudioCacheService.BROADCAST_LOADED));
        assertEquals("next-cache", bound.currentFileName);
        assertTrue(bound.isFileCached("http://example.invalid/saved.mp3"));
        assertTrue(bound.isTracked("http://example.invalid/old.mp3"));
        assertTrue(AudioCacheService.getCache("next-cache").isCached("http://example.invalid/saved.mp3"));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        AudioCacheService bound = bound();
        // Makes first-cache current before any download is requested.
        bound.setCurrentCache("first-cache", false);
        runStartedServices();
        String song = address("song.mp3");
        // requestDownload returns true when a download has been queued.
        assertTrue(bound.requestDownload(song));
        // The current cache changes before the queued downloader runs, so the result belongs to a
        // cache that is no longer current.
        bound.setCurrentCache("second-cache", false);
        broadcasts.clear();

        runStartedServices();

        // The finished download is not tracked by the new current cache, yet it is recorded as
        // downloaded, with an existing file, in first-cache's saved file.
        assertFalse(bound.isTracked(song));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
        CacheItem recorded = readCacheFile("first-cache").getItem(song);
        assertTrue(recorded.downloaded);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, recorded.state);
        assertTrue(new File(recorded.path).exists());
    }

    @Test
    public void boundCallsReadAndChangeTheItems() throws Exception {
        AudioCacheService bound = bound();
        String song = address("song.mp3");
        assertTrue(bound.requestDownload(song));
        runStartedServices();

        String path = bound.getFilePath(song);
        // The file is named after the last segment of the address, and getFileKey maps that name
        // back to the address.
        assertEquals(new File(bound.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals(song, bound.getFileKey("song.mp3"));
        assertTrue(bound.isTracked(song));
        assertTrue(bound.isFileCached(song));

        broadcasts.clear();
        // Three changes, then one idle, give exactly one STATUS_CHANGE broadcast, which carries
        // the name of the new state; clearing the flag makes isFileCached false.
        bound.setItemProgressState(song, 40, CacheItem.DownloadState.DOWNLOADING);
        bound.setItemProgress(song, 50);
        bound.setItemFlag(song, false);
        idle();
        CacheItem item = bound.getItem(song);
        assertEquals(50, item.progress);
        assertEquals(CacheItem.DownloadState.DOWNLOADING, item.state);
        assertFalse(bound.isFileCached(song));
        assertEquals(1, broadcasts.size());
        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, broadcasts.get(0).getAction());
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertFalse(bound.isTracked("http://example.invalid/other.mp3"));
    }

    @Test
    public void pastTheLimitTheLeastRecentlyUsedItemAndItsFileGo() throws Exception {
        AudioCacheService bound = bound();
        String song = address("song.mp3");
        bound.requestDownload(song);
        runStartedServices();
        File file = new File(bound.getFilePath(song));
        broadcasts.clear();

        // The song plus getMaxCacheSize new addresses is one more than the limit, so the song,
        // used least recently, is the one dropped.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            bound.setItemFlag("http://example.invalid/" + i + ".mp3", false);
        }
        idle();

        assertFalse(bound.isTracked(song));
        // The oldest of the new addresses stays, so exactly one item was evicted.
        assertTrue(bound.isTracked("http://example.invalid/0.mp3"));
        assertFalse(file.exists());
        // Eviction deletes the file and sends DELETED with the evicted address before any other
        // broadcast.
        assertEquals(AudioCacheService.BROADCAST_DELETED, broadcasts.get(0).getAction());
        assertEquals(song, broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
