/*
 * Robolectric tests that start and bind AudioCacheService as its host would, and run its jobs
 * against an HttpServer on a free loopback port. The server serves three paths: a small audio
 * body, an HTML page under an .mp3 name, and a slow body sent in 100 chunks. Each test sends
 * intents or calls CacheControl, waits on the service's broadcasts through host.await, host.until
 * or host.settle, then reads state back through control. The last two tests drive AudioCacheMap
 * directly to check its least-recently-used eviction and its merge. setUp starts the server and
 * the service before each test, and tearDown stops both.
 */
package com.quaderio.slow_rock_songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaderio.slow_rock_songs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The jobs of the audio cache service, started and bound as the host does, against a small
 * HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String P = "com.quaderio.slow_rock_songs.";
    static final String X = P + "extra.";
    /**
     * The body of /song.mp3, compared byte for byte with the file that ends up in the cache.
     */
    static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;
    private CacheControl control;

    /**
     * Content-Length is the body length times the chunk count, computed as a long. With more than
     * one chunk it sleeps 20 ms after each, so /slow.mp3 takes about 100 × 20 ms = 2 s, long
     * enough to cancel or switch caches midway.
     */
    private static void respond(HttpExchange exchange, String type, byte[] body, int chunks) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, (long) body.length * chunks);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(body);
                out.flush();
                if (chunks > 1) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO, 1));
        // Text/html with a charset parameter under an .mp3 name, which anHtmlAnswerEndsInError
        // expects to end in an ERROR broadcast.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), 1));
        // 100 chunks of 8192 zero bytes, 819200 bytes in all.
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", new byte[8192], 100));
        // A cached pool lets the slow response run while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These are the broadcast actions the tests wait on, both the cache service's and the
        // downloader's PROGRESS.
        host = new Host(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.ERROR",
                P + "FileDownloader.broadcast.PROGRESS");
        startService();
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void startService() {
        service = (AudioCacheService) host.start(intent("START"));
        // ServiceBinder hands back the service itself, so control is the same object as service,
        // seen through CacheControl.
        control = ((ServiceBinder<AudioCacheService>) service.onBind(intent("START"))).getService();
    }

    private Intent intent(String action) {
        // An explicit intent to AudioCacheService with an action named P + "AudioCache.action." +
        // the given name.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Waits for DOWNLOADED so that the cached file and item exist before the caller goes on.
     */
    private String download(String name) {
        String url = base + "/" + name;
        assertTrue(control.downloadItem(url));
        host.await(P + "AudioCache.broadcast.DOWNLOADED");
        return url;
    }

    private void setConnected(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network, so ConnectivityChecker records offline once the
        // broadcast below reaches it.
        shadowOf(manager).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
    }

    private List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void downloadIntentCachesTheFileAndAutoplays() throws Exception {
        String url = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));

        assertEquals(url, host.await(P + "AudioCache.broadcast.DOWNLOADING").getStringExtra(X + "FROM_URI"));
        // The first PROGRESS must already carry the whole small body.
        assertEquals(AUDIO.length, host.await(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(control.getItemPath(url), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The item path is the cache directory joined with the item's file name.
        assertEquals(new File(control.getCacheDirectory(), control.getItemFileName(url)).getPath(), path);
        assertTrue(control.hasItem(url));
        assertTrue(control.getCacheItem(url).cached);
        assertEquals(CacheState.DOWNLOADED, control.getCacheItem(url).state);
        // The autoplay PendingIntent is sent once the download ends, as the first broadcast
        // recorded on the app.
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once the download is done, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        String url = base + "/page.mp3";
        assertTrue(control.downloadItem(url));
        Intent error = host.await(P + "AudioCache.broadcast.ERROR");
        // The ERROR broadcast names the URL under the FILE extra rather than FROM_URI.
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, control.getCacheItem(url).state);
        assertFalse(control.getCacheItem(url).cached);
        // No file may remain at the item's path after the rejected answer.
        assertFalse(new File(control.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedItemsAndRequestsWithoutConnectionStartNoDownload() {
        String url = download("song.mp3");
        // startDownload returns true for an item already cached, but starts no download service
        // and answers ALREADY_IN_CACHE instead.
        assertTrue(control.startDownload(url, false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(url, host.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));

        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        setConnected(null);
        try {
            // Offline, downloadItem refuses at once; the finally block restores the network even
            // when the assertion fails.
            assertFalse(control.downloadItem(base + "/page.mp3"));
        } finally {
            setConnected(network);
        }
        assertNull(shadowOf(host.app).peekNextStartedService());
        // No notification is left up for the requests that started no download.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRunningDownloadShowsItsProgressAndCancelStopsIt() {
        String url = base + "/slow.mp3";
        assertTrue(control.downloadItem(url));
        host.await(P + "AudioCache.broadcast.DOWNLOADING");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the download notification shows the cached file's name as its text.
        host.until(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && new File(control.getItemPath(url)).getName()
                    .equals(String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }, "the progress notification");
        control.cancelDownload(url);
        host.until(() -> control.getCacheItem(url).state == CacheState.CANCELLED, "the cancel");
        // After a cancel, neither the target file nor its ".part" file may remain.
        assertFalse(new File(control.getItemPath(url)).exists());
        assertFalse(new File(control.getItemPath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentDeletesTheCachedFile() {
        String url = download("song.mp3");
        String path = control.getItemPath(url);
        host.start(intent("DELETE").putExtra(X + "FROM_URI", url));
        assertEquals(path, host.await(P + "AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(control.getCacheItem(url).cached);
        assertEquals(CacheState.READY, control.getCacheItem(url).state);
    }

    @Test
    public void saveAndLoadIntentsWriteAndReadTheCacheFile() {
        // Selecting a cache file that does not exist yet answers with ERROR, which is consumed
        // here before the test goes on.
        control.selectItem("saved-cache");
        host.await(P + "AudioCache.broadcast.ERROR");
        String key = base + "/kept.mp3";
        control.setItemFlag(key, true);
        control.setItemState(key, 100, CacheState.DOWNLOADED);
        host.start(intent("SAVE_CACHE"));
        assertEquals("saved-cache", host.await(P + "AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));

        // a new process: no map in memory, a new service
        host.services.remove(AudioCacheService.class).onDestroy();
        // Clearing the in-memory map under that name makes the next select read the saved file.
        AudioCacheService.putCacheMap("saved-cache", null);
        startService();
        control.selectItem("saved-cache");
        host.await(P + "AudioCache.broadcast.LOADED");
        assertTrue(control.getCacheItem(key).cached);
        assertEquals(100, control.getCacheItem(key).progress);
        // LOAD_CACHE reloads the selected file and answers LOADED with its name.
        host.start(intent("LOAD_CACHE"));
        assertEquals("saved-cache", host.await(P + "AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheState.DOWNLOADED, control.getCacheItem(key).state);
    }

    @Test
    public void saveOnlyIfChangedSavesOnlyAChangedCache() {
        control.selectItem("changed-cache");
        host.await(P + "AudioCache.broadcast.ERROR");
        host.start(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // The map is unchanged since it was selected, so settle must collect no SAVED broadcast.
        assertFalse(actions(host.settle()).contains(P + "AudioCache.broadcast.SAVED"));

        // Setting any status marks the map as changed, so the next ONLY_IF_CHANGED save goes
        // ahead.
        control.setItemStatus(base + "/song.mp3", CacheState.READY);
        host.start(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.await(P + "AudioCache.broadcast.SAVED");
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsCache() throws Exception {
        control.selectItem("first-cache");
        host.await(P + "AudioCache.broadcast.ERROR");
        String url = base + "/slow.mp3";
        assertTrue(control.downloadItem(url));
        host.await(P + "AudioCache.broadcast.DOWNLOADING");

        control.selectItem("second-cache");
        // Switching caches saves the first one, and the new cache does not hold the running
        // download's item.
        assertEquals("first-cache", host.await(P + "AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertFalse(control.hasItem(url));
        host.await(P + "AudioCache.broadcast.DOWNLOADED");
        // A fresh map loaded from the file shows that the late DOWNLOADED was written into the
        // first cache, not into the one selected at the time.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app, "first-cache");
        assertTrue(saved.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        control.selectItem("first-cache");
        assertEquals(CacheState.DOWNLOADED, control.getCacheItem(url).state);
        assertTrue(new File(control.getItemPath(url)).exists());
    }

    @Test
    public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("https://example.org/other.mp3", true);
        other.setPath("https://example.org/other.mp3", "/music/other.mp3");
        other.save(host.app, "other-cache");
        control.selectItem("merging-cache");
        host.await(P + "AudioCache.broadcast.ERROR");

        // The other file's items are merged into the selected cache; the file is deleted later, so
        // that is polled with host.until.
        service.requestLoad("other-cache");
        assertEquals("other-cache", host.await(P + "AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(control.getCacheItem("https://example.org/other.mp3").cached);
        assertEquals("/music/other.mp3", control.getItemPath("https://example.org/other.mp3"));
        host.until(() -> !host.app.getFileStreamPath("other-cache").exists(), "the merged file to go");
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        for (String key : new String[] {"a", "b"}) {
            File file = new File(host.app.getCacheDir(), key);
            assertTrue(file.createNewFile());
            map.setPath(key, file.getPath());
            map.setCached(key, true);
        }
        // Reading "a" makes it the most recently used item, so adding "c" as a third item drops
        // "b".
        assertTrue(map.isCached("a"));
        map.setStatus("c", CacheState.QUEUED);

        assertEquals(List.of("b true"), deleted);
        assertFalse(map.hasItem("b"));
        assertFalse(new File(host.app.getCacheDir(), "b").exists());
        assertTrue(map.hasItem("a"));
        // A missing key reads as an empty item: an empty path and state READY.
        assertEquals("", map.getPath("b"));
        assertEquals(CacheState.READY, map.getStatus("b"));
    }

    @Test
    public void mergeTakesTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/old/a");
        map.setPath("b", "/old/b");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/new/a");
        other.setStatus("c", CacheState.DOWNLOADED);
        // Items of the other map replace those of the same key, here "a", while items only in this
        // map, here "b", are kept and new ones, here "c", are added.
        map.merge(other);
        assertEquals("/new/a", map.getPath("a"));
        assertEquals("/old/b", map.getPath("b"));
        assertEquals(CacheState.DOWNLOADED, map.getStatus("c"));
    }
}
