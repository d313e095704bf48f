/*
 * Robolectric tests that drive AudioCacheService, its loader, saver and downloader and the
 * Audio109745 screen through intents, direct calls and local broadcasts, backed by a local
 * HttpServer. setUp registers a local receiver that sorts broadcasts into status strings and
 * action names, a system receiver for the autoplay broadcast, and starts the server. serve answers
 * by path, so each test picks its case through the URL. The sent and release latches let
 * cancelledDownloadLeavesNoPartialFile stop a response halfway, and tearDown releases the handler
 * thread in every test.
 */
package com.garvevik.chickadee;

import static com.garvevik.chickadee.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.chickadee.AudioCacheService.FileDownloaderReceiver;
import com.garvevik.chickadee.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** The audio cache's jobs through AudioCacheService, its helper services and the screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The body of every successful answer and the bytes a cached file must hold. A slow path
     * serves it twice.
     */
    private static final byte[] BODY = "ID3 some audio bytes".getBytes();
    private final List<String> got = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Counted down by serve once the first half of a slow answer has been flushed.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds the second half of a slow answer until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // External storage is set to mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
                BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ERROR,
                FileDownloaderReceiver.PROGRESS, FileDownloaderReceiver.CANCELLED}) {
            filter.addAction(action);
        }
        // An IntentFilter matches only intents whose every category it lists, so this is needed to
        // receive broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status changes carry EXTRA_STATUS and go to statuses, so their order can be
                // compared exactly. All other broadcasts go to got.
                if (intent.hasExtra(EXTRA_STATUS)) {
                    statuses.add(intent.getStringExtra(EXTRA_STATUS));
                } else {
                    // The regex removes everything up to the word before ".broadcast". For
                    // example, "a.b.AudioCache.broadcast.DOWNLOADED" becomes
                    // "AudioCache.DOWNLOADED".
                    got.add(intent.getAction().replaceAll(".*\\.(\\w+)\\.broadcast", "$1"));
                }
            }
        }, filter);
        // Registered on the app and not locally, because autoplay() is a PendingIntent broadcast,
        // which goes through the system.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add("PLAY");
            }
        }, new IntentFilter("PLAY"));
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    // Audio for *.mp3, a page for *.html, 404 for /missing*; /slow* holds its second half.
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A slow answer announces a length of twice BODY but writes only one BODY before waiting,
        // so the client sees a download that has not finished.
        boolean slow = path.startsWith("/slow");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, slow ? 2 * BODY.length : BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.flush();
            if (slow) {
                sent.countDown();
                try {
                    // The wait is bounded, so a handler that is never released still finishes
                    // after 10 seconds.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(BODY);
            }
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action, String extra, String value) {
        // An explicit intent to AudioCacheService carrying one string extra.
        return new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.idle();
    }

    private PendingIntent autoplay() {
        // With request code 0 and no flags, equal intents give the same PendingIntent on every
        // call.
        return PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), 0);
    }

    @Test
    public void downloadCachesTheServedFileAndAutoplays() throws Exception {
        String uri = url("/a.mp3");
        send(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_AUTOPLAY_INTENT, autoplay()));
        // A fresh download is expected to report exactly these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(got.toString(), got.containsAll(Arrays.asList("AudioCache.DOWNLOADING",
                "FileDownloader.PROGRESS", "AudioCache.DOWNLOADED", "PLAY")));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        // Downloading a URI that is already cached is expected to report ALREADY_IN_CACHE and not
        // download again.
        send(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri));
        assertTrue(got.contains("AudioCache.ALREADY_IN_CACHE"));
        // Nothing to download: no downloading notification is left behind.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadAfterSwitchingCachesEndsItsCount() {
        String uri = url("/missing.mp3");
        // The download is queued and the selected cache is switched before any of the queued work
        // runs. The 404 must still end the pending count and the foreground state.
        cache.download(uri, false, false, null);
        cache.selectCache("other.dat", false);
        host.idle();
        assertFalse(cache.isPendingDownload(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void missingOrHtmlAnswerEndsInError() {
        // Both a 404 and a 200 answer typed text/html must end in ERROR, with no cached entry and
        // no file left.
        for (String uri : new String[] {url("/missing.mp3"), url("/page.html")}) {
            got.clear();
            send(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri));
            assertEquals(Status.ERROR, cache.getItem(uri).status);
            assertTrue(got.contains("AudioCache.ERROR"));
            assertFalse(cache.isCached(uri) || new File(cache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheDownloadedCopy() throws Exception {
        String uri = url("/a.mp3");
        send(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri));
        File file = new File(cache.getItemPath(uri));
        send(intent(ACTION_DELETE, EXTRA_FROM_URI, uri));
        // The deletion finishes later than the ACTION_DELETE start, so the test waits for its
        // broadcast.
        host.idleUntil(() -> got.contains("AudioCache.DELETED"));
        assertFalse(file.exists() || cache.isCached(uri));
    }

    @Test
    public void deletionFinishingAfterDestroyStillReports() throws Exception {
        String uri = url("/a.mp3");
        send(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri));
        File file = new File(cache.getItemPath(uri));
        assertTrue(cache.deleteItem(uri));
        // The service is destroyed after deleteItem returns true, and the deletion is still
        // expected to finish and report DELETED.
        cache.onDestroy();
        host.idleUntil(() -> got.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void changeWhileSavingIsSavedNextTime() throws Exception {
        cache.setItemStatus("a", Status.QUEUED);
        host.idle();
        cache.save("c.dat");
        // The saver is started by hand with the intent that cache.save queued, so the test
        // controls when its work runs.
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // The saver writes the file; its SAVED broadcast waits on the main looper while a change
        // comes a moment later.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // 2,000,000 ns is 2 ms. The change to b is made that long after the saver has written the
        // file.
        LockSupport.parkNanos(2000000L);
        cache.setItemStatus("b", Status.QUEUED);
        host.idle();
        // With ONLY_IF_CHANGED, the file must still be written again, because b changed after the
        // earlier save.
        send(intent(ACTION_SAVE_CACHE, EXTRA_FILENAME, "c.dat").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        assertTrue(AudioCacheMap.read(host.app, "c.dat").hasItem("b"));
    }

    @Test
    public void savedCacheLoadsBackAndMissingFileIsAnError() throws Exception {
        String uri = url("/a.mp3");
        send(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri));
        // A value of 7 is set so the test can check that it survives a save and a load.
        cache.setItemValue(uri, 7);
        String path = cache.getItemPath(uri);
        send(intent(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved.dat"));
        assertTrue(got.contains("AudioCache.SAVED"));
        // As in a new process: the name is not registered, so selecting it loads the file.
        registerCache("saved.dat", null);
        cache.selectCache("saved.dat", false);
        host.idle();
        assertTrue(got.contains("AudioCache.LOADED"));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getItemPath(uri));
        assertEquals(7, cache.getItem(uri).value);
        assertEquals(Status.DOWNLOADED, cache.getItem(uri).status);
        got.clear();
        // Loading a file that does not exist must produce exactly one broadcast, ERROR.
        send(intent(ACTION_LOAD_CACHE, EXTRA_FILENAME, "none.dat"));
        assertEquals(Arrays.asList("AudioCache.ERROR"), got);
    }

    @Test
    public void mergedCacheFileIsDeletedAndMarked() throws Exception {
        cache.setItemValue("a", 1);
        // The maps are built with room for 9 entries, more than any of these tests uses.
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.setPath("b", "/b.mp3");
        old.setFlag("b", true);
        old.write(host.app, "old.dat");
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "old.dat")
                .putExtra(EXTRA_MERGE_AND_DELETE, true));
        // The loader runs in the background, so the test waits until the merged file has been
        // deleted.
        host.idleUntil(() -> !host.app.getFileStreamPath("old.dat").exists());
        assertTrue(cache.hasItem("a") && cache.isCached("b"));
        // The merged file is marked not found, and its name is no longer registered.
        assertTrue(isMarkedNotFound(host.app, "old.dat"));
        assertNull(getCache("old.dat"));
    }

    @Test
    public void downloadForAnotherCacheUpdatesThatCache() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.setValue("y", 3);
        saved.write(host.app, "saved.dat");
        AudioCacheMap registered = new AudioCacheMap(9, null);
        registerCache("registered.dat", registered);
        for (String name : new String[] {"saved.dat", "registered.dat"}) {
            // A DOWNLOADED broadcast names a cache other than the selected one. saved.dat exists
            // only on disk, so it is read and written back while keeping y's value of 3.
            // registered.dat is changed in memory and also written to disk.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(FileDownloaderReceiver.DOWNLOADED)
                    .putExtra(EXTRA_AUDIO_CACHE_FILENAME, name).putExtra(EXTRA_FROM_URI, "u")
                    .putExtra(EXTRA_TO_PATH, "/u.mp3").putExtra(EXTRA_AUTOPLAY, true)
                    .putExtra(EXTRA_AUTOPLAY_INTENT, autoplay()));
            host.idle();
            AudioCacheMap file = AudioCacheMap.read(host.app, name);
            assertTrue(file.isCached("u"));
            assertEquals("/u.mp3", file.getPath("u"));
        }
        assertEquals(3, AudioCacheMap.read(host.app, "saved.dat").getItem("y").value);
        assertTrue(registered.isCached("u"));
        // The selected cache must not get the entry.
        assertFalse(cache.hasItem("u"));
        // Sorting makes the comparison independent of the order the broadcasts arrive in.
        Collections.sort(got);
        assertEquals(Arrays.asList("AudioCache.DOWNLOADED", "AudioCache.DOWNLOADED", "PLAY", "PLAY"), got);
    }

    @Test
    public void screenDownloadsPlaysAndDeletesARemoteTrack() throws Exception {
        Audio109745 activity = host.launch().get();
        String uri = url("/t.mp3");
        Playlist remote = new Playlist.Expander("remote", "Remote").addTracks(new String[] {uri},
                new String[] {"T"}, new String[] {""}, new String[] {"REMOTE"}).build();
        // The field is not public, so it is set by reflection together with setAccessible.
        Field field = Audio109745.class.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(activity, remote);
        Audio109745_PlaylistManager.setCurrentPlaylist(remote);
        // The playlist is saved to Audio109745_playlist.json before the menu items are used.
        send(new Intent("com.garvevik.chickadee.Audio109745.PlaylistManager.action.SAVE", null, host.app,
                Audio109745_PlaylistManager.class)
                .putExtra("com.garvevik.chickadee.PlaylistManager.extra.FILENAME", "Audio109745_playlist.json"));
        // Group 12 is expected to cache the track without starting playback.
        menu(activity, 12);
        assertTrue(cache.isCached(uri));
        assertFalse(host.service(AudioService.class).isPlaying());
        File file = new File(cache.getItemPath(uri));
        // Group 19 is expected to remove the cached copy, which happens in the background.
        menu(activity, 19);
        host.idleUntil(() -> !cache.isCached(uri));
        assertFalse(file.exists());
        // Group 11 is expected to download the track again and play it from the cached file, not
        // as a stream.
        menu(activity, 11);
        AudioService player = host.service(AudioService.class);
        assertTrue(file.exists() && player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    private void menu(Audio109745 activity, int group) {
        // Only the group id is set, because the asserts above tie each action to a group number.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.idle();
    }

    @Test
    public void mapEvictsLeastRecentlyUsedAndReportsChanges() throws Exception {
        List<String> events = new ArrayList<>();
        // The capacity is 2. The first listener logs key plus success for a removed download, and
        // the status listener logs key plus status.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add(key + success));
        map.statusListener = (key, status) -> events.add(key + status);
        File file = new File(host.app.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setFlag("a", true);
        map.setStatus("b", Status.QUEUED);
        // Setting the same status twice produces a single "bQUEUED" event.
        map.setStatus("b", Status.QUEUED);
        // Reading a makes it the most recently used entry, so adding c evicts b. Adding d then
        // evicts a, deletes its file and logs "atrue".
        map.getItem("a");
        map.setValue("c", 1);
        assertTrue(map.hasItem("a") && !map.hasItem("b"));
        map.setValue("d", 1);
        assertFalse(map.hasItem("a") || file.exists());
        assertEquals(Arrays.asList("bQUEUED", "atrue"), events);
    }

    @Test
    public void pathsKeepTheExtensionAndMergeKeepsDownloads() {
        AudioCacheMap map = new AudioCacheMap(9, null);
        // The extension comes from the path and not the query, so this ends in ".mp3", not ".txt".
        // The same URI always gives the same path, and another path gives another file. A URI with
        // no file name gives a name with no dot.
        String path = map.generatePath("http://h/x/a.mp3?q=1.txt");
        assertTrue(path, path.startsWith(map.getDirectory() + "/") && path.endsWith(".mp3"));
        assertEquals(path, map.generatePath("http://h/x/a.mp3?q=1.txt"));
        assertNotEquals(path, map.generatePath("http://h/y/a.mp3"));
        String stream = map.generatePath("http://radio.fm");
        assertFalse(stream.substring(stream.lastIndexOf('/')).contains("."));
        map.setPath("a", "/a");
        map.setFlag("a", true);
        map.setValue("b", 1);
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setValue("a", 5);
        other.setPath("b", "/b");
        other.setFlag("b", true);
        other.setValue("c", 2);
        // The merge keeps a's own path and its value of 0, takes b as cached, and copies c with a
        // value of 2. Changing c in other afterwards leaves map's c at 2.
        map.mergeFrom(other);
        other.setValue("c", 3);
        assertEquals("/a", map.getPath("a"));
        assertEquals(0, map.getItem("a").value);
        assertTrue(map.isCached("b"));
        assertEquals(2, map.getItem("c").value);
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        FileDownloader downloader = host.service(FileDownloader.class);
        String uri = url("/slow.mp3");
        String path = new File(host.app.getCacheDir(), "slow.mp3").getPath();
        // The downloader is started directly with timestamp 1, and the cancel below uses timestamp
        // 2.
        downloader.onStartCommand(new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, path).putExtra(EXTRA_TIMESTAMP, 1L), 0, 1);
        // Passing this await means the server is holding the second half of the answer.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TIMESTAMP, 2L), 0, 2);
        release.countDown();
        host.idleUntil(() -> got.contains("FileDownloader.CANCELLED"));
        // Neither the target file nor its ".part" file may remain after the cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }
}
