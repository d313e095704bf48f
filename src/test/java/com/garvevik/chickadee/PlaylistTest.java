/*
 * Runs the playlist manager's LOAD, EXPAND, SAVE and CANCEL jobs by starting intents through the
 * Host. Each result is read back twice: as the status readStatus returns, and as the local
 * broadcasts a receiver registered in setUp collects by name. run clears the broadcast list before
 * starting its intents, so each assertion sees only that run's broadcasts, in the order sent. save
 * writes a real playlist file and then rewrites its timestamp, which is what lets the age rules be
 * tested. Further tests launch the screen against the same file and preferences, and check
 * Playlist's next/previous, its identity rules, AudioItem matching and its Parcel round-trip
 * without the manager.
 */
package com.garvevik.chickadee;

import static com.garvevik.chickadee.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs, alone and through the screen, and the playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names; intent() appends "action.", and the
     * receiver strips the prefix plus "broadcast.".
     */
    private static final String MANAGER = "com.garvevik.chickadee.Audio109745.PlaylistManager.";
    private static final String EXTRA = "com.garvevik.chickadee.PlaylistManager.extra.";
    private static final String FILE = EXTRA + "FILENAME";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private Host host;
    /** The manager's broadcasts since the last run, by the name after "broadcast.". */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // No playlist is held at the start, so SAVE and EXPAND find one only where a test sets it.
        Audio109745_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // An intent carrying the default category matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the name alone, so an action ending in "broadcast.PLAYLIST_LOADED" is
                // stored as "PLAYLIST_LOADED".
                broadcasts.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
            }
        }, filter);
    }

    private Intent intent(String action) {
        // The explicit component makes Host route the started intent to the manager's instance.
        return new Intent(MANAGER + "action." + action, null, host.app, Audio109745_PlaylistManager.class);
    }

    private Intent expand() {
        // EXPAND gets the ids of four parallel resource arrays: files, titles, descriptions and
        // track types.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio109745_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio109745_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio109745_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio109745_track_types);
    }

    /** Starts the intents together, lets the manager finish and returns its status. */
    private PlaylistStatus run(Intent... intents) {
        broadcasts.clear();
        for (Intent intent : intents) {
            // All intents are queued before the single idle, so the manager receives them together
            // and in order; cancel() relies on this.
            host.app.startService(intent);
        }
        host.idle();
        return Audio109745_PlaylistManager.readStatus(host.app);
    }

    private PlaylistStatus load(String file, long maxAge) {
        return run(intent("LOAD").putExtra(FILE, file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private static Playlist playlist(String id, Playlist.RepeatMode repeat, String... files) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = id;
        builder.repeatMode = repeat;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Each file name serves as both URI and title.
        builder.setTracks(files, files, null, null);
        return builder.build();
    }

    /** Saves a playlist to file as if it had been saved at the given time. */
    private Playlist save(String file, long savedAt) throws Exception {
        Playlist playlist = playlist("p", Playlist.RepeatMode.ONE_TRACK, "a.wav", "b.wav");
        new Playlist.Store(playlist).save(host.app, file);
        File path = host.app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
        // Only the "timestamp" field is rewritten, so the file looks as if it were saved at
        // savedAt when load checks its age.
        Files.write(path.toPath(), json.put("timestamp", savedAt).toString().getBytes(StandardCharsets.UTF_8));
        return playlist;
    }

    @Test
    public void loadTellsFreshStaleMissingAndBrokenFiles() throws Exception {
        // A file 1 s old against a 60 s limit is FRESH and broadcasts LOADED; the copy read back
        // has the saved items and both modes.
        Playlist saved = save("p.json", System.currentTimeMillis() - 1000);
        assertEquals(FRESH, load("p.json", 60000L));
        assertEquals(asList("PLAYLIST_LOADED"), broadcasts);
        Playlist loaded = Audio109745_PlaylistManager.getCurrentPlaylist();
        assertEquals("p", loaded.id);
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

        // 120 s old against a 60 s limit gives STALE; the broadcast is NOT_LOADED.
        save("p.json", System.currentTimeMillis() - 120000);
        assertEquals(STALE, load("p.json", 60000L));
        assertEquals(asList("PLAYLIST_NOT_LOADED"), broadcasts);
        assertEquals(NOT_FOUND, load("none.json", 0L));
        assertEquals(asList("PLAYLIST_NOT_LOADED"), broadcasts);
        // Truncated JSON gives ERROR_LOADING but still only NOT_LOADED.
        try (OutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(ERROR_LOADING, load("bad.json", 0L));
        assertEquals(asList("PLAYLIST_NOT_LOADED"), broadcasts);
        // LOAD without a file name broadcasts ERROR instead of NOT_LOADED.
        assertEquals(ERROR_LOADING, run(intent("LOAD")));
        assertEquals(asList("ERROR"), broadcasts);
    }

    @Test
    public void ageCheckDefaultsToADayRejectsTheFutureAndZeroTurnsItOff() throws Exception {
        long now = System.currentTimeMillis();
        // Without MAX_AGE, 2 h passes and a day plus a minute fails, so the limit applied is one
        // day.
        save("p.json", now - 2 * 3600000L);
        assertEquals(FRESH, run(intent("LOAD").putExtra(FILE, "p.json")));
        save("p.json", now - DAY - 60000);
        assertEquals(STALE, run(intent("LOAD").putExtra(FILE, "p.json")));
        // A limit of 0 accepts that same day-old file.
        assertEquals(FRESH, load("p.json", 0L));
        // A timestamp one minute ahead is STALE even under a one-day limit.
        save("p.json", now + 60000);
        assertEquals(STALE, load("p.json", DAY));
    }

    @Test
    public void expandFillsTheSkeletonHandsItToThePlayerAndSaves() throws Exception {
        // A running player holds an older copy of the playlist.
        AudioService service = host.service(AudioService.class);
        // The player holds "x" with one old track, while the manager holds an empty skeleton with
        // the same id.
        service.setPlaylist(playlist("x", Playlist.RepeatMode.OFF, "old.wav"));
        Audio109745_PlaylistManager.setCurrentPlaylist(playlist("x", Playlist.RepeatMode.OFF));

        // SAVE_AFTER_EXPANDING gives status SAVED, with EXPANDED broadcast before SAVED.
        assertEquals(SAVED, run(expand().putExtra(FILE, "e.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Audio109745_PlaylistManager.getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(R.array.Audio109745_track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.Audio109745_track_titles);
        assertEquals("x", expanded.id);
        assertEquals(files.length, expanded.size());
        assertEquals(files[2], expanded.getItem(2).uri);
        assertEquals(titles[2], expanded.getItem(2).title);
        // The player takes the expanded playlist, not the empty skeleton.
        assertSame(expanded, service.getPlaylist());
        // The file just saved loads back with the expanded items.
        assertEquals(FRESH, load("e.json", 0L));
        assertEquals(expanded.items, Audio109745_PlaylistManager.getCurrentPlaylist().items);

        Audio109745_PlaylistManager.setCurrentPlaylist(null);
        // With no skeleton held, EXPAND fails with ERROR_EXPANDING and broadcasts ERROR.
        assertEquals(ERROR_EXPANDING, run(expand()));
        assertEquals(asList("ERROR"), broadcasts);
    }

    @Test
    public void saveWritesALoadableFileOrFails() {
        Playlist playlist = playlist("s", Playlist.RepeatMode.ALL_TRACKS, "a.wav");
        Audio109745_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(SAVED, run(intent("SAVE").putExtra(FILE, "s.json")));
        assertEquals(asList("PLAYLIST_SAVED"), broadcasts);
        // Just saved, so the file passes a one-day limit and loads with the same items.
        assertEquals(FRESH, load("s.json", DAY));
        assertEquals(playlist.items, Audio109745_PlaylistManager.getCurrentPlaylist().items);

        // A SAVE without a file name, and a SAVE with a name but no held playlist, both give
        // ERROR_SAVING.
        assertEquals(ERROR_SAVING, run(intent("SAVE")));
        assertEquals(asList("ERROR"), broadcasts);
        Audio109745_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(ERROR_SAVING, run(intent("SAVE").putExtra(FILE, "s.json")));
        assertEquals(asList("ERROR"), broadcasts);
    }

    /** Starts the job and a CANCEL while the manager's worker is held, so CANCEL comes mid-job. */
    private PlaylistStatus cancel(Intent job) {
        Looper worker = ReflectionHelpers.getField(host.service(Audio109745_PlaylistManager.class), "mServiceLooper");
        // The manager's worker looper is paused before the job is started, so CANCEL is delivered
        // while the job has not yet finished.
        shadowOf(worker).pause();
        return run(job, intent("CANCEL"));
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        save("p.json", System.currentTimeMillis());
        // A cancelled load reports CANCELLED_LOADING and broadcasts ERROR.
        assertEquals(CANCELLED_LOADING, cancel(intent("LOAD").putExtra(FILE, "p.json")));
        assertEquals(asList("ERROR"), broadcasts);
        // An expansion needs a held skeleton to have anything to cancel.
        Audio109745_PlaylistManager.setCurrentPlaylist(playlist("x", Playlist.RepeatMode.OFF));
        assertEquals(CANCELLED_EXPANDING, cancel(expand()));
        assertEquals(asList("ERROR"), broadcasts);
    }

    private static int rows(ActivityController<Audio109745> screen) {
        // Counts the adapter's items, not the rows laid out on screen.
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void screenExpandsOnFirstStartAndLoadsTheSavedListAfter() {
        File file = host.app.getFileStreamPath("Audio109745_playlist.json");
        int tracks = host.app.getResources().getStringArray(R.array.Audio109745_track_files).length;
        broadcasts.clear();
        // On first start no file exists: the load reports NOT_LOADED, and the screen then expands
        // the resources and saves.
        ActivityController<Audio109745> screen = host.launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(tracks, rows(screen));
        // The file is deleted and the screen stopped; its reappearance shows that stopping writes
        // the playlist again.
        assertTrue(file.delete());
        screen.pause().stop();
        host.idle();
        assertTrue(file.exists());
        screen.destroy();

        // A repeat mode stored in the screen's preferences is applied to the playlist loaded on
        // the next start.
        host.app.getSharedPreferences("com.garvevik.chickadee.SoundBoardActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        broadcasts.clear();
        screen = host.launch();
        // On the second start the saved file loads and no expansion follows.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(tracks, rows(screen));
        // The screen's private playlist field, read by reflection.
        Playlist shown = ReflectionHelpers.getField(screen.get(), "playlist");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        screen.pause().stop().destroy();
        host.idle();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist("p", Playlist.RepeatMode.OFF, "a", "b");
        // Repeat off, with no current track: MANUAL gives 0 and TRACK_ENDED gives 1. MANUAL past
        // the end gives -1 and leaves the index at 1. previous stops at 0.
        assertEquals(0, off.next(Playlist.Trigger.MANUAL));
        assertEquals(1, off.next(Playlist.Trigger.TRACK_ENDED));
        assertEquals(-1, off.next(Playlist.Trigger.MANUAL));
        assertEquals(1, off.getCurrentIndex());
        assertEquals(0, off.previous());
        assertEquals(0, off.previous());

        Playlist one = playlist("p", Playlist.RepeatMode.ONE_TRACK, "a", "b");
        one.setCurrentIndex(0);
        // In one-track mode, an ended track repeats (0), while MANUAL still advances (1) and gives
        // -1 past the end.
        assertEquals(0, one.next(Playlist.Trigger.TRACK_ENDED));
        assertEquals(1, one.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, one.next(Playlist.Trigger.MANUAL));

        Playlist all = playlist("p", Playlist.RepeatMode.ALL_TRACKS, "a", "b");
        all.setCurrentIndex(1);
        // In all-tracks mode both directions wrap: ended at 1 goes to 0, and previous from 0 goes
        // to 1.
        assertEquals(0, all.next(Playlist.Trigger.TRACK_ENDED));
        assertEquals(1, all.previous());

        Playlist empty = playlist("p", Playlist.RepeatMode.ALL_TRACKS);
        // An empty playlist gives -1 both ways.
        assertEquals(-1, empty.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void playlistsMatchByIdAndItemsByTypeAndUriIgnoringCase() {
        Playlist playlist = playlist("p", Playlist.RepeatMode.OFF, "a");
        // Only the id decides whether two playlists are the same: different tracks and modes still
        // match. A null other does not match, and neither do two null ids.
        assertTrue(playlist.isSamePlaylist(playlist("p", Playlist.RepeatMode.ALL_TRACKS, "b", "c")));
        assertFalse(playlist.isSamePlaylist(playlist("q", Playlist.RepeatMode.OFF, "a")));
        assertFalse(playlist("p", Playlist.RepeatMode.OFF).isSamePlaylist(null));
        assertFalse(playlist(null, Playlist.RepeatMode.OFF).isSamePlaylist(playlist(null, Playlist.RepeatMode.OFF)));

        // The URI has spaces and capitals; it still matches the trimmed lower-case URI of the same
        // type whatever the title or description, but not one of another type.
        AudioItem item = new AudioItem(" HTTP://Host/A.mp3 ", "A", null, AudioItem.Type.REMOTE);
        item.artist = "Artist";
        assertTrue(AudioItem.isSameItem(item, new AudioItem("http://host/a.mp3", "B", "", AudioItem.Type.REMOTE)));
        assertFalse(AudioItem.isSameItem(item, new AudioItem("http://host/a.mp3", "A", null, AudioItem.Type.LIVE_STREAM)));
        assertFalse(AudioItem.isSameItem(item, null));
        assertEquals("", AudioItem.normalizeUri(null));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Write, rewind to position 0, read back: the copy equals the original, artist included.
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
